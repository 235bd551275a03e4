package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;

/**
 * Makes a feasible ranking tight for the network simplex: shifts ranks until the
 * edges of zero slack span the graph.
 */
class RankTightener {
  private int[] rank;
  private int[] minLength;
  private boolean[] inTree;

  /**
   * Changes the feasible ranks (by node index) of the connected graph so that the edges with
   * rank[target] - rank[source] == minLength[edge index] connect all nodes; feasibility stays.
   */
  void tighten(Graph graph, int[] rank, int[] minLength) {
    if (graph.N() == 0) {
      return;
    }
    this.rank = rank;
    this.minLength = minLength;
    inTree = new boolean[graph.N()];
    NodeList tree = new NodeList();
    grow(graph.firstNode(), tree);
    while (tree.size() < graph.N()) {
      // the edge of least slack with exactly one end in the tree
      Edge best = null;
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (inTree[e.source().index()] != inTree[e.target().index()]
            && (best == null || slack(e) < slack(best))) {
          best = e;
        }
      }
      if (best == null) {
        return; // not connected
      }
      int delta = inTree[best.source().index()] ? slack(best) : -slack(best);
      for (int i = 0; i < rank.length; i++) {
        if (inTree[i]) {
          rank[i] += delta;
        }
      }
      grow(inTree[best.source().index()] ? best.target() : best.source(), tree);
    }
  }

  private int slack(Edge e) {
    return rank[e.target().index()] - rank[e.source().index()] - minLength[e.index()];
  }

  /** Adds v and every node reached from it over tight edges to the tree. */
  private void grow(Node v, NodeList tree) {
    NodeList todo = new NodeList(v);
    inTree[v.index()] = true;
    while (!todo.isEmpty()) {
      Node u = todo.popNode();
      tree.add(u);
      for (EdgeCursor ec = u.edges(); ec.ok(); ec.next()) {
        Node w = ec.edge().opposite(u);
        if (!inTree[w.index()] && slack(ec.edge()) == 0) {
          inTree[w.index()] = true;
          todo.add(w);
        }
      }
    }
  }
}
