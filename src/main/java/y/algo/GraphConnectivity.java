package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.Maps;

/**
 * Connected, strongly connected and biconnected components, and reachability.
 */
public class GraphConnectivity {
  private GraphConnectivity() {
  }

  /**
   * Writes the number of the connected component of each node, from 0 on, as int
   * to compNum and returns the number of components.
   */
  public static int connectedComponents(Graph g, final NodeMap compNum) {
    final int[] count = new int[1];
    Dfs dfs = new Dfs() {
      protected void preVisit(Node v, int dfsNumber) {
        compNum.setInt(v, count[0]);
      }

      protected void lookFurther(Node v) {
        count[0]++;
      }
    };
    dfs.start(g);
    return g.N() == 0 ? 0 : count[0] + 1;
  }

  /** The nodes of each connected component. */
  public static NodeList[] connectedComponents(Graph g) {
    NodeMap compNum = Maps.createIndexNodeMap(new int[g.N()]);
    NodeList[] components = new NodeList[connectedComponents(g, compNum)];
    for (int i = 0; i < components.length; i++) {
      components[i] = new NodeList();
    }
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      components[compNum.getInt(nc.node())].add(nc.node());
    }
    return components;
  }

  /** Whether g is connected; an empty graph is. */
  public static boolean isConnected(Graph g) {
    return connectedComponents(g, Maps.createIndexNodeMap(new int[g.N()])) <= 1;
  }

  /** Connects the components of g by new edges from the first node of the first one; returns them. */
  public static EdgeList makeConnected(Graph g) {
    NodeList[] components = connectedComponents(g);
    EdgeList added = new EdgeList();
    for (int i = 1; i < components.length; i++) {
      added.add(g.createEdge(components[0].firstNode(), components[i].firstNode()));
    }
    return added;
  }

  /**
   * Writes the number of the strongly connected component of each node, from 0 on,
   * as int to compNum and returns the number of components.
   */
  public static int stronglyConnectedComponents(Graph g, final NodeMap compNum) {
    final int[] low = new int[g.N()];
    final int[] number = new int[g.N()];
    final boolean[] open = new boolean[g.N()];
    final NodeList stack = new NodeList();
    final int[] count = new int[1];
    Dfs dfs = new Dfs() {
      protected void preVisit(Node v, int dfsNumber) {
        low[v.index()] = number[v.index()] = dfsNumber;
        open[v.index()] = true;
        stack.push(v);
      }

      protected void preTraverse(Edge e, Node w, boolean treeEdge) {
        if (!treeEdge && open[w.index()]) {
          int v = e.source().index();
          low[v] = Math.min(low[v], number[w.index()]);
        }
      }

      protected void postTraverse(Edge e, Node w) {
        int v = e.source().index();
        low[v] = Math.min(low[v], low[w.index()]);
      }

      protected void postVisit(Node v, int dfsNumber, int completionNumber) {
        if (low[v.index()] == dfsNumber) {
          Node w;
          do {
            w = stack.popNode();
            open[w.index()] = false;
            compNum.setInt(w, count[0]);
          } while (w != v);
          count[0]++;
        }
      }
    };
    dfs.setDirectedMode(true);
    dfs.start(g);
    return count[0];
  }

  /**
   * Writes the number of the biconnected component of each edge, from 0 on, as int to
   * compNum (-1 for self-loops), marks the articulation points of g with true in
   * isArticulation and returns the number of components.
   */
  public static int biconnectedComponents(Graph g, final EdgeMap compNum, final NodeMap isArticulation) {
    final int[] low = new int[g.N()];
    final int[] number = new int[g.N()];
    final int[] children = new int[g.N()];
    final Edge[] parent = new Edge[g.N()];
    final EdgeList stack = new EdgeList();
    final int[] count = new int[1];
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      isArticulation.setBool(nc.node(), false);
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      compNum.setInt(ec.edge(), -1);
    }
    Dfs dfs = new Dfs() {
      protected void preVisit(Node v, int dfsNumber) {
        low[v.index()] = number[v.index()] = dfsNumber;
      }

      protected void preTraverse(Edge e, Node w, boolean treeEdge) {
        if (e.isSelfLoop()) {
          return;
        }
        int v = e.opposite(w).index();
        stack.push(e);
        if (treeEdge) {
          children[v]++;
          parent[w.index()] = e;
        } else {
          low[v] = Math.min(low[v], number[w.index()]);
        }
      }

      protected void postTraverse(Edge e, Node w) {
        Node v = e.opposite(w);
        low[v.index()] = Math.min(low[v.index()], low[w.index()]);
        if (low[w.index()] >= number[v.index()]) {
          Edge f;
          do {
            f = stack.popEdge();
            compNum.setInt(f, count[0]);
          } while (f != e);
          count[0]++;
          if (parent[v.index()] != null || children[v.index()] > 1) {
            isArticulation.setBool(v, true);
          }
        }
      }
    };
    dfs.start(g);
    return count[0];
  }

  /** The edges of each component, given the component number of each edge as int in compNum. */
  public static EdgeList[] toEdgeListArray(Graph g, EdgeMap compNum, int compCount) {
    EdgeList[] lists = new EdgeList[compCount];
    for (int i = 0; i < compCount; i++) {
      lists[i] = new EdgeList();
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      int c = compNum.getInt(ec.edge());
      if (c >= 0) {
        lists[c].add(ec.edge());
      }
    }
    return lists;
  }

  /**
   * Makes g biconnected by new edges, which are returned: first g is made connected,
   * then at each articulation point one neighbour in each of its components is linked
   * to one in the next.
   */
  public static EdgeList makeBiconnected(Graph g) {
    EdgeList added = makeConnected(g);
    EdgeMap compNum = Maps.createIndexEdgeMap(new int[g.E()]);
    NodeMap isArticulation = Maps.createIndexNodeMap(new boolean[g.N()]);
    biconnectedComponents(g, compNum, isArticulation);
    NodeList ends = new NodeList();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (isArticulation.getBool(v)) {
        java.util.Set seen = new java.util.HashSet();
        Node last = null;
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          if (!e.isSelfLoop() && seen.add(new Integer(compNum.getInt(e)))) {
            if (last != null) {
              ends.add(last);
              ends.add(e.opposite(v));
            }
            last = e.opposite(v);
          }
        }
      }
    }
    while (!ends.isEmpty()) {
      added.add(g.createEdge(ends.popNode(), ends.popNode()));
    }
    return added;
  }

  /**
   * Marks in reached[v.index()] each node that can be reached from start without
   * the edges e with forbidden[e.index()] true; only over out edges if directed.
   */
  public static void reachable(Graph g, Node start, boolean directed, boolean[] forbidden, boolean[] reached) {
    NodeList queue = new NodeList(start);
    reached[start.index()] = true;
    while (!queue.isEmpty()) {
      Node v = queue.popNode();
      for (EdgeCursor ec = directed ? v.outEdges() : v.edges(); ec.ok(); ec.next()) {
        Node w = ec.edge().opposite(v);
        if (!forbidden[ec.edge().index()] && !reached[w.index()]) {
          reached[w.index()] = true;
          queue.add(w);
        }
      }
    }
  }

  /** The nodes reached from the start nodes over at most maxDistance out edges, start nodes excluded. */
  public static NodeList getSuccessors(Graph g, NodeList start, int maxDistance) {
    NodeList[] layers = Bfs.getLayers(g, start, true, null);
    NodeList result = new NodeList();
    for (int i = 1; i < layers.length && i <= maxDistance; i++) {
      result.splice(layers[i]);
    }
    return result;
  }
}
