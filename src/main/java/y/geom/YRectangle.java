package y.geom;

/**
 * An immutable axis-parallel rectangle given by its upper left corner and its size.
 */
public class YRectangle extends YDimension implements PlaneObject {
  public final double x;
  public final double y;

  public YRectangle() {
    this(0, 0, 0, 0);
  }

  public YRectangle(double x, double y, double width, double height) {
    super(width, height);
    this.x = x;
    this.y = y;
  }

  public YRectangle(YPoint location, YDimension size) {
    this(location.x, location.y, size.width, size.height);
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  /** The upper left corner. */
  public YPoint getLocation() {
    return new YPoint(x, y);
  }

  public YDimension getSize() {
    return new YDimension(width, height);
  }

  /** Whether the point lies inside or on the border. */
  public boolean contains(double px, double py) {
    return px >= x && py >= y && px <= x + width && py <= y + height;
  }

  public boolean contains(YPoint p) {
    return contains(p.x, p.y);
  }

  /** Whether the two rectangles share an inner point. */
  public static boolean intersects(YRectangle r1, YRectangle r2) {
    return r1.x < r2.x + r2.width && r2.x < r1.x + r1.width
        && r1.y < r2.y + r2.height && r2.y < r1.y + r1.height;
  }

  public YRectangle getBoundingBox() {
    return this;
  }

  public boolean equals(Object o) {
    return o instanceof YRectangle && super.equals(o) && ((YRectangle) o).x == x && ((YRectangle) o).y == y;
  }

  public int hashCode() {
    return super.hashCode() * 31 + new YPoint(x, y).hashCode();
  }

  public String toString() {
    return "X: " + x + " Y: " + y + " " + super.toString();
  }
}
