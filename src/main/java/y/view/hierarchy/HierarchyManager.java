package y.view.hierarchy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YList;
import y.util.DataProviderAdapter;
import y.view.DefaultGraph2DFactory;
import y.view.Graph2D;

/**
 * Manages a hierarchy of nested graphs. Within a graph, <em>group nodes</em>
 * contain other nodes of the same graph, their children. A <em>folder node</em>
 * stands for a whole graph of its own, its inner graph; the folder is the anchor
 * node of that graph, and the top level nodes of the inner graph are its children.
 * The root graph has no anchor node: its top level nodes have the parent <code>null</code>.
 * <p>
 * Edges of a graph may stand for edges into a folder: such an inter edge ends at
 * the folder node and remembers the real end node inside the folder. Folding
 * nodes into a folder turns their edges to the outside into inter edges;
 * unfolding turns them back.
 * <p>
 * Listeners are told before and after a node changes its type, before an edge
 * becomes an inter edge or a normal edge, and after nodes moved to another parent.
 */
public class HierarchyManager {
  private final Graph root;
  private GraphFactory graphFactory = new DefaultGraph2DFactory();
  private final Map parents = new HashMap();
  private final Set groups = new HashSet();
  private final Map innerGraphs = new HashMap();
  private final Map anchors = new HashMap();
  private final Map realSources = new HashMap();
  private final Map realTargets = new HashMap();
  private final List listeners = new ArrayList();

  /** Creates the hierarchy of the given root graph. */
  public HierarchyManager(Graph root) {
    this.root = root;
    register(root);
  }

  private void register(Graph g) {
    if (g instanceof Graph2D) {
      ((Graph2D) g).setHierarchyManager(this);
    }
  }

  /** Returns the hierarchy manager of the graph, or <code>null</code>. */
  public static HierarchyManager getInstance(Graph graph) {
    return graph instanceof Graph2D ? ((Graph2D) graph).getHierarchyManager() : null;
  }

  public Graph getRootGraph() {
    return root;
  }

  public GraphFactory getGraphFactory() {
    return graphFactory;
  }

  /** Sets the factory that creates inner graphs and group and folder nodes. */
  public void setGraphFactory(GraphFactory factory) {
    graphFactory = factory;
  }

  public void addHierarchyListener(HierarchyListener l) {
    listeners.add(l);
  }

  public void removeHierarchyListener(HierarchyListener l) {
    listeners.remove(l);
  }

  private void fire(int type, Graph graph, Object data, Object context) {
    HierarchyEvent ev = new HierarchyEvent(this, type, graph, data, context);
    Object[] ls = listeners.toArray();
    for (int i = 0; i < ls.length; i++) {
      ((HierarchyListener) ls[i]).hierarchyChange(ev);
    }
  }

  // -------------------------------------------------------------------------
  // node types

  public boolean isGroupNode(Node n) {
    return n != null && groups.contains(n);
  }

  public boolean isFolderNode(Node n) {
    return n != null && innerGraphs.containsKey(n);
  }

  public boolean isNormalNode(Node n) {
    return !isGroupNode(n) && !isFolderNode(n);
  }

  /** Creates a group node in the graph through the graph factory. */
  public Node createGroupNode(Graph graph) {
    Node n = graphFactory.createNode(graph, null);
    convertToGroupNode(n);
    return n;
  }

  /** Creates a folder node with an empty inner graph through the graph factory. */
  public Node createFolderNode(Graph graph) {
    Graph inner = graphFactory.createGraph(graph);
    Node n = graphFactory.createNode(graph, inner);
    convertToFolderNode(n, inner);
    return n;
  }

  /** Makes the node a group node; a folder loses its inner graph. */
  public void convertToGroupNode(Node n) {
    if (!isGroupNode(n)) {
      fire(HierarchyEvent.NODE_TYPE_CHANGED, n.getGraph(), n, null);
      removeInnerGraph(n);
      groups.add(n);
      fire(HierarchyEvent.NODE_TYPE_CONVERTED, n.getGraph(), n, null);
    }
  }

  /**
   * Makes the node a folder node with the given inner graph; <code>null</code>
   * creates a new inner graph. The children of a group move up to its parent.
   */
  public void convertToFolderNode(Node n, Graph inner) {
    if (!isFolderNode(n)) {
      convert(n, true, inner);
    }
  }

