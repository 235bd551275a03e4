package y.geom;

import y.base.YCursor;

/**
 * A cursor over line segments.
 */
public interface YLineSegmentCursor extends YCursor {
  /** The segment the cursor points to. */
  LineSegment lineSegment();
}
