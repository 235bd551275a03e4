package y.layout.hierarchic.incremental;

import y.base.DataProvider;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YRectangle;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;

/**
 * Lets the node labels count as part of their nodes: the border lines of the node data are widened by the
 * label boxes, so that the later phases keep the labels free.
 */
class JLayoutHelper {
  /**
   * If <code>consider</code> is set, widens the border lines of every node with labels by its label boxes;
   * the phase (1 self loops, 2 node placement, 3 edge routing) is the first one that sees them.
   */
  void configureNodeLabels(LayoutGraph graph, LayoutDataProvider ldp, byte phase, boolean consider) {
    DataProvider labels = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
    if (!consider || labels == null) {
      return;
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      LabelLayoutData[] data = (LabelLayoutData[]) labels.get(v);
      NodeData nd = ldp.getNodeData(v);
      if (data == null || nd.getType() != 0) {
        continue;
      }
      NodeLayout nl = graph.getNodeLayout(v);
      for (int i = 0; i < data.length; i++) {
        // label locations are relative to the node center, border lines to its upper left corner
        YRectangle r = data[i].getBounds();
        double x = r.x + 0.5 * nl.getWidth();
        double y = r.y + 0.5 * nl.getHeight();
        nd.createBorderLine(0, nl).setMinValue(x, x + r.width, y);
        nd.createBorderLine(1, nl).setMaxValue(y, y + r.height, x + r.width);
        nd.createBorderLine(2, nl).setMaxValue(x, x + r.width, y + r.height);
        nd.createBorderLine(3, nl).setMinValue(y, y + r.height, x);
      }
    }
  }
}
