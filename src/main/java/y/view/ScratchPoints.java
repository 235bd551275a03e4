package y.view;

import java.awt.geom.Point2D;

/**
 * Scratch points shared by the painting code of the event thread, so that
 * path computations need not allocate.
 */
final class ScratchPoints {
  private static final ScratchPoints INSTANCE = new ScratchPoints();

  final Point2D.Double tempPoint = new Point2D.Double();

  static ScratchPoints getInstance() {
    return INSTANCE;
  }
}
