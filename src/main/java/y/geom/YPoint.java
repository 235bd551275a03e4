package y.geom;

/**
 * An immutable point in the plane.
 */
public class YPoint implements Comparable {
  /** The point (0, 0). */
  public static final YPoint ORIGIN = new YPoint(0, 0);

  public final double x;
  public final double y;

  public YPoint() {
    this(0, 0);
  }

  public YPoint(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  /** The euclidean distance to p. */
  public double distanceTo(YPoint p) {
    return distance(x, y, p.x, p.y);
  }

  public double distanceTo(double px, double py) {
    return distance(x, y, px, py);
  }

  public static double distance(YPoint p1, YPoint p2) {
    return distance(p1.x, p1.y, p2.x, p2.y);
  }

  public static double distance(double x1, double y1, double x2, double y2) {
    double dx = x2 - x1;
    double dy = y2 - y1;
    return Math.sqrt(dx * dx + dy * dy);
  }

  /** The sum of the two points as vectors. */
  public static YPoint add(YPoint p1, YPoint p2) {
    return new YPoint(p1.x + p2.x, p1.y + p2.y);
  }

  /** The point with x and y exchanged. */
  public static YPoint swap(YPoint p) {
    return new YPoint(p.y, p.x);
  }

  /** Orders by x, then by y. */
  public int compareTo(Object o) {
    YPoint p = (YPoint) o;
    if (x != p.x) {
      return x < p.x ? -1 : 1;
    }
    if (y != p.y) {
      return y < p.y ? -1 : 1;
    }
    return 0;
  }

  public boolean equals(Object o) {
    return o instanceof YPoint && ((YPoint) o).x == x && ((YPoint) o).y == y;
  }

  public int hashCode() {
    long bits = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y);
    return (int) (bits ^ (bits >>> 32));
  }

  public String toString() {
    return "X: " + x + " Y: " + y;
  }
}
