package y.geom;

/**
 * An infinite straight line, given by a point on it and a direction.
 */
public class AffineLine {
  private final YPoint p;
  private final double dx;
  private final double dy;

  /** The line through p1 and p2. */
  public AffineLine(YPoint p1, YPoint p2) {
    this(p1, new YVector(p2, p1));
  }

  /** The line through p with direction v. */
  public AffineLine(YPoint p, YVector v) {
    this.p = p;
    this.dx = v.getX();
    this.dy = v.getY();
  }

  /** The point where the two lines cross, or null if they are parallel. */
  public static YPoint getCrossing(AffineLine l1, AffineLine l2) {
    double d = l1.dx * l2.dy - l1.dy * l2.dx;
    if (d == 0) {
      return null;
    }
    double t = ((l2.p.x - l1.p.x) * l2.dy - (l2.p.y - l1.p.y) * l2.dx) / d;
    return new YPoint(l1.p.x + t * l1.dx, l1.p.y + t * l1.dy);
  }
}
