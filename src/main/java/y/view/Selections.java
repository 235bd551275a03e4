/*
 * Helpers around the selection state of a Graph2D. An observer turns graph and selection events
 * into calls of updateSelectionState, deferring them inside event blocks. Other routines select or
 * deselect nodes together with the bends of their self-loops, and node and edge maps plus a data
 * provider read and write selection through the graph. A walk over the group hierarchy collects
 * the items a selection involves, and two tests check whether a selection is empty. Every read
 * goes to graph.isSelected at call time, so results follow later selection changes.
 */
package y.view;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.GraphEvent;
import y.base.GraphListener;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.EdgeMapAdapter;
import y.util.NodeMapAdapter;
import y.view.hierarchy.HierarchyManager;

/**
 *  Utility class for operations involving 
 *  selected items.
 */
public abstract class Selections {
  /**
   *  Supports the observer pattern for selection states
   */
  public static class SelectionStateObserver
          implements GraphListener, Graph2DSelectionListener {
    public SelectionStateObserver() {
    }

    // nesting depth of event blocks; updates are deferred while it is positive
    int nestingLevel = 0;
    /**
     * Set by every relevant event and cleared once updateSelectionState has run, so a block end
     * triggers an update only if something happened inside the block.
     */
    boolean pending = false;

    /**
     * Selection events are handled like the listed graph events: an immediate update outside a
     * block, a deferred one inside it.
     */
    public void onGraph2DSelectionEvent(Graph2DSelectionEvent e) {
      pending = true;
      if (nestingLevel == 0) {
        updateSelectionState(e.getGraph2D());
        pending = false;
      }
    }

    public void onGraphEvent(GraphEvent e) {
      switch (e.getType()) {
      case 0:
      case 1:
      case 3:
      case 5:
      case 6:
      case 7:
      case 10:
      case 11:
        pending = true;
        if (nestingLevel == 0) {
          updateSelectionState((Graph2D) e.getGraph());
          pending = false;
        }
        break;
      case 12:
        // start of an event block
        nestingLevel++;
        break;
      // The deferred update runs at the end of the outermost block if pending is set.
      case 13:
        // end of an event block
        nestingLevel--;
        if (nestingLevel == 0 && pending) {
          updateSelectionState((Graph2D) e.getGraph());
          pending = false;
        }
        break;
      // Other event types neither mark nor trigger an update.
      default:
        break;
      }
    }

    /**
     * Called when the selection state may have changed.
     * Subclasses may override this method to update any internal state
     * and to repaint views as needed.
     */
    protected void updateSelectionState(Graph2D graph) {
    }
  }

  private Selections() {
  }

  /**
   * Sets the selection state of all nodes and corresponding self-loop bends
   * to true.
   */
  public static void selectNodesAndSelfLoopBends(Graph2D graph) {
    NodeCursor nc = graph.nodes();
    for (; nc.ok(); nc.next()) {
      selectNodeAndSelfLoopBends(graph, nc.node());
    }
  }

