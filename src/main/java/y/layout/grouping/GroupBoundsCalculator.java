package y.layout.grouping;

import java.awt.geom.Rectangle2D;

import y.base.Node;
import y.base.NodeList;
import y.layout.LayoutGraph;

/**
 * Computes the bounds of a group node from its content.
 */
public interface GroupBoundsCalculator
{
  /**
   * Returns the bounds the group node should get so that it encloses the given children.
   */
  public Rectangle2D calculateBounds(LayoutGraph graph, Node groupNode, NodeList children);
}
