package y.util;

import java.awt.geom.Point2D;

/**
 * Factories for pairs of coordinates.
 */
public class DefaultMutableValue2D implements MutableValue2D {
	private double x;
	private double y;

	private DefaultMutableValue2D( double x, double y ) {
		this.x = x;
		this.y = y;
	}

	/** A pair at (0, 0). */
	public static MutableValue2D create() {
		return new DefaultMutableValue2D( 0, 0 );
	}

	public static MutableValue2D create( double x, double y ) {
		return new DefaultMutableValue2D( x, y );
	}

	/** A pair from the first two entries of the array. */
	public static MutableValue2D create( double[] xy ) {
		return new DefaultMutableValue2D( xy[ 0 ], xy[ 1 ] );
	}

	/** A pair that reads and writes the given point. */
	public static MutableValue2D createView( final Point2D p ) {
		return new MutableValue2D() {
			public double getX() {
				return p.getX();
			}

			public double getY() {
				return p.getY();
			}

			public void setX( double x ) {
				p.setLocation( x, p.getY() );
			}

			public void setY( double y ) {
				p.setLocation( p.getX(), y );
			}
		};
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public void setX( double x ) {
		this.x = x;
	}

	public void setY( double y ) {
		this.y = y;
	}
}
