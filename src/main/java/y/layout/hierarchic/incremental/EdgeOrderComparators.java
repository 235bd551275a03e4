package y.layout.hierarchic.incremental;

import java.util.Comparator;

import y.base.Edge;
import y.layout.LayoutGraph;

/**
 * Comparators that sort the edges at a node by the positions of their other ends, and edges to the same node
 * by their ports, so that splitting them into a new layer keeps the drawing free of new crossings.
 */
class EdgeOrderComparators {
  private EdgeOrderComparators() {
  }

  /**
   * Orders the in-edges of a node by the layer and position of their sources and then by their source ports.
   */
  static final class InEdgeComparator implements Comparator {
    private final LayoutGraph graph;
    private final LayoutDataProvider ldp;

    InEdgeComparator(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
      this.graph = graph;
      this.ldp = ldp;
    }

    public int compare(Object o1, Object o2) {
      Edge e1 = (Edge) o1;
      Edge e2 = (Edge) o2;
      int d = compareNodes(ldp, e1.source(), e2.source());
      return d != 0 ? d : Double.compare(graph.getSourcePointRel(e1).x, graph.getSourcePointRel(e2).x);
    }
  }

  /**
   * Orders the out-edges of a node by the layer and position of their targets and then by their target ports.
   */
  static final class OutEdgeComparator implements Comparator {
    private final LayoutGraph graph;
    private final LayoutDataProvider ldp;

    OutEdgeComparator(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
      this.graph = graph;
      this.ldp = ldp;
    }

    public int compare(Object o1, Object o2) {
      Edge e1 = (Edge) o1;
      Edge e2 = (Edge) o2;
      int d = compareNodes(ldp, e1.target(), e2.target());
      return d != 0 ? d : Double.compare(graph.getTargetPointRel(e1).x, graph.getTargetPointRel(e2).x);
    }
  }

  private static int compareNodes(LayoutDataProvider ldp, y.base.Node v, y.base.Node w) {
    NodeData a = ldp.getNodeData(v);
    NodeData b = ldp.getNodeData(w);
    return a.getLayer() != b.getLayer() ? a.getLayer() - b.getLayer() : a.getPosition() - b.getPosition();
  }
}
