package y.algo;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;

/**
 * Breadth first search in layers: layer 0 holds the start nodes, layer i the
 * nodes first reached over i edges.
 */
public class Bfs {
  private Bfs() {
  }

  /** The layers of g from the given start nodes, edges taken as undirected. */
  public static NodeList[] getLayers(Graph g, NodeList roots) {
    return getLayers(g, roots, false, null);
  }

  /**
   * The layers of g from the given start nodes, edges taken as undirected; layerID
   * receives the layer of each node as int, -1 for the nodes not reached.
   */
  public static NodeList[] getLayers(Graph g, NodeList roots, NodeMap layerID) {
    return getLayers(g, roots, false, layerID);
  }

  /** The layers of g from the nodes for which isRoot answers true; see getLayers(Graph, NodeList, NodeMap). */
  public static NodeList[] getLayers(Graph g, DataProvider isRoot, NodeMap layerID) {
    NodeList roots = new NodeList();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      if (isRoot.getBool(nc.node())) {
        roots.add(nc.node());
      }
    }
    return getLayers(g, roots, false, layerID);
  }

  /**
   * The layers of g from the given start nodes, following only out edges if directed;
   * layerID, if not null, receives the layer of each node as int, -1 for the nodes not reached.
   */
  public static NodeList[] getLayers(Graph g, NodeList roots, boolean directed, NodeMap layerID) {
    int[] layer = new int[g.N()];
    java.util.Arrays.fill(layer, -1);
    NodeList current = new NodeList();
    for (NodeCursor nc = roots.nodes(); nc.ok(); nc.next()) {
      if (layer[nc.node().index()] < 0) {
        layer[nc.node().index()] = 0;
        current.add(nc.node());
      }
    }
    java.util.ArrayList layers = new java.util.ArrayList();
    while (!current.isEmpty()) {
      layers.add(current);
      NodeList next = new NodeList();
      for (NodeCursor nc = current.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        for (EdgeCursor ec = directed ? v.outEdges() : v.edges(); ec.ok(); ec.next()) {
          Node w = ec.edge().opposite(v);
          if (layer[w.index()] < 0) {
            layer[w.index()] = layers.size();
            next.add(w);
          }
        }
      }
      current = next;
    }
    if (layerID != null) {
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        layerID.setInt(nc.node(), layer[nc.node().index()]);
      }
    }
    return (NodeList[]) layers.toArray(new NodeList[layers.size()]);
  }
}
