package y.layout.hierarchic.incremental;

import java.util.HashMap;
import java.util.Map;

import y.base.ListCell;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Gives the extra room that the edges at the facing sides of two neighbouring nodes need: each edge at the
 * right side of the left node and at the left side of the right node leaves its node by a segment of its own.
 */
public class PortDistanceCalculator implements DrawingDistanceCalculator {
  private final Map sidePorts = new HashMap();

  /** Counts the edge ends at the left and the right side of every node. */
  public void initialize(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
    for (int i = 0; i < layers.size(); i++) {
      for (ListCell cell = layers.getLayer(i).getList().firstCell(); cell != null; cell = cell.succ()) {
        Node v = (Node) cell.getInfo();
        sidePorts.put(v, new int[] {MLayoutHelper.sidePorts(graph, v, 1, Double.MAX_VALUE, false),
            MLayoutHelper.sidePorts(graph, v, 3, Double.MAX_VALUE, false)});
      }
    }
  }

  public double getMinDistance(LayoutGraph graph, Layer layer, LayoutDataProvider ldp, Node left, Node right) {
    int[] l = left != null ? (int[]) sidePorts.get(left) : null;
    int[] r = right != null ? (int[]) sidePorts.get(right) : null;
    return MLayoutHelper.SPACING * ((l != null ? l[0] : 0) + (r != null ? r[1] : 0));
  }

  public void dispose(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
    sidePorts.clear();
  }
}
