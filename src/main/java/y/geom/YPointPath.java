package y.geom;

import java.util.List;
import java.util.Vector;

import y.base.YCursor;

/**
 * An immutable sequence of points, read as the polyline through them.
 */
public class YPointPath {
  private final YPoint[] points;

  /** The empty path. */
  public YPointPath() {
    points = new YPoint[0];
  }

  /** The path through the points of the list, in list order; the list is copied. */
  public YPointPath(List list) {
    points = (YPoint[]) list.toArray(new YPoint[list.size()]);
  }

  /** The number of points. */
  public int length() {
    return points.length;
  }

  /** The first point, or null for the empty path. */
  public YPoint getFirst() {
    return points.length > 0 ? points[0] : null;
  }

  /** The last point, or null for the empty path. */
  public YPoint getLast() {
    return points.length > 0 ? points[points.length - 1] : null;
  }

  /** The segment from point i to point i + 1, or null if there is no such segment. */
  public LineSegment getLineSegment(int i) {
    return i >= 0 && i < points.length - 1 ? new LineSegment(points[i], points[i + 1]) : null;
  }

  /** The sum of the segment lengths. */
  public double calculateLength() {
    double l = 0;
    for (int i = 1; i < points.length; i++) {
      l += points[i - 1].distanceTo(points[i]);
    }
    return l;
  }

  /** The path through the same points in reverse order. */
  public YPointPath createReverse() {
    Vector v = new Vector(points.length);
    for (int i = points.length - 1; i >= 0; i--) {
      v.add(points[i]);
    }
    return new YPointPath(v);
  }

  /** A new Vector holding the points. */
  public Vector toVector() {
    Vector v = new Vector(points.length);
    for (int i = 0; i < points.length; i++) {
      v.add(points[i]);
    }
    return v;
  }

  /** A cursor over the points. */
  public YPointCursor points() {
    return new PointCursor(points.length);
  }

  /** A cursor over the points, as plain objects. */
  public YCursor cursor() {
    return points();
  }

  /** A cursor over the segments between consecutive points. */
  public YLineSegmentCursor lineSegments() {
    return new SegmentCursor(Math.max(0, points.length - 1));
  }

  /** A cursor over the indices 0 to size - 1. */
  abstract static class IndexCursor implements YCursor {
    final int size;
    int i;

    IndexCursor(int size) {
      this.size = size;
    }

    public boolean ok() {
      return i >= 0 && i < size;
    }

    public void next() {
      i++;
    }

    public void prev() {
      i--;
    }

    public void toFirst() {
      i = 0;
    }

    public void toLast() {
      i = size - 1;
    }

    public int size() {
      return size;
    }
  }

  class PointCursor extends IndexCursor implements YPointCursor {
    PointCursor(int size) {
      super(size);
    }

    public YPoint point() {
      return points[i];
    }

    public Object current() {
      return points[i];
    }
  }

  class SegmentCursor extends IndexCursor implements YLineSegmentCursor {
    SegmentCursor(int size) {
      super(size);
    }

    public LineSegment lineSegment() {
      return getLineSegment(i);
    }

    public Object current() {
      return getLineSegment(i);
    }
  }
}