  private void setInnerGraph(Node n, Graph inner) {
    if (inner == null) {
      inner = graphFactory.createGraph(n.getGraph());
    }
    register(inner);
    innerGraphs.put(n, inner);
    anchors.put(inner, n);
  }

  /** Makes the node a normal node; the children of a group move up to its parent. */
  public void convertToNormalNode(Node n) {
    if (!isNormalNode(n)) {
      convert(n, false, null);
    }
  }

  /**
   * Makes a node a folder with the given inner graph, or a normal node. The
   * children of a group move up to its parent before the node changes its type,
   * so that the events, undone backwards, bring them back into a group.
   */
  private void convert(Node n, boolean folder, Graph inner) {
    Graph g = n.getGraph();
    g.firePreEvent();
    if (isGroupNode(n)) {
      reparent(new NodeList(getChildren(n)), getParentNode(n));
    }
    fire(HierarchyEvent.NODE_TYPE_CHANGED, g, n, null);
    groups.remove(n);
    removeInnerGraph(n);
    if (folder) {
      setInnerGraph(n, inner);
    }
    fire(HierarchyEvent.NODE_TYPE_CONVERTED, g, n, null);
    g.firePostEvent();
  }

  private void removeInnerGraph(Node folder) {
    Graph inner = (Graph) innerGraphs.remove(folder);
    if (inner != null) {
      anchors.remove(inner);
    }
  }

  public Graph getInnerGraph(Node folder) {
    return (Graph) innerGraphs.get(folder);
  }

