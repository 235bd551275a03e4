/*
 * Lays out a graph so that parallel edges share one route. For each run it keeps one leading edge
 * of every group of parallel edges and hides the rest. The core layouter then runs on the reduced
 * graph, the hidden edges are brought back, and each one is routed alongside its leading edge at
 * lineDistance spacing. The shared state is parallelEdges, which maps each leading edge to an
 * EdgeList of its hidden partners, and hiddenEdges, the stack used to undo the hiding.
 * findAndHideParallelEdges fills both, and unhideEdges must empty the stack before the graph is
 * used again.
 */
package y.layout;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;

/**
 * <p>This stage can used to align parallel edges.</p>
 *  
 * <p>
 * Parallel edges are usually laid out using the same route in the coordinate
 * space. Thus, the edges are draw on top of each other. This stage removes
 * all edges determined to be parallel from the graph but one.
 * Then, a core layouter can be used to layout the graph. After the
 * core layouter has finished, the parallel edges are rerouted using the route
 * that was determined for the remaining edge. Parallel edges are spaced parallel to the
 * remaining edge with a specific distance (see {@link #setLineDistance(double)}).
 * </p> 
 * <p>
 * By default, the leading edge adjustment is enabled. To disable this feature, call
 * <code>setLeadingEdgeAdjustmentEnabled(false)</code>.
 * </p> 
 */
public class ParallelEdgeLayouter extends AbstractLayoutStage {
  /**
   * The EdgeMap that assigns a base edge to its parallel edges.
   */
  public EdgeMap parallelEdges;
  /**
   * Temporarily hidden edges.
   */
  protected EdgeList hiddenEdges;
  /**
   * The distance between two parallel edges.
   */
  protected double lineDistance;

  /**
   * When false, every edge at a node is examined, so edges a→b and b→a land in one group. When
   * true, only out-edges are examined, so the two directions form separate groups.
   */
  boolean directedModeEnabled = false;
  /**
   * Constructs a new ParallelEdgeLayouter containing the given core layouter.
   * 
   * @param layouter
   *          The layouter to be called by the stage.
   */
  public ParallelEdgeLayouter(Layouter layouter) {
    this();
    setCoreLayouter(layouter);
  }

  /**
   * Constructs a new ParallelEdgeLayouter to be used with a core layouter that has to be set with
   * {@link #setCoreLayouter(Layouter)}.
   */
  public ParallelEdgeLayouter() {
    super();
    hiddenEdges = new EdgeList();
    // Default spacing between neighbouring parallel edges, in graph coordinates.
    lineDistance = 10.0d;
  }

  /**
   * Indicates that edge directions will be considered. If activated, parallel edges are found for
   * the same source and target node.
   * 
   * @return true if directions are considered and false otherwise.
   */
  public boolean isDirectedModeEnabled() {
    return directedModeEnabled;
  }

  /**
   * Defines if edge directions will be considered. If activated, parallel edges are searched for
   * the same source and target node.
   * 
   * @param directionsConsidered
   *          A flag indicating whether parallel edge searches consider the edge direction.
   */
  public void setDirectedModeEnabled(boolean directionsConsidered) {
    this.directedModeEnabled = directionsConsidered;
  }

  /**
   * Defines the distance between two parallel edges.
   * 
   * @param lineDistance
   *          The distance if two parallel edges.
   */
  public void setLineDistance(double lineDistance) {
    this.lineDistance = lineDistance;
  }

  /**
   * Returns the distance between two parallel edges.
   * 
   * @return The distance between two parallel edges.
   */
  public double getLineDistance() {
    return lineDistance;
  }

  /**
   * Performs the layout on the given graph.
   * 
   * @param graph
   *          The graph to layout.
   */
  public void doLayout(LayoutGraph graph) {
    // create edge map that identifies a group of parallel edges by the edge
    // that is not hidden
    parallelEdges = graph.createEdgeMap();
    // Hiding fills parallelEdges and hiddenEdges, so it must run before the core layouter, which
    // then sees only one edge per group.
    findAndHideParallelEdges(graph);
    doLayoutCore(graph);
    // The hidden edges are restored before rerouting so that every edge in the lists is part of
    // the graph again when it receives its route.
    unhideEdges(graph);
    layoutParallelEdges(graph, parallelEdges);
    // Releases the map created at the start of this run.
    graph.disposeEdgeMap(parallelEdges);
  }

  /**
   * Returns if the layouter can layout the given <code>graph</code>, i.e. whether the core
   * layouter can layout the graph without its parallel edges. Returns <code>true</code> if
   * there is no core layouter.
   * 
   * @param graph
   *          The graph to layout.
   * @return if the layouter can layout the given <code>graph</code>.
   */
  public boolean canLayout(LayoutGraph graph) {
    if (getCoreLayouter() == null) {
      return true;
    } else {
      // create edge map that identifies a group of parallel edges by the edge
      // that is not hidden
      parallelEdges = graph.createEdgeMap();
      // The same hide and restore as in doLayout wraps the check, so the core layouter is asked
      // about exactly the reduced graph it would be given.
      findAndHideParallelEdges(graph);
      boolean b = canLayoutCore(graph);
      unhideEdges(graph);
      graph.disposeEdgeMap(parallelEdges);
      return b;
    }
  }

