package y.layout.hierarchic.incremental;

import y.base.Node;
import y.geom.BorderLine;
import y.layout.LayoutGraph;

/**
 * Gives the distance between two nodes by their kinds: real nodes (normal, label, group and distance nodes)
 * keep the node to node distance, a real node and a dummy node of an edge the node to edge distance, and two
 * dummy nodes the edge to edge distance. Border lines of the node data widen the nodes.
 */
public class TypeBasedDrawingDistanceCalculator implements DrawingDistanceCalculator {
  private double node2NodeDistance = 30;
  private double node2EdgeDistance = 15;
  private double edge2EdgeDistance = 20;

  /** Sets the distance between two real nodes. */
  public void setNode2NodeDistance(double distance) {
    this.node2NodeDistance = distance;
  }

  /** Sets the distance between a real node and an edge. */
  public void setNode2EdgeDistance(double distance) {
    this.node2EdgeDistance = distance;
  }

  /** Sets the distance between two edges. */
  public void setEdge2EdgeDistance(double distance) {
    this.edge2EdgeDistance = distance;
  }

  /** Needs no preparation: the distances depend on the node data only. */
  public void initialize(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }

  /** Returns 0 at the ends of a layer. */
  public double getMinDistance(LayoutGraph graph, Layer layer, LayoutDataProvider ldp, Node left, Node right) {
    if (left == null || right == null) {
      return 0;
    }
    NodeData l = ldp.getNodeData(left);
    NodeData r = ldp.getNodeData(right);
    boolean edgeLeft = isEdge(l);
    boolean edgeRight = isEdge(r);
    double distance = edgeLeft && edgeRight ? edge2EdgeDistance : (edgeLeft || edgeRight ? node2EdgeDistance : node2NodeDistance);
    BorderLine line = l.getNormalizedBorderLine(1);
    if (line != null) {
      distance += Math.max(0, line.getMaxValue() - graph.getWidth(left));
    }
    line = r.getNormalizedBorderLine(3);
    if (line != null) {
      distance += Math.max(0, -MLayoutHelper.minValue(line));
    }
    return distance;
  }

  private static boolean isEdge(NodeData data) {
    byte type = data.getType();
    return type != 0 && type != 4 && type != 5 && type != 11;
  }

  /** Holds no data. */
  public void dispose(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
  }
}
