package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;

/**
 * Paths in graphs; edge directions are ignored.
 */
public class Paths {
  private Paths() {
  }

  /**
   * A long simple path in the component of the first node of g, in order: the
   * path in a depth first search tree from the node found deepest by a first search
   * to the node deepest from there. For a tree this is a longest path.
   */
  public static EdgeList findLongPath(Graph g) {
    if (g.N() == 0) {
      return new EdgeList();
    }
    Edge[] parent = new Edge[g.N()];
    Node far = deepest(g, g.firstNode(), parent);
    Node end = deepest(g, far, parent);
    EdgeList path = new EdgeList();
    for (Node v = end; v != far; v = parent[v.index()].opposite(v)) {
      path.push(parent[v.index()]);
    }
    return path;
  }

  /** Searches depth first from start; writes the tree edge to each node into parent and returns the deepest node. */
  private static Node deepest(Graph g, Node start, final Edge[] parent) {
    final int[] depth = new int[g.N()];
    final Node[] deepest = {start};
    Dfs dfs = new Dfs() {
      protected void preTraverse(Edge e, Node w, boolean treeEdge) {
        if (treeEdge) {
          parent[w.index()] = e;
          depth[w.index()] = depth[e.opposite(w).index()] + 1;
          if (depth[w.index()] > depth[deepest[0].index()]) {
            deepest[0] = w;
          }
        }
      }
    };
    dfs.setLookFurtherMode(false);
    dfs.start(g, start);
    return deepest[0];
  }

  /** The nodes along a path of edges, in order. */
  public static NodeList constructNodePath(EdgeList path) {
    NodeList nodes = new NodeList();
    if (path.isEmpty()) {
      return nodes;
    }
    Edge first = path.firstEdge();
    Edge second = path.size() > 1 ? (Edge) path.get(1) : null;
    Node v = second != null && (first.source() == second.source() || first.source() == second.target())
        ? first.target() : first.source();
    nodes.add(v);
    for (EdgeCursor ec = path.edges(); ec.ok(); ec.next()) {
      v = ec.edge().opposite(v);
      nodes.add(v);
    }
    return nodes;
  }
}
