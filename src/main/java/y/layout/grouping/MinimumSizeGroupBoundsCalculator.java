package y.layout.grouping;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YDimension;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;

/**
 * Gives a group node the bounding box of its children and of the edges among
 * them, enlarged by the group's insets (java.awt.Insets under
 * {@link GroupingKeys#GROUP_NODE_INSETS_DPKEY}) and, if needed, to the group's
 * minimum size (a YDimension under {@link GroupingKeys#MINIMUM_NODE_SIZE_DPKEY}).
 * A group without children keeps its bounds.
 */
public class MinimumSizeGroupBoundsCalculator implements GroupBoundsCalculator
{
  public Rectangle2D calculateBounds(LayoutGraph graph, Node groupNode, NodeList children)
  {
    if (children == null || children.isEmpty()) {
      return new Rectangle2D.Double(graph.getX(groupNode), graph.getY(groupNode),
                                    graph.getWidth(groupNode), graph.getHeight(groupNode));
    }
    Set content = new HashSet(children);
    EdgeList edges = new EdgeList();
    for (NodeCursor nc = children.nodes(); nc.ok(); nc.next()) {
      for (Edge e = nc.node().firstOutEdge(); e != null; e = e.nextOutEdge()) {
        if (content.contains(e.target())) {
          edges.add(e);
        }
      }
    }
    return createEnlargedBounds(graph, groupNode, children,
                                LayoutTool.getBoundingBox(graph, children.nodes(), edges.edges()));
  }

  /**
   * Returns the given bounds enlarged by the insets of the group node and then,
   * around their center, to the minimum size of the group node.
   */
  protected Rectangle2D createEnlargedBounds(LayoutGraph graph, Node groupNode, NodeList children,
                                             Rectangle2D bounds)
  {
    DataProvider insetsDp = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
    Insets insets = insetsDp == null ? null : (Insets) insetsDp.get(groupNode);
    Rectangle2D r = new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
    if (insets != null) {
      r.setFrame(r.getX() - insets.left, r.getY() - insets.top,
                 r.getWidth() + insets.left + insets.right, r.getHeight() + insets.top + insets.bottom);
    }
    DataProvider minSizeDp = graph.getDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY);
    YDimension min = minSizeDp == null ? null : (YDimension) minSizeDp.get(groupNode);
    if (min != null) {
      double w = Math.max(r.getWidth(), min.getWidth());
      double h = Math.max(r.getHeight(), min.getHeight());
      r.setFrame(r.getCenterX() - w / 2, r.getCenterY() - h / 2, w, h);
    }
    return r;
  }
}
