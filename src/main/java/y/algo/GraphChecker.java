package y.algo;

import y.base.Graph;

/**
 * Tests of graph properties.
 */
public class GraphChecker {
  private GraphChecker() {
  }

  /** Whether g is connected; an empty graph is. */
  public static boolean isConnected(Graph g) {
    return GraphConnectivity.isConnected(g);
  }
}
