package y.algo;

import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Transitive closure of directed graphs.
 */
public class Transitivity {
  private Transitivity() {
  }

  /** Adds an edge from v to w for each node w reached from v over a path, if v has none to w yet and w is not v. */
  public static void transitiveClosure(Graph g) {
    Node[] nodes = g.getNodeArray();
    NodeList[] reach = new NodeList[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      reach[i] = GraphConnectivity.getSuccessors(g, new NodeList(nodes[i]), Integer.MAX_VALUE);
    }
    for (int i = 0; i < nodes.length; i++) {
      for (NodeCursor nc = reach[i].nodes(); nc.ok(); nc.next()) {
        if (nc.node() != nodes[i] && nodes[i].getEdgeTo(nc.node()) == null) {
          g.createEdge(nodes[i], nc.node());
        }
      }
    }
  }
}
