package y.layout.labeling;

import y.geom.YRectangle;

/**
 * The area that two rectangles share.
 */
class OverlapArea {
  private OverlapArea() {
  }

  /** The area of the intersection of the two rectangles; 0 if they do not overlap. */
  static double computeOverlap(YRectangle r1, YRectangle r2) {
    double w = Math.min(r1.x + r1.width, r2.x + r2.width) - Math.max(r1.x, r2.x);
    double h = Math.min(r1.y + r1.height, r2.y + r2.height) - Math.max(r1.y, r2.y);
    return w > 0 && h > 0 ? w * h : 0;
  }
}
