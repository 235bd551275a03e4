package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.util.Maps;

/**
 * Depth first search. Subclasses hear of the search through the callbacks
 * {@link #preVisit}, {@link #postVisit}, {@link #preTraverse}, {@link #postTraverse}
 * and {@link #lookFurther}, which do nothing here. In undirected mode (the default)
 * each edge is traversed exactly once, from the end that reaches it first; in directed
 * mode only the out edges are followed.
 */
public class Dfs {
  /** State of a node not reached yet. */
  protected static final Object WHITE = "white";
  /** State of a node whose search is running. */
  protected static final Object GRAY = "gray";
  /** State of a node whose search is done. */
  protected static final Object BLACK = "black";

  /** The state (WHITE, GRAY or BLACK) of each node during the search. */
  protected NodeMap stateMap;

  private boolean directed;
  private boolean lookFurther = true;

  /** Whether to follow only the out edges of the nodes. Default false. */
  public void setDirectedMode(boolean directed) {
    this.directed = directed;
  }

  /**
   * Whether the search goes on from the nodes not reached yet once the start
   * node is done. Default true.
   */
  public void setLookFurtherMode(boolean lookFurther) {
    this.lookFurther = lookFurther;
  }

  /** Searches the graph, starting at its first node. */
  public void start(Graph graph) {
    if (graph.N() > 0) {
      start(graph, graph.firstNode());
    }
  }

  /** Searches the graph, starting at the given node. */
  public void start(Graph graph, Node start) {
    stateMap = Maps.createIndexNodeMap(new Object[graph.N()]);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      stateMap.set(nc.node(), WHITE);
    }
    Search s = new Search(graph);
    s.visit(start);
    if (lookFurther) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if (stateMap.get(nc.node()) == WHITE) {
          lookFurther(nc.node());
          s.visit(nc.node());
        }
      }
    }
  }

  /** Called when v is reached, with its number in the order of first visits. */
  protected void preVisit(Node v, int dfsNumber) {
  }

  /**
   * Called when the search of v is done, with its number in the order of first
   * visits and its number in the order of completion.
   */
  protected void postVisit(Node v, int dfsNumber, int completionNumber) {
  }

  /**
   * Called before edge e is traversed towards node w; treeEdge tells whether w
   * is reached for the first time, so that the search goes on at w.
   */
  protected void preTraverse(Edge e, Node w, boolean treeEdge) {
  }

  /** Called when the search returns over the tree edge e from node w. */
  protected void postTraverse(Edge e, Node w) {
  }

  /** Called for each further start node v of the search after the first. */
  protected void lookFurther(Node v) {
  }

  /** The running search: an explicit stack, so that deep graphs do not overflow. */
  private class Search {
    final boolean[] traversed;
    final Node[] nodeStack;
    final EdgeCursor[] cursorStack;
    final Edge[] edgeStack;
    final int[] dfsNumber;
    int dfsCount;
    int completionCount;

    Search(Graph graph) {
      traversed = new boolean[graph.E()];
      nodeStack = new Node[graph.N()];
      cursorStack = new EdgeCursor[graph.N()];
      edgeStack = new Edge[graph.N()];
      dfsNumber = new int[graph.N()];
    }

    void visit(Node root) {
      int top = enter(root, null, 0);
      while (top >= 0) {
        Node v = nodeStack[top];
        EdgeCursor ec = cursorStack[top];
        if (ec.ok()) {
          Edge e = ec.edge();
          ec.next();
          if (traversed[e.index()]) {
            continue;
          }
          traversed[e.index()] = true;
          Node w = e.opposite(v);
          boolean treeEdge = stateMap.get(w) == WHITE;
          preTraverse(e, w, treeEdge);
          if (treeEdge) {
            top = enter(w, e, top + 1);
          }
        } else {
          stateMap.set(v, BLACK);
          postVisit(v, dfsNumber[v.index()], completionCount++);
          if (edgeStack[top] != null) {
            postTraverse(edgeStack[top], v);
          }
          top--;
        }
      }
    }

    private int enter(Node v, Edge e, int top) {
      stateMap.set(v, GRAY);
      dfsNumber[v.index()] = dfsCount;
      preVisit(v, dfsCount++);
      nodeStack[top] = v;
      cursorStack[top] = directed ? v.outEdges() : v.edges();
      edgeStack[top] = e;
      return top;
    }
  }
}
