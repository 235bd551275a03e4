package y.layout.hierarchic.incremental;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.Node;
import y.geom.YPoint;
import y.layout.LayoutGraph;

/**
 * Gives the least distance next to a node whose edge leaves it on the side away from its other end and so
 * bends around a corner of the node: the bend lies beyond the node, which needs room on that side.
 */
public class EdgeBendDistanceCalculator implements DrawingDistanceCalculator {
  private final Map corners = new HashMap();

  /** Finds the nodes with edges that bend around their left or right corners. */
  public void initialize(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
    for (int i = 0; i < layers.size(); i++) {
      for (ListCell cell = layers.getLayer(i).getList().firstCell(); cell != null; cell = cell.succ()) {
        Node v = (Node) cell.getInfo();
        boolean[] around = new boolean[2];
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          boolean source = e.source() == v;
          YPoint rel = source ? graph.getSourcePointRel(e) : graph.getTargetPointRel(e);
          if (MLayoutHelper.side(graph, v, rel) == (source ? 0 : 2)) {
            around[rel.x < 0 ? 0 : 1] = true;
          }
        }
        corners.put(v, around);
      }
    }
  }

  public double getMinDistance(LayoutGraph graph, Layer layer, LayoutDataProvider ldp, Node left, Node right) {
    boolean[] l = left != null ? (boolean[]) corners.get(left) : null;
    boolean[] r = right != null ? (boolean[]) corners.get(right) : null;
    return (l != null && l[1]) || (r != null && r[0]) ? 2 * MLayoutHelper.SPACING : 0;
  }

  public void dispose(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
    corners.clear();
  }
}
