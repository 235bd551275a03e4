package y.geom;

/**
 * A vector in the plane.
 */
public class YVector {
  private double dx;
  private double dy;

  public YVector(double dx, double dy) {
    this.dx = dx;
    this.dy = dy;
  }

  /** The vector from p2 to p1. */
  public YVector(YPoint p1, YPoint p2) {
    this(p1.x - p2.x, p1.y - p2.y);
  }

  /** The vector from the origin to p. */
  public YVector(YPoint p) {
    this(p.x, p.y);
  }

  public YVector(YVector v) {
    this(v.dx, v.dy);
  }

  public double getX() {
    return dx;
  }

  public double getY() {
    return dy;
  }

  public double length() {
    return Math.sqrt(dx * dx + dy * dy);
  }

  /** Scales this vector to length 1; the null vector stays as it is. */
  public void norm() {
    double l = length();
    if (l > 0) {
      dx /= l;
      dy /= l;
    }
  }

  /** Multiplies this vector by the factor, in place. */
  public void scale(double factor) {
    dx *= factor;
    dy *= factor;
  }

  /** Adds v to this vector, in place. */
  public void add(YVector v) {
    dx += v.dx;
    dy += v.dy;
  }

  /** The point p moved by the vector v. */
  public static YPoint add(YPoint p, YVector v) {
    return new YPoint(p.x + v.dx, p.y + v.dy);
  }

  public static YVector add(YVector v1, YVector v2) {
    return new YVector(v1.dx + v2.dx, v1.dy + v2.dy);
  }

  /** v scaled to length 1: the unit vector in the direction of v. */
  public static YVector getNormal(YVector v) {
    YVector n = new YVector(v);
    n.norm();
    return n;
  }

  /** The normal of v with length 1: v turned by 90 degrees. */
  public static YVector orthoNormal(YVector v) {
    return getNormal(new YVector(-v.dy, v.dx));
  }

  public static double scalarProduct(YVector v1, YVector v2) {
    return v1.dx * v2.dx + v1.dy * v2.dy;
  }

  public String toString() {
    return "dx: " + dx + " dy: " + dy;
  }
}
