package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;

/**
 * Orders of the nodes of a graph.
 */
public class NodeOrders {
  private NodeOrders() {
  }

  /**
   * The nodes in topological order: every edge points from an earlier to a later
   * node if g is acyclic. For a cyclic graph the order is the reversed completion
   * order of a directed depth first search.
   */
  public static NodeList topological(Graph g) {
    NodeList order = dfsCompletion(g);
    order.reverse();
    return order;
  }

  /**
   * Writes the position of each node in topological order to order[v.index()].
   * Returns false, with the positions of the reversed completion order, if g has a cycle.
   */
  public static boolean topological(Graph g, int[] order) {
    dfsCompletion(g, order);
    int n = g.N();
    boolean acyclic = true;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      acyclic &= order[e.source().index()] > order[e.target().index()];
    }
    for (int i = 0; i < n; i++) {
      order[i] = n - 1 - order[i];
    }
    return acyclic;
  }

  /** The nodes in the order in which a directed depth first search completes them. */
  public static NodeList dfsCompletion(Graph g) {
    final NodeList order = new NodeList();
    Dfs dfs = new Dfs() {
      protected void postVisit(Node v, int dfsNumber, int completionNumber) {
        order.add(v);
      }
    };
    dfs.setDirectedMode(true);
    dfs.start(g);
    return order;
  }

  /** Writes the completion number of each node of a directed depth first search to order[v.index()]. */
  public static void dfsCompletion(Graph g, final int[] order) {
    Dfs dfs = new Dfs() {
      protected void postVisit(Node v, int dfsNumber, int completionNumber) {
        order[v.index()] = completionNumber;
      }
    };
    dfs.setDirectedMode(true);
    dfs.start(g);
  }
}
