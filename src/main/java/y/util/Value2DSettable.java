package y.util;

/**
 * A writable pair of coordinates.
 */
public interface Value2DSettable {
	void setX( double x );
	void setY( double y );
}