  /**
   * Lays out all parallel edges new that have a replication defined in
   * the edge map.
   * 
   * @param graph
   *          The graph to layout.
   * @param replicationInfo
   *          The edge map that identifies groups of parallel edges by a key edge.
   */
  protected void layoutParallelEdges(LayoutGraph graph, EdgeMap replicationInfo) {
    // Walks all edges, restored ones included. Only leading edges have an entry, so each group is
    // rerouted once, with its leading edge as the reference route.
    EdgeCursor ec = graph.edges();
    while (ec.ok()) {
      Edge e = ec.edge();
      if (replicationInfo.get(e) != null) {
        EdgeList el = (EdgeList) replicationInfo.get(e);
        // Self-loops always get false for join ends, whatever joinEndsEnabled says; all other
        // edges use the configured setting.
        if (e.isSelfLoop()) {
          LayoutTool.routeEdgesParallel(graph, e, el, lineDistance,
              leadingEdgeAdjustmentEnabled, false, absJoinEndDistance, relJoinEndDistance);
        } else {
          LayoutTool.routeEdgesParallel(graph, e, el, lineDistance,
              leadingEdgeAdjustmentEnabled,
              joinEndsEnabled, absJoinEndDistance,
              relJoinEndDistance);
        }
      }
      ec.next();
    }
  }

  /**
   * Hides edges in the graph that have a parallel counterpart. Stores these
   * edges into a container for later unhiding.
   * 
   * @param graph
   *          The graph to layout.
   */
  protected void findAndHideParallelEdges(Graph graph) {
    // Maps each neighbour of the current node to the first edge seen towards it. The entries are
    // cleared after each node, so the map only ever holds data for one node.
    NodeMap sourceToEdge = graph.createNodeMap();
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node n = nc.node();
      EdgeCursor ec;
      if (directedModeEnabled) {
        ec = n.outEdges();
      } else {
        ec = n.edges();
      }
      while (ec.ok()) {
        Edge e = ec.edge();
        // Example: node a with edges e1, e2, e3 to b, in that order, stores e1 for b, then adds e2
        // and e3 to e1's list and hides them, leaving parallelEdges(e1) = [e2, e3].
        Node m = e.opposite(n);
        Edge pe = (Edge) sourceToEdge.get(m);
        // pe equals e only when the same edge is met again from n, so such a repeat is neither
        // recorded again nor grouped with itself.
        if (pe != e) {
          if (pe == null) {
            sourceToEdge.set(m, e);
          } else {
            if (parallelEdges.get(pe) == null) {
              parallelEdges.set(pe, new EdgeList());
            }
            ((EdgeList) parallelEdges.get(pe)).add(e);
            // Pushed so that unhideEdges can restore it. Hiding also removes it from later edge
            // scans, so when the other end node is processed in undirected mode only the leading
            // edge is still seen.
            hiddenEdges.push(e);
            graph.hide(e);
          }
        }
        ec.next();
      }
      // Clears through the node's remaining edges. Every stored entry belongs to a leading edge,
      // which stays visible, so all entries set for n are reset before the next node.
      ec = n.edges();
      while (ec.ok()) {
        sourceToEdge.set(ec.edge().opposite(n), null);
        ec.next();
      }
      nc.next();
    }
    graph.disposeNodeMap(sourceToEdge);
  }

  /**
   * Unhides all edges that had been hidden by
   * {@link #findAndHideParallelEdges(Graph)} before.
   * 
   * @param g
   *          The graph to layout.
   */
  private void unhideEdges(Graph g) {
    // Pops until empty, which restores edges in reverse order of hiding and leaves the stack empty
    // for the next run.
    while (!hiddenEdges.isEmpty()) {
      g.unhide(hiddenEdges.popEdge());
    }
  }

  /**
   * These join-end settings are passed to LayoutTool.routeEdgesParallel together with
   * lineDistance; joinEndsEnabled is ignored for self-loops.
   */
  private boolean joinEndsEnabled = false;
  private double absJoinEndDistance = 20;
  private double relJoinEndDistance = 0.10;

  /**
   * Default true; passed to every routeEdgesParallel call in layoutParallelEdges.
   */
  private boolean leadingEdgeAdjustmentEnabled = true;

  public boolean isJoinEndsEnabled() {
    return joinEndsEnabled;
  }

  public void setJoinEndsEnabled(boolean joinEndsEnabled) {
    this.joinEndsEnabled = joinEndsEnabled;
  }

  public double getAbsJoinEndDistance() {
    return absJoinEndDistance;
  }

  public void setAbsJoinEndDistance(double absJoinEndDistance) {
    this.absJoinEndDistance = absJoinEndDistance;
  }

  public double getRelJoinEndDistance() {
    return relJoinEndDistance;
  }

  public void setRelJoinEndDistance(double relJoinEndDistance) {
    this.relJoinEndDistance = relJoinEndDistance;
  }

  /**
   * Returns if the leading edge adjustment is enabled when the other edges are drawn parallel to the leading edge.
   * @return if the leading edge adjustment is enabled.
   * @see #setLeadingEdgeAdjustmentEnabled(boolean)
   */
  public boolean isLeadingEdgeAdjustmentEnabled() {
    return leadingEdgeAdjustmentEnabled;
  }

  /**
   * Enables/disables the leading edge adjustment when the other edges are drawn parallel to the leading edge.
   * @param leadingEdgeAdjustmentEnabled if true, the leading edge adjustment is enabled.
   */
  public void setLeadingEdgeAdjustmentEnabled(boolean leadingEdgeAdjustmentEnabled) {
    this.leadingEdgeAdjustmentEnabled = leadingEdgeAdjustmentEnabled;
  }

}
