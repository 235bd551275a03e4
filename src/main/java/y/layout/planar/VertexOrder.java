package y.layout.planar;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;
import y.util.YRandom;

/**
 * Computes an order of the nodes in which consecutive nodes are adjacent as
 * often as possible: a path is grown from a node of least degree, always to
 * the neighbour with the fewest free neighbours; when it gets stuck it goes
 * on from the latest node that still has a free neighbour.
 */
public class VertexOrder {
  private Graph graph;
  private boolean allowRandomization;
  private YRandom random = new YRandom(0);

  /** Sets the graph whose nodes are ordered. */
  public void setGraph(Graph graph) {
    this.graph = graph;
  }

  /** Specifies whether starting nodes and ties are chosen at random. */
  public void setAllowRandomization(boolean allowRandomization) {
    this.allowRandomization = allowRandomization;
  }

  /**
   * Clears <code>order</code> and fills it with all nodes of the graph in
   * the computed order.
   */
  public void computeVertexOrder(NodeList order) {
    order.clear();
    Node[] nodes = graph.getNodeArray();
    if (allowRandomization) {
      random.permutate(nodes);
    }
    boolean[] done = new boolean[graph.N()];
    Node[] path = new Node[nodes.length];
    while (order.size() < nodes.length) {
      Node start = null;
      for (int i = 0; i < nodes.length; i++) {
        if (!done[nodes[i].index()] && (start == null || nodes[i].degree() < start.degree())) {
          start = nodes[i];
        }
      }
      int top = 0;
      Node next = start;
      while (next != null) {
        done[next.index()] = true;
        order.add(next);
        path[top++] = next;
        next = null;
        while (next == null && top > 0) {
          next = bestNeighbour(path[top - 1], done);
          if (next == null) {
            top--;
          }
        }
      }
    }
  }

  private Node bestNeighbour(Node v, boolean[] done) {
    Node best = null;
    int bestFree = Integer.MAX_VALUE;
    for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
      Node w = ec.edge().opposite(v);
      if (!done[w.index()]) {
        int free = freeNeighbours(w, done);
        if (free < bestFree || (free == bestFree && allowRandomization && random.nextBoolean())) {
          best = w;
          bestFree = free;
        }
      }
    }
    return best;
  }

  private int freeNeighbours(Node w, boolean[] done) {
    int free = 0;
    for (EdgeCursor ec = w.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (!done[e.opposite(w).index()]) {
        free++;
      }
    }
    return free;
  }
}