  /**
   * Sets the selection state of a node and corresponding self-loop bends
   * to true.
   */
  public static void selectNodeAndSelfLoopBends(Graph2D graph, Node node) {
    graph.setSelected(node, true);
    // Only out edges are scanned; every self-loop is among them, so all self-loops of the node are
    // reached while bends of other edges stay untouched.
    for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (e.isSelfLoop()) {
        BendCursor bc = graph.getRealizer(e).bends();
        for (; bc.ok(); bc.next()) {
          bc.bend().setSelected(true);
        }
      }
    }
  }

  /**
   * Sets the selection state of a node and corresponding self-loop bends
   * to false.
   */
  public static void deselectNodeAndSelfLoopBends(Graph2D graph, Node node) {
    graph.setSelected(node, false);
    for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (e.isSelfLoop()) {
        BendCursor bc = graph.getRealizer(e).bends();
        for (; bc.ok(); bc.next()) {
          bc.bend().setSelected(false);
        }
      }
    }
  }

  /**
   * Creates a {@link y.base.DataProvider} for the selection states of nodes and edges.
   * The returned DataProvider handles getBool(Object) requests for both nodes and edges
   * and thus can be used as a convenient data provider for algorithms that should be applied only
   * to selected items.
   */
  public static DataProvider createSelectionDataProvider(Graph2D graph) {
    // Both maps query the graph on each call, so the provider reflects later selection changes.
    // Objects that are neither nodes nor edges give null, false or 0.
    return new SelectionDataProvider(
        createSelectionNodeMap(graph),
        createSelectionEdgeMap(graph));
  }

  /**
   * Creates a {@link y.base.NodeMap} for the selection states of nodes.
   */
  public static NodeMap createSelectionNodeMap(Graph2D graph) {
    return new SelectionNodeMap(graph);
  }

  /**
   * Creates a {@link y.base.EdgeMap} for the selection states of edges.
   */
  public static EdgeMap createSelectionEdgeMap(Graph2D graph) {
    return new SelectionEdgeMap(graph);
  }

  /**
   * Collects the unselected descendants of selected group nodes and the
   * unselected bends of edges inside those groups, as well as all parent
   * group nodes of the selected nodes.
   */
  public static void findExtendedGroupingSelection(Graph2D graph,
                                                   NodeList members,
                                                   NodeList groupNodes,
                                                   BendList bends) {
    // Without a HierarchyManager for the graph, the three lists are left unchanged.
    HierarchyManager hi = HierarchyManager.getInstance(graph);
    if (hi == null) {
      return;
    }

    // Indexed by node.index() and shared by the member search and the parent climb. Each node
    // therefore enters at most one of members and groupNodes, and only once.
    boolean[] visitedNodes = new boolean[graph.N()];

    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node n = nc.node();
      if (graph.isSelected(n)) {
        // if n is a selected group node, add its children
        if (hi.isGroupNode(n)) {
          collectGroupMembers(hi, graph, n, n, members, bends, visitedNodes);
        }

        // add all enclosing group nodes
        Node parent = hi.getParentNode(n);
        // Climbs until it meets a node that is not a group or was already marked, adding each
        // group it passes to groupNodes.
        while (hi.isGroupNode(parent) &&
            !visitedNodes[parent.index()]) {
          groupNodes.add(parent);
          visitedNodes[parent.index()] = true;
          parent = hi.getParentNode(parent);
        }
      }
      nc.next();
    }
  }

  /**
   * Walks the whole subtree below curGroup recursively while groupNode stays the selected group
   * the walk began at. A null members or bends list skips that part of the collection.
   */
  private static void collectGroupMembers(HierarchyManager hi, Graph2D g, Node groupNode, Node curGroup,
      NodeList members, BendList bends, boolean[] visitedNodes) {
    for (NodeCursor nc = hi.getChildren(curGroup); nc.ok(); nc.next()) {
      Node child = nc.node();
      if (members != null) {
        // Selected children are not added, but when they are groups they are still descended into.
        if (!visitedNodes[child.index()] && !g.isSelected(child)) {
          members.add(child);
          visitedNodes[child.index()] = true;
        }
      }
      if (hi.isGroupNode(child)) {
        collectGroupMembers(hi, g, groupNode, child, members, bends, visitedNodes);
      }
      // collect all affected bends
      if (bends != null) {
        for (Edge outEdge = child.firstOutEdge(); outEdge != null; outEdge = outEdge.nextOutEdge()) {
          EdgeRealizer er = g.getRealizer(outEdge);
          if (er.bendCount() > 0) {
            // An out edge counts only when its target lies inside groupNode, for example an edge
            // between two children of the group; edges leaving the group contribute no bends.
            // Bends that are already selected are skipped.
            if (hi.isAncestor(groupNode, outEdge.target())) {
              for (BendCursor bc = er.bends(); bc.ok(); bc.next()) {
                if (!bc.bend().isSelected()) {
                  bends.add(bc.bend());
                }
              }
            }
          }
        }

      }
    }
  }

  /**
   * Stops at the first selected node; a graph with no nodes counts as empty.
   */
  public static boolean isNodeSelectionEmpty(Graph2D graph) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (graph.isSelected(nc.node())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Same early exit as isNodeSelectionEmpty, applied to edges.
   */
  public static boolean isEdgeSelectionEmpty(Graph2D graph) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (graph.isSelected(ec.edge())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Dispatches each request to the node map or the edge map, chosen by the runtime type of the
   * key.
   */
  private static final class SelectionDataProvider implements DataProvider {
    private NodeMap nodeMap;
    private EdgeMap edgeMap;

    SelectionDataProvider(NodeMap nodeMap, EdgeMap edgeMap) {
      this.nodeMap = nodeMap;
      this.edgeMap = edgeMap;
    }

    public Object get(Object dataHolder) {
      if (dataHolder instanceof Node) return nodeMap.get(dataHolder);
      else if (dataHolder instanceof Edge) return edgeMap.get(dataHolder);
      else return null;
    }

    public boolean getBool(Object dataHolder) {
      if (dataHolder instanceof Node) return nodeMap.getBool(dataHolder);
      else if (dataHolder instanceof Edge) return edgeMap.getBool(dataHolder);
      else return false;
    }

    public double getDouble(Object dataHolder) {
      if (dataHolder instanceof Node) return nodeMap.getDouble(dataHolder);
      else if (dataHolder instanceof Edge) return edgeMap.getDouble(dataHolder);
      else return 0.0d;
    }

    public int getInt(Object dataHolder) {
      if (dataHolder instanceof Node) return nodeMap.getInt(dataHolder);
      else if (dataHolder instanceof Edge) return edgeMap.getInt(dataHolder);
      else return 0;
    }
  }

  /**
   * Backs getBool and setBool directly with the graph's node selection; a key that is not a Node
   * fails the cast.
   */
  private static final class SelectionNodeMap extends NodeMapAdapter {
    private Graph2D graph;

    SelectionNodeMap(Graph2D graph) {
      this.graph = graph;
    }

    public void setBool(Object key, boolean value) {
      graph.setSelected((Node) key, value);
    }

    public boolean getBool(Object key) {
      return graph.isSelected((Node) key);
    }
  }

  /**
   * Edge counterpart of SelectionNodeMap; keys must be Edges.
   */
  private static final class SelectionEdgeMap extends EdgeMapAdapter {
    private Graph2D graph;

    SelectionEdgeMap(Graph2D graph) {
      this.graph = graph;
    }

    public void setBool(Object key, boolean value) {
      graph.setSelected((Edge) key, value);
    }

    public boolean getBool(Object key) {
      return graph.isSelected((Edge) key);
    }
  }
}
