package y.layout.labeling;

import y.geom.YRectangle;

/**
 * Distances between rectangles.
 */
class RectangleGeometry {
  private RectangleGeometry() {
  }

  /** The euclidean distance between the two rectangles; 0 if they touch or overlap. */
  static double distance(YRectangle r1, YRectangle r2) {
    double dx = Math.max(0, Math.max(r1.x - (r2.x + r2.width), r2.x - (r1.x + r1.width)));
    double dy = Math.max(0, Math.max(r1.y - (r2.y + r2.height), r2.y - (r1.y + r1.height)));
    return Math.sqrt(dx * dx + dy * dy);
  }
}
