package y.view;

import java.awt.geom.Rectangle2D;

/**
 * Shapes shared by the painting code of the event thread, so that painting need not allocate.
 */
final class SharedShapes {
  private static final SharedShapes INSTANCE = new SharedShapes();

  final Rectangle2D.Double rectangle = new Rectangle2D.Double();

  static SharedShapes getInstance() {
    return INSTANCE;
  }
}