  /** Returns the folder nodes of the graph, with those of their inner graphs if recursive. */
  public NodeList getFolderNodes(Graph graph, boolean recursive) {
    NodeList result = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (isFolderNode(nc.node())) {
        result.add(nc.node());
        if (recursive) {
          result.addAll(getFolderNodes(getInnerGraph(nc.node()), true));
        }
      }
    }
    return result;
  }

  /** Returns the folder node of an inner graph; <code>null</code> for the root graph. */
  public Node getAnchorNode(Graph graph) {
    return (Node) anchors.get(graph);
  }

  // -------------------------------------------------------------------------
  // parents and children

  /**
   * Returns the parent: the group containing the node, else the anchor node of
   * its graph (<code>null</code> in the root graph).
   */
  public Node getParentNode(Node n) {
    Node anchor = getAnchorNode(n.getGraph());
    Node p = (Node) parents.get(n);
    while (p != null && p != anchor && p.getGraph() != n.getGraph()) {
      p = (Node) parents.get(p);
    }
    return p != null ? p : anchor;
  }

  /** Moves the nodes into the given group node of their graph, or to the top level for <code>null</code>. */
  public void setParentNode(NodeList nodes, Node parent) {
    groupSubgraph(nodes, parent);
  }

  /**
   * Moves the nodes into the given group node of their graph; a normal node
   * of their graph becomes a group node. <code>null</code> or the anchor node moves them to the top level.
   */
  public void groupSubgraph(NodeList nodes, Node group) {
    if (!nodes.isEmpty()) {
      Graph g = nodes.firstNode().getGraph();
      g.firePreEvent();
      if (group != null && isNormalNode(group) && group.getGraph() == g) {
        convertToGroupNode(group);
      }
      reparent(nodes, group);
      g.firePostEvent();
    }
  }

  /** Sets the parent of the nodes and tells the listeners, one event for each former parent. */
  private void reparent(NodeList nodes, Node parent) {
    if (nodes.isEmpty()) {
      return;
    }
    Map byOldParent = new HashMap();
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node old = getParentNode(nc.node());
      NodeList l = (NodeList) byOldParent.get(old);
      if (l == null) {
        byOldParent.put(old, l = new NodeList());
      }
      l.add(nc.node());
      parents.put(nc.node(), parent);
    }
    for (Iterator it = byOldParent.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      fire(HierarchyEvent.PARENT_CHANGED, nodes.firstNode().getGraph(), e.getValue(), e.getKey());
    }
  }

  /** Returns those of the nodes whose parent is neither among them nor the given node. */
  private NodeList topNodes(NodeList nodes, Node parent) {
    Set set = new HashSet(nodes);
    NodeList top = new NodeList();
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node p = getParentNode(nc.node());
      if (p != parent && !set.contains(p)) {
        top.add(nc.node());
      }
    }
    return top;
  }

  /** Returns the children of a group or folder node, or the top level nodes of the root graph for <code>null</code>. */
  public NodeCursor getChildren(Node parent) {
    NodeList children = new NodeList();
    Graph g = parent == null ? root : isFolderNode(parent) ? getInnerGraph(parent) : parent.getGraph();
    if (g != null && (parent == null || isFolderNode(parent) || isGroupNode(parent))) {
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        if (getParentNode(nc.node()) == parent) {
          children.add(nc.node());
        }
      }
    }
    return children.nodes();
  }

  /**
   * Returns the path from the root graph down to the parent of the node: the
   * root graph, then the ancestors of the node, outermost first.
   */
  public Object[] getTreePath(Node n) {
    YList path = new YList();
    for (Node p = getParentNode(n); p != null; p = getParentNode(p)) {
      path.addFirst(p);
    }
    path.addFirst(root);
    return path.toArray();
  }

  /** Returns whether anc lies above n in the hierarchy. */
  public boolean isAncestor(Node anc, Node n) {
    for (Node p = getParentNode(n); p != null; p = getParentNode(p)) {
      if (p == anc) {
        return true;
      }
    }
    return false;
  }

  /** Returns the number of groups around the node within its graph. */
  public int getLocalGroupDepth(Node n) {
    int depth = 0;
    for (Node p = getParentNode(n); p != null && p.getGraph() == n.getGraph(); p = getParentNode(p)) {
      depth++;
    }
    return depth;
  }

  /** Returns the innermost graph that contains both graphs or is one of them. */
  public Graph getNearestCommonAncestor(Graph a, Graph b) {
    Set above = new HashSet();
    for (Graph g = a; g != null; g = getParentGraph(g)) {
      above.add(g);
    }
    for (Graph g = b; g != null; g = getParentGraph(g)) {
      if (above.contains(g)) {
        return g;
      }
    }
    return null;
  }

  private Graph getParentGraph(Graph g) {
    Node anchor = getAnchorNode(g);
    return anchor != null ? anchor.getGraph() : null;
  }

  /** Iterates over the nodes below root within one graph, parents before their children; folders are not entered. */
  public Iterator preTraversal(Node root) {
    YList result = new YList();
    collect(root, result);
    return result.iterator();
  }

  /** Iterates over the nodes of {@link #preTraversal(Node)} in reverse order, so children come before their parents. */
  public Iterator postTraversal(Node root) {
    YList result = new YList();
    collect(root, result);
    result.reverse();
    return result.iterator();
  }

  private void collect(Node parent, YList result) {
    for (NodeCursor nc = getChildren(parent); nc.ok(); nc.next()) {
      result.add(nc.node());
      if (isGroupNode(nc.node())) {
        collect(nc.node(), result);
      }
    }
  }

  // -------------------------------------------------------------------------
  // folding

  /** Opens a folder: its inner graph's nodes move into its graph as children of the node, which becomes a group. */
  public void openFolder(Node folder) {
    Graph g = folder.getGraph();
    g.firePreEvent();
    Graph inner = getInnerGraph(folder);
    NodeList nodes = new NodeList(inner.nodes());
    NodeList top = topNodes(nodes, null);
    unfoldSubgraph(inner, nodes);
    convertToGroupNode(folder);
    groupSubgraph(top, folder);
    g.firePostEvent();
  }

  /** Closes a group: its descendants move into a new inner graph and the node becomes a folder. */
  public void closeGroup(Node group) {
    Graph g = group.getGraph();
    g.firePreEvent();
    NodeList nodes = new NodeList(preTraversal(group));
    convertToFolderNode(group, null);
    foldSubgraph(nodes, group);
    g.firePostEvent();
  }

  /**
   * Moves the nodes into the inner graph of the folder, those without parent
   * among them to its top level. Their edges to nodes left outside become inter
   * edges at the folder.
   */
  public void foldSubgraph(NodeList nodes, Node folder) {
    Graph g = folder.getGraph();
    Set moved = new HashSet(nodes);
    g.firePreEvent();
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (!moved.contains(e.opposite(n))) {
          Node rs = getRealSource(e);
          Node rt = getRealTarget(e);
          g.changeEdge(e, e.source() == n ? folder : e.source(), e.target() == n ? folder : e.target());
          convertToInterEdge(e, rs, rt);
        }
      }
    }
    reparent(topNodes(nodes, folder), folder);
    g.moveSubGraph(nodes, getInnerGraph(folder));
    g.firePostEvent();
  }

  /**
   * Moves the nodes of an inner graph into the graph of its folder, those
   * without parent among them into the folder's parent. Inter edges at the
   * folder whose real end is among them end at that node again.
   */
  public void unfoldSubgraph(Graph subgraph, NodeList nodes) {
    Node folder = getAnchorNode(subgraph);
    Graph g = folder.getGraph();
    Set moved = new HashSet(nodes);
    g.firePreEvent();
    NodeList top = topNodes(nodes, null);
    subgraph.moveSubGraph(nodes, g);
    reparent(top, getParentNode(folder));
    for (EdgeCursor ec = folder.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (isInterEdge(e)) {
        Node rs = getRealSource(e);
        Node rt = getRealTarget(e);
        Node s = e.source() == folder && moved.contains(rs) ? rs : e.source();
        Node t = e.target() == folder && moved.contains(rt) ? rt : e.target();
        if (s != e.source() || t != e.target()) {
          g.changeEdge(e, s, t);
          if (s == rs && t == rt) {
            convertToNormalEdge(e);
          }
        }
      }
    }
    g.firePostEvent();
  }

  // -------------------------------------------------------------------------
  // inter edges

  /** Returns whether the edge stands for an edge with an end inside a folder. */
  public boolean isInterEdge(Edge e) {
    return realSources.containsKey(e);
  }

  /** Returns the real source of an inter edge, the source of any other edge. */
  public Node getRealSource(Edge e) {
    return isInterEdge(e) ? (Node) realSources.get(e) : e.source();
  }

  /** Returns the real target of an inter edge, the target of any other edge. */
  public Node getRealTarget(Edge e) {
    return isInterEdge(e) ? (Node) realTargets.get(e) : e.target();
  }

  /** Makes the edge an inter edge standing for an edge between the given real ends. */
  public void convertToInterEdge(Edge e, Node realSource, Node realTarget) {
    fire(HierarchyEvent.INTER_EDGE_CONVERSION, e.getGraph(), e, null);
    realSources.put(e, realSource);
    realTargets.put(e, realTarget);
  }

  /** Makes an inter edge a normal edge. */
  public void convertToNormalEdge(Edge e) {
    if (isInterEdge(e)) {
      fire(HierarchyEvent.INTER_EDGE_CONVERSION, e.getGraph(), e, null);
      realSources.remove(e);
      realTargets.remove(e);
    }
  }

  // -------------------------------------------------------------------------
  // data providers for grouping layouts

  /** Tells for each node whether it is a group node. */
  public DataProvider getGroupNodeDataProvider() {
    return new DataProviderAdapter() {
      public boolean getBool(Object n) {
        return isGroupNode((Node) n);
      }
    };
  }

  /** Gives each node an id: the node itself. */
  public DataProvider getNodeIdDataProvider() {
    return new DataProviderAdapter() {
      public Object get(Object n) {
        return n;
      }
    };
  }

  /** Gives each node the id of its group within its graph, or <code>null</code>. */
  public DataProvider getParentNodeIdDataProvider() {
    return new DataProviderAdapter() {
      public Object get(Object n) {
        Node p = getParentNode((Node) n);
        return p != null && p.getGraph() == ((Node) n).getGraph() ? p : null;
      }
    };
  }

  /** Creates the graphs and nodes of a hierarchy. */
  public interface GraphFactory {
    /** Creates an inner graph; the hint is the graph of its folder node. */
    Graph createGraph(Object hint);

    /** Creates a node in the graph; the hint is the inner graph for a folder node, else <code>null</code>. */
    Node createNode(Graph graph, Object hint);
  }
}
