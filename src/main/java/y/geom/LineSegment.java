package y.geom;

/**
 * A line segment between two points.
 */
public class LineSegment implements PlaneObject {
  private final YPoint p1;
  private final YPoint p2;

  public LineSegment(YPoint p1, YPoint p2) {
    this.p1 = p1;
    this.p2 = p2;
  }

  public YPoint getFirstEndPoint() {
    return p1;
  }

  public YPoint getSecondEndPoint() {
    return p2;
  }

  public double length() {
    return p1.distanceTo(p2);
  }

  public YRectangle getBoundingBox() {
    return new YRectangle(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y),
        Math.abs(p2.x - p1.x), Math.abs(p2.y - p1.y));
  }

  /** Whether the segment has a point inside or on the border of r (Liang-Barsky clipping). */
  public boolean intersects(YRectangle r) {
    double dx = p2.x - p1.x;
    double dy = p2.y - p1.y;
    double[] p = {-dx, dx, -dy, dy};
    double[] q = {p1.x - r.x, r.x + r.width - p1.x, p1.y - r.y, r.y + r.height - p1.y};
    double t0 = 0;
    double t1 = 1;
    for (int i = 0; i < 4; i++) {
      if (p[i] == 0) {
        if (q[i] < 0) {
          return false;
        }
      } else if (p[i] < 0) {
        t0 = Math.max(t0, q[i] / p[i]);
      } else {
        t1 = Math.min(t1, q[i] / p[i]);
      }
    }
    return t0 <= t1;
  }

  /**
   * A common point of the two segments, or null if they do not meet.
   * For overlapping collinear segments an end point inside the other segment is returned.
   */
  public static YPoint getIntersection(LineSegment s1, LineSegment s2) {
    YPoint p = s1.p1;
    YPoint q = s2.p1;
    double rx = s1.p2.x - p.x;
    double ry = s1.p2.y - p.y;
    double sx = s2.p2.x - q.x;
    double sy = s2.p2.y - q.y;
    double d = rx * sy - ry * sx;
    double qpx = q.x - p.x;
    double qpy = q.y - p.y;
    if (d == 0) {
      if (qpx * ry - qpy * rx != 0) {
        return null; // parallel, not collinear
      }
      if (s1.contains(s2.p1)) {
        return s2.p1;
      }
      if (s1.contains(s2.p2)) {
        return s2.p2;
      }
      return s2.contains(s1.p1) ? s1.p1 : null;
    }
    double t = (qpx * sy - qpy * sx) / d;
    double u = (qpx * ry - qpy * rx) / d;
    if (t < 0 || t > 1 || u < 0 || u > 1) {
      return null;
    }
    return new YPoint(p.x + t * rx, p.y + t * ry);
  }

  /** Whether the point, known to lie on this segment's line, lies within the segment. */
  private boolean contains(YPoint p) {
    return p.x >= Math.min(p1.x, p2.x) && p.x <= Math.max(p1.x, p2.x)
        && p.y >= Math.min(p1.y, p2.y) && p.y <= Math.max(p1.y, p2.y);
  }

  public String toString() {
    return "[" + p1 + ", " + p2 + "]";
  }
}
