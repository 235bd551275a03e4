package y.view;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * The polyline paths of {@link PolyLinePathCalculator}, as {@link EdgePathUtils} computes them.
 */
final class PolyLinePaths {
  private PolyLinePaths() {
  }

  static byte calculateSelfLoopPath(EdgeRealizer er, GeneralPath path, Point2D src, Point2D tgt) {
    return EdgePathUtils.computeSelfLoopPath(er, path, src, tgt);
  }

  static byte calculatePolyLinePath(EdgeRealizer er, GeneralPath path, Point2D src, Point2D tgt) {
    return EdgePathUtils.computeEdgePath(er, path, src, tgt);
  }
}
