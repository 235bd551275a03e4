package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Keeps two neighbouring bend nodes of edges that share an end node at the set minimum distance, so that
 * edges of the same node run at an even distance. For other pairs it gives 0.
 */
public class EdgeDistanceCalculator implements DrawingDistanceCalculator {
  private double minDistance = 20;

  /** Sets the distance between the bends of edges of the same node. */
  public void setMinDistance(double minDistance) {
    this.minDistance = minDistance;
  }

  /** Needs no preparation: the distances depend on the node data only. */
  public void initialize(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }

  public double getMinDistance(LayoutGraph graph, Layer layer, LayoutDataProvider ldp, Node left, Node right) {
    if (left == null || right == null || ldp.getNodeData(left).getType() != 1 || ldp.getNodeData(right).getType() != 1) {
      return 0;
    }
    Edge e1 = ldp.getNodeData(left).getAssociatedEdge();
    Edge e2 = ldp.getNodeData(right).getAssociatedEdge();
    boolean shared = e1.source() == e2.source() || e1.target() == e2.target();
    return shared ? minDistance : 0;
  }

  /** Holds no data. */
  public void dispose(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }
}
