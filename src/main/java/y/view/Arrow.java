package y.view;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

/**
 * An arrow head at an end of an edge. The edge path is shortened by the arrow
 * length so that the line ends at the back of the arrow head.
 */
public class Arrow {
  /** No arrow. */
  public static final Arrow NONE = new Arrow(null, 0, 0);
  /** A filled arrow head with a notched back. */
  public static final Arrow STANDARD = new Arrow(standardShape(), 9, 0);

  private final Shape shape;
  private final double arrowLength;
  private final double clipLength;

  /**
   * Creates an arrow whose shape has its tip at the origin and points to the
   * positive x direction.
   * @param arrowLength how far the line ends before the tip
   * @param clipLength how far the tip stays away from the node border
   */
  Arrow(Shape shape, double arrowLength, double clipLength) {
    this.shape = shape;
    this.arrowLength = arrowLength;
    this.clipLength = clipLength;
  }

  private static Shape standardShape() {
    GeneralPath p = new GeneralPath();
    p.moveTo(0, 0);
    p.lineTo(-12, -5);
    p.lineTo(-9, 0);
    p.lineTo(-12, 5);
    p.closePath();
    return p;
  }

  /** Returns how far the line ends before the tip. */
  public double getArrowLength() {
    return arrowLength;
  }

  /** Returns how far the tip stays away from the node border. */
  public double getClipLength() {
    return clipLength;
  }

  /**
   * Paints the arrow with its tip at (x, y), pointing in the direction (dx, dy).
   */
  public void paint(Graphics2D gfx, double x, double y, double dx, double dy) {
    if (shape != null) {
      AffineTransform t = AffineTransform.getTranslateInstance(x, y);
      t.rotate(Math.atan2(dy, dx));
      gfx.fill(t.createTransformedShape(shape));
    }
  }
}
