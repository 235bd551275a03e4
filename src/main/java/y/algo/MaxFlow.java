package y.algo;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;

/**
 * Maximum flow between two nodes by shortest augmenting paths.
 */
public class MaxFlow {
  /**
   * Computes a maximum flow from s to t under the int capacities cap of the edges,
   * writes the flow of each edge as int to flow and returns the flow value.
   */
  public int calcMaxFlow(Graph g, Node s, Node t, DataProvider cap, EdgeMap flow) {
    int[] f = new int[g.E()];
    int[] c = new int[g.E()];
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      c[ec.edge().index()] = cap.getInt(ec.edge());
    }
    int value = 0;
    Edge[] pred = new Edge[g.N()];
    while (s != t && augmentingPath(g, s, t, c, f, pred)) {
      int delta = Integer.MAX_VALUE;
      for (Node v = t; v != s; v = pred[v.index()].opposite(v)) {
        Edge e = pred[v.index()];
        delta = Math.min(delta, e.target() == v ? c[e.index()] - f[e.index()] : f[e.index()]);
      }
      for (Node v = t; v != s; v = pred[v.index()].opposite(v)) {
        Edge e = pred[v.index()];
        f[e.index()] += e.target() == v ? delta : -delta;
      }
      value += delta;
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      flow.setInt(ec.edge(), f[ec.edge().index()]);
    }
    return value;
  }

  /** Breadth first search for a path of residual capacity from s to t; false if there is none. */
  private boolean augmentingPath(Graph g, Node s, Node t, int[] c, int[] f, Edge[] pred) {
    java.util.Arrays.fill(pred, null);
    boolean[] reached = new boolean[g.N()];
    reached[s.index()] = true;
    NodeList queue = new NodeList(s);
    while (!queue.isEmpty() && !reached[t.index()]) {
      Node v = queue.popNode();
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Node w = e.opposite(v);
        boolean residual = e.source() == v ? f[e.index()] < c[e.index()] : f[e.index()] > 0;
        if (residual && !reached[w.index()]) {
          reached[w.index()] = true;
          pred[w.index()] = e;
          queue.add(w);
        }
      }
    }
    return reached[t.index()];
  }
}
