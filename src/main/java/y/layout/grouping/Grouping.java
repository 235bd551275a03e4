package y.layout.grouping;

import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.LayoutGraph;

/**
 * The grouping hierarchy of a graph, read once from the DataProviders under
 * {@link GroupingKeys}: every node has a parent, the top level nodes have a
 * virtual root node that does not belong to the graph.
 */
public class Grouping
{
  private final Node root = new Graph().createNode();
  private final DataProvider groupDp;
  private Map parents = new HashMap();
  private Map children = new HashMap();
  private Map edgesIn = new HashMap();
  private Map edgesOut = new HashMap();

  /**
   * Reads the grouping hierarchy of the given graph.
   */
  public Grouping(LayoutGraph graph)
  {
    groupDp = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    DataProvider nodeIds = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    DataProvider parentIds = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    Map idToNode = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nodeIds != null) {
        idToNode.put(nodeIds.get(nc.node()), nc.node());
      }
    }
    children.put(root, new NodeList());
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      Object parentId = parentIds == null ? null : parentIds.get(v);
      Node parent = parentId == null ? null : (Node) idToNode.get(parentId);
      if (parent == null) {
        parent = root;
      }
      parents.put(v, parent);
      if (children.get(parent) == null) {
        children.put(parent, new NodeList());
      }
      getChildren(parent).add(v);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      addCrossing(edgesIn, e, e.target(), e.source());
      addCrossing(edgesOut, e, e.source(), e.target());
    }
  }

  /**
   * Adds the edge to the lists of the groups that hold (or are) the inner end
   * but not the other end.
   */
  private void addCrossing(Map lists, Edge e, Node inner, Node other)
  {
    for (Node group = inner; group != root; group = getParent(group)) {
      if (group == other || getRepresentative(other, group) != null) {
        return;
      }
      if (isGroupNode(group)) {
        EdgeList list = (EdgeList) lists.get(group);
        if (list == null) {
          lists.put(group, list = new EdgeList());
        }
        list.add(e);
      }
    }
  }

  /**
   * Returns whether the graph has the DataProviders of a grouping hierarchy.
   */
  public static boolean isGrouped(LayoutGraph graph)
  {
    return graph.getDataProvider(GroupingKeys.GROUP_DPKEY) != null
           && graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY) != null
           && graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY) != null;
  }

  /**
   * Returns whether the graph has no grouping hierarchy, or one in which every
   * node is on the top level.
   */
  public static boolean isFlat(LayoutGraph graph)
  {
    if (!isGrouped(graph)) {
      return true;
    }
    DataProvider parentIds = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (parentIds.get(nc.node()) != null) {
        return false;
      }
    }
    return true;
  }

  /** Returns the virtual root node, the parent of the top level nodes. */
  public Node getRoot()
  {
    return root;
  }

  /** Returns the parent of the node, the root for a top level node, <code>null</code> for the root. */
  public Node getParent(Node node)
  {
    return (Node) parents.get(node);
  }

  /** Returns the children of the node; empty for a node without children. */
  public NodeList getChildren(Node node)
  {
    NodeList list = (NodeList) children.get(node);
    return list != null ? list : new NodeList();
  }

  /** Returns all nodes below the node, each parent before its children. */
  public NodeList getDescendants(Node node)
  {
    NodeList result = new NodeList();
    for (NodeCursor nc = getChildren(node).nodes(); nc.ok(); nc.next()) {
      result.add(nc.node());
      result.splice(getDescendants(nc.node()));
    }
    return result;
  }

  /** Returns whether the node is marked as a group node. */
  public boolean isGroupNode(Node node)
  {
    return node == root || groupDp != null && groupDp.getBool(node);
  }

  /**
   * Returns the node on the path from the node up to the group that is a child
   * of the group, or <code>null</code> if the node does not lie in the group.
   */
  public Node getRepresentative(Node node, Node group)
  {
    for (Node v = node; v != null; v = getParent(v)) {
      if (getParent(v) == group) {
        return v;
      }
    }
    return null;
  }

  /** Returns whether both ends of the edge have the same parent. */
  public boolean isNormalEdge(Edge edge)
  {
    return getParent(edge.source()) == getParent(edge.target());
  }

  /**
   * Returns the edges that enter the group from outside, that is whose target is
   * the group or lies in it and whose source does not.
   */
  public EdgeList getEdgesGoingIn(Node group)
  {
    EdgeList list = (EdgeList) edgesIn.get(group);
    return list != null ? list : new EdgeList();
  }

  /**
   * Returns the edges that leave the group, that is whose source is the group
   * or lies in it and whose target does not.
   */
  public EdgeList getEdgesGoingOut(Node group)
  {
    EdgeList list = (EdgeList) edgesOut.get(group);
    return list != null ? list : new EdgeList();
  }

  /** Frees the data of this instance. */
  public void dispose()
  {
    parents = children = edgesIn = edgesOut = null;
  }
}
