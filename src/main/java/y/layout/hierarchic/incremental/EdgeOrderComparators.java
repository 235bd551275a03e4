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
  static final class InEdgeComparator extends EndComparator {
    InEdgeComparator(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
      super(graph, ldp, true);
    }
  }

  /**
   * Orders the out-edges of a node by the layer and position of their targets and then by their target ports.
   */
  static final class OutEdgeComparator extends EndComparator {
    OutEdgeComparator(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
      super(graph, ldp, false);
    }
  }

  // compares edges by the nodes at their sources or targets and then by their ports there
  private static class EndComparator implements Comparator {
    private final LayoutGraph graph;
    private final LayoutDataProvider ldp;
    private final boolean atSource;

    EndComparator(LayoutGraph graph, LayoutDataProvider ldp, boolean atSource) {
      this.graph = graph;
      this.ldp = ldp;
      this.atSource = atSource;
    }

    public int compare(Object o1, Object o2) {
      Edge e1 = (Edge) o1;
      Edge e2 = (Edge) o2;
      NodeData a = ldp.getNodeData(atSource ? e1.source() : e1.target());
      NodeData b = ldp.getNodeData(atSource ? e2.source() : e2.target());
      if (a.getLayer() != b.getLayer() || a.getPosition() != b.getPosition()) {
        return a.getLayer() != b.getLayer() ? a.getLayer() - b.getLayer() : a.getPosition() - b.getPosition();
      }
      return atSource ? Double.compare(graph.getSourcePointRel(e1).x, graph.getSourcePointRel(e2).x)
          : Double.compare(graph.getTargetPointRel(e1).x, graph.getTargetPointRel(e2).x);
    }
  }
}
