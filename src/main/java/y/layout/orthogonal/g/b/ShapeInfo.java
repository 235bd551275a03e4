package y.layout.orthogonal.g.b;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Tells for the nodes that are drawn with their edges on an upper and a lower
 * side which out edge goes to which side. The out edges of such a node are
 * split in the clockwise order of the embedding: the first half goes up, the
 * rest down.
 */
public class ShapeInfo {
  private LayoutGraph graph;
  private NodeMap marked;
  private NodeMap upper;
  private NodeMap lower;
  private EdgeMap side;

  /** Creates the shape information for the given graph. */
  public ShapeInfo(LayoutGraph graph) {
    this.graph = graph;
    marked = graph.createNodeMap();
    upper = graph.createNodeMap();
    lower = graph.createNodeMap();
    side = graph.createEdgeMap();
  }

  /** Marks <code>v</code> as a node whose edges go to its upper and lower side. */
  public void mark(Node v) {
    marked.setBool(v, true);
  }

  /** Returns whether <code>v</code> is marked. */
  public boolean isMarked(Node v) {
    return marked.getBool(v);
  }

  /** Returns the side of the out edge <code>e</code> at its source: 1 upper, 2 lower, 0 none. */
  public int getSide(Edge e) {
    return side.getInt(e);
  }

  /** Returns the first out edge (clockwise) on the lower side of <code>v</code>, or null. */
  public Edge getFirstLowerEdge(Node v) {
    return (Edge) lower.get(v);
  }

  /** Returns the first out edge (clockwise) on the upper side of <code>v</code>, or null. */
  public Edge getFirstUpperEdge(Node v) {
    return (Edge) upper.get(v);
  }

  /**
   * Assigns the sides of the out edges of every marked node and of every node
   * with more than four out edges, by the current order of the out edges.
   */
  public void assignSides() {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (!isMarked(v) && v.outDegree() <= 4) {
        continue;
      }
      int half = (v.outDegree() + 1) / 2;
      int i = 0;
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge(), i++) {
        side.setInt(e, i < half ? 1 : 2);
        if (i == 0) {
          upper.set(v, e);
        }
        if (i == half) {
          lower.set(v, e);
        }
      }
    }
  }

  /** Releases the maps. */
  public void dispose() {
    graph.disposeNodeMap(marked);
    graph.disposeNodeMap(upper);
    graph.disposeNodeMap(lower);
    graph.disposeEdgeMap(side);
  }
}
