package y.layout.organic;

import static org.junit.Assert.assertFalse;

import y.base.EdgeCursor;
import y.base.Node;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;

/**
 * Graphs and checks the organic tests share.
 */
public class OrganicGraphs {
  /** Returns a cycle of n nodes of size 30, close together near the origin. */
  public static DefaultLayoutGraph cycle(int n) {
    DefaultLayoutGraph graph = new DefaultLayoutGraph();
    Node[] nodes = new Node[n];
    for (int i = 0; i < n; i++) {
      nodes[i] = graph.createNode();
      graph.setSize(nodes[i], 30, 30);
      graph.setCenter(nodes[i], i * 7 % 5 * 10, i * 3 % 4 * 10);
    }
    for (int i = 0; i < n; i++) {
      graph.createEdge(nodes[i], nodes[(i + 1) % n]);
    }
    return graph;
  }

  /** Returns a w x h grid of nodes of size 20, scattered at random-like places. */
  public static DefaultLayoutGraph grid(int w, int h) {
    DefaultLayoutGraph graph = new DefaultLayoutGraph();
    Node[] nodes = new Node[w * h];
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = graph.createNode();
      graph.setSize(nodes[i], 20, 20);
      graph.setCenter(nodes[i], i * 37 % 101, i * 53 % 97);
      if (i % w > 0) {
        graph.createEdge(nodes[i - 1], nodes[i]);
      }
      if (i >= w) {
        graph.createEdge(nodes[i - w], nodes[i]);
      }
    }
    return graph;
  }

  /** Fails if the boxes of two nodes overlap by more than rounding errors. */
  public static void assertNoOverlaps(LayoutGraph graph) {
    Node[] nodes = graph.getNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      for (int j = i + 1; j < nodes.length; j++) {
        double dx = Math.abs(graph.getCenterX(nodes[i]) - graph.getCenterX(nodes[j]));
        double dy = Math.abs(graph.getCenterY(nodes[i]) - graph.getCenterY(nodes[j]));
        assertFalse(nodes[i] + " overlaps " + nodes[j],
            dx < (graph.getWidth(nodes[i]) + graph.getWidth(nodes[j])) / 2 - 0.01
            && dy < (graph.getHeight(nodes[i]) + graph.getHeight(nodes[j])) / 2 - 0.01);
      }
    }
  }

  /** Returns the mean distance between the circles (radius (w + h) / 4) of the ends of the edges. */
  public static double meanEdgeGap(LayoutGraph graph) {
    double sum = 0;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Node s = ec.edge().source();
      Node t = ec.edge().target();
      sum += LayoutTool.getNodeDistance(graph, s, t)
          - (graph.getWidth(s) + graph.getHeight(s) + graph.getWidth(t) + graph.getHeight(t)) / 4;
    }
    return sum / graph.E();
  }
}
