package y.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import y.base.YList;

/**
 * Static helpers for plane geometry.
 */
public class Geom {
  private Geom() {
  }

  public static double toRadians(double degrees) {
    return Math.toRadians(degrees);
  }

  public static double toDegrees(double radians) {
    return Math.toDegrees(radians);
  }

  /**
   * The side of the line through p and q on which r lies: 1 if p, q, r turn counter-clockwise
   * (with the y axis pointing up), -1 if they turn clockwise and 0 if they are collinear.
   */
  public static int orientation(double px, double py, double qx, double qy, double rx, double ry) {
    double cross = (qx - px) * (ry - py) - (qy - py) * (rx - px);
    return cross > 0 ? 1 : (cross < 0 ? -1 : 0);
  }

  /**
   * The convex hull of a list of {@link YPoint}s, as a list of the corner points themselves.
   * It starts at the point with the least x (and least y among those) and goes on towards greater y
   * first, which is clockwise with the y axis pointing up. Collinear points on the border are left out.
   */
  public static YList calcConvexHull(YList points) {
    YPoint[] p = (YPoint[]) points.toArray(new YPoint[points.size()]);
    Arrays.sort(p);
    YList hull = new YList();
    if (p.length < 3) {
      for (int i = 0; i < p.length; i++) {
        if (i == 0 || !p[i].equals(p[i - 1])) {
          hull.add(p[i]);
        }
      }
      return hull;
    }
    // chain over the side of greater y from left to right, then back over the other side
    YPoint[] h = new YPoint[2 * p.length];
    int k = 0;
    for (int i = 0; i < p.length; i++) {
      k = addTurningRight(h, k, 1, p[i]);
    }
    int upper = k;
    for (int i = p.length - 2; i >= 0; i--) {
      k = addTurningRight(h, k, upper, p[i]);
    }
    for (int i = 0; i < k - 1; i++) {
      hull.add(h[i]);
    }
    return hull;
  }

  /** Pushes p onto the chain h[0..k), first popping points that would not make a right turn. */
  private static int addTurningRight(YPoint[] h, int k, int min, YPoint p) {
    while (k > min && orientation(h[k - 2].x, h[k - 2].y, h[k - 1].x, h[k - 1].y, p.x, p.y) >= 0) {
      k--;
    }
    h[k] = p;
    return k + 1;
  }

  /**
   * Stores the union of r1 and r2 in dst, which may be one of them.
   * A rectangle with negative width or height is empty and is ignored.
   */
  public static void calcUnion(Rectangle2D r1, Rectangle2D r2, Rectangle2D dst) {
    if (r1.getWidth() < 0 || r1.getHeight() < 0) {
      dst.setRect(r2);
    } else if (r2.getWidth() < 0 || r2.getHeight() < 0) {
      dst.setRect(r1);
    } else {
      Rectangle2D.union(r1, r2, dst);
    }
  }

  /** Stores in dst the bounds of the rectangle (x, y, w, h) after the transform. */
  public static void calcTransformedBounds(double x, double y, double w, double h, AffineTransform t, Rectangle2D dst) {
    double[] c = {x, y, x + w, y, x, y + h, x + w, y + h};
    t.transform(c, 0, c, 0, 4);
    double minX = Math.min(Math.min(c[0], c[2]), Math.min(c[4], c[6]));
    double minY = Math.min(Math.min(c[1], c[3]), Math.min(c[5], c[7]));
    double maxX = Math.max(Math.max(c[0], c[2]), Math.max(c[4], c[6]));
    double maxY = Math.max(Math.max(c[1], c[3]), Math.max(c[5], c[7]));
    dst.setRect(minX, minY, maxX - minX, maxY - minY);
  }
}
