package y.layout.hierarchic.incremental;

import java.awt.geom.Rectangle2D;

/**
 * The bounds of a group node during a layout.
 */
public class GroupLayout {
  /**
   * The bounds of the group node.
   */
  public final Rectangle2D.Double bounds;

  GroupLayout(double x, double y, double width, double height) {
    this.bounds = new Rectangle2D.Double(x, y, width, height);
  }
}
