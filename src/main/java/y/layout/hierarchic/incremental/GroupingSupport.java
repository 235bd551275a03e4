package y.layout.hierarchic.incremental;

import java.awt.Insets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.NodeLayout;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.util.GraphHider;

/**
 * Keeps the nodes of each group together in a layered drawing: group nodes are hidden during the layout,
 * every layer that a group spans gets a left and a right border node of the group, the nodes of a group stay
 * next to each other in every layer, and at the end each group node is placed around its content.
 * Group nodes are given by the data providers of {@link GroupingKeys}.
 */
public class GroupingSupport {
  private static final Insets DEFAULT_INSETS = new Insets(15, 15, 15, 15);

  private final LayoutGraph graph;
  private final LayoutDataProvider ldp;
  private final Map parents = new HashMap();
  private final Map children = new HashMap();
  private final NodeList groups = new NodeList();
  private final Map infos = new HashMap();
  private final EdgeList borderEdges = new EdgeList();
  private GraphHider hider;
  private Layers layers;
  private YList[] sequenceLayers;
  private int[] sequencePositions;
  private NodeMap incrementalNodes;

  /**
   * Info on one group: its border nodes, the layers it spans and the horizontal extent of its border nodes.
   */
  static final class GroupInfo {
    final NodeList borderNodes = new NodeList();
    int minLayer;
    int maxLayer;
    double left = Double.MAX_VALUE;
    double right = -Double.MAX_VALUE;

    /** Registers a border node of the group. */
    void addBorderNode(Node node) {
      borderNodes.add(node);
    }
  }

  GroupingSupport(LayoutGraph graph, LayoutDataProvider ldp, DataProvider swimLanes) {
    this.graph = graph;
    this.ldp = ldp;
    if (!Grouping.isFlat(graph)) {
      Grouping grouping = new Grouping(graph);
      for (NodeCursor nc = grouping.getDescendants(grouping.getRoot()).nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        Node parent = grouping.getParent(v) == grouping.getRoot() ? null : grouping.getParent(v);
        parents.put(v, parent);
        getChildren(parent).add(v);
        if (grouping.isGroupNode(v) && !grouping.getChildren(v).isEmpty()) {
          groups.add(v);
        }
        ((HierarchicLayouter.MutableNodeData) ldp.getNodeData(v)).setGroupNode(parent);
      }
      grouping.dispose();
    }
  }

  /** Returns whether the graph has a group node with content. */
  boolean isActive() {
    return !groups.isEmpty();
  }

  /** Returns whether the node is a group node with content. */
  public boolean isGroupNode(Node node) {
    return groups.contains(node);
  }

  /** Returns the group that holds the node, <code>null</code> on the top level. */
  Node getParentNode(Node node) {
    return (Node) parents.get(node);
  }

  /** Returns the nodes directly in the group; <code>null</code> stands for the top level. */
  NodeList getChildren(Node group) {
    NodeList list = (NodeList) children.get(group);
    if (list == null) {
      children.put(group, list = new NodeList());
    }
    return list;
  }

  /** Returns all nodes within the group, each group before its content. */
  NodeList getDecendants(Node group) {
    NodeList result = new NodeList();
    for (NodeCursor nc = getChildren(group).nodes(); nc.ok(); nc.next()) {
      result.add(nc.node());
      result.splice(getDecendants(nc.node()));
    }
    return result;
  }

  /** Returns the innermost group that holds both nodes or is one of them, <code>null</code> for the top level. */
  Node getNearestCommonAncestor(Node node1, Node node2) {
    for (Node a = node1; a != null; a = getParentNode(a)) {
      for (Node b = node2; b != null; b = getParentNode(b)) {
        if (a == b) {
          return a;
        }
      }
    }
    return null;
  }

  /** Returns the info of the group. */
  GroupInfo getGroupInfo(Node group) {
    GroupInfo info = (GroupInfo) infos.get(group);
    if (info == null) {
      infos.put(group, info = new GroupInfo());
    }
    return info;
  }

  /** Returns the current bounds of the group node. */
  GroupLayout getGroupLayout(Node group) {
    NodeLayout nl = graph.getNodeLayout(group);
    return new GroupLayout(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
  }

  /** Hides the group nodes and their edges. */
  void hideGroupNodes() {
    hider = new GraphHider(graph);
    for (NodeCursor nc = groups.nodes(); nc.ok(); nc.next()) {
      if (graph.contains(nc.node())) {
        hider.hide(nc.node());
      }
    }
  }

  /** Shows the group nodes and their edges again. */
  void unhideGroupNodes() {
    if (hider != null) {
      hider.unhideAll();
      hider = null;
    }
  }

  /** Returns the descriptor of the leftmost swim lane of a node in the group, or <code>null</code>. */
  SwimLaneDescriptor getMinimumSwimLane(Node group) {
    return getSwimLane(group, true);
  }

  /** Returns the descriptor of the rightmost swim lane of a node in the group, or <code>null</code>. */
  SwimLaneDescriptor getMaximumSwimLane(Node group) {
    return getSwimLane(group, false);
  }

  private SwimLaneDescriptor getSwimLane(Node group, boolean minimum) {
    SwimLaneDescriptor result = null;
    for (NodeCursor nc = getDecendants(group).nodes(); nc.ok(); nc.next()) {
      SwimLaneDescriptor d = ldp.getNodeData(nc.node()).getSwimLaneDescriptor();
      if (d != null && (result == null || (d.getComputedLaneIndex() < result.getComputedLaneIndex()) == minimum)) {
        result = d;
      }
    }
    return result;
  }

  /** Stores for every group the first and the last layer of its content. */
  void updateGroupLayers(Layers layers) {
    this.layers = layers;
    for (NodeCursor nc = groups.nodes(); nc.ok(); nc.next()) {
      GroupInfo info = getGroupInfo(nc.node());
      info.minLayer = Integer.MAX_VALUE;
      info.maxLayer = -1;
    }
    for (int i = 0; i < layers.size(); i++) {
      for (NodeCursor nc = layers.getLayer(i).getList().nodes(); nc.ok(); nc.next()) {
        for (Node g = ldp.getNodeData(nc.node()).getGroupNode(); g != null; g = getParentNode(g)) {
          GroupInfo info = getGroupInfo(g);
          info.minLayer = Math.min(info.minLayer, i);
          info.maxLayer = Math.max(info.maxLayer, i);
        }
      }
    }
  }

  /**
   * Keeps the layering: swim lanes are enforced by the order within the layers and by the node placement,
   * and the border nodes of a group that spans several lanes take its outermost lanes.
   */
  void adjustLayersForSwimLanes(Layers layers) {
    this.layers = layers;
  }

  /**
   * Stores the layers for the group border nodes; groups take their space between the layers from the
   * edge routing, which keeps the insets of the groups free.
   */
  void insertGroupLayers(Layers layers, ItemFactory factory) {
    this.layers = layers;
  }

  /** Removes the empty layers that were inserted for group and edge group nodes. */
  void cleanUpLayers(Layers layers) {
    for (int i = layers.size() - 1; i >= 0; i--) {
      Layer layer = layers.getLayer(i);
      if ((layer.getType() == 2 || layer.getType() == 3) && layer.getList().isEmpty()) {
        layers.remove(i);
      }
    }
  }

  /** Assigns the dummy nodes of the layers to the groups that hold both ends of their edges. */
  void assignDummyNodesToGroups(Layers layers) {
    assignToGroups(layers);
  }

  /** Assigns the proxy nodes of the layers to the groups of their nodes. */
  void assignProxyNodesToGroups(Layers layers) {
    assignToGroups(layers);
  }

  /** Assigns the edge group nodes of the layers to the groups that hold all their neighbours. */
  void assignEdgeGroupNodesToGroups(Layers layers) {
    assignToGroups(layers);
  }

  /** Assigns the bend nodes of the split edges to the groups that hold both ends of their edges. */
  void assignBorderNodesToGroups(Layers layers) {
    assignToGroups(layers);
  }

  /** Assigns the label nodes of the layers to the groups of their edges. */
  void assignLabelNodesToGroups(Layers layers, ItemFactory factory) {
    assignToGroups(layers);
  }

  private void assignToGroups(Layers layers) {
    if (!isActive()) {
      return;
    }
    for (int i = 0; i < layers.size(); i++) {
      for (NodeCursor nc = layers.getLayer(i).getList().nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        NodeData nd = ldp.getNodeData(v);
        byte type = nd.getType();
        if (nd.getGroupNode() != null || type == 0 || type == 4 || type == 12 || type == 13) {
          continue;
        }
        Node group;
        if (type == 1) {
          Edge e = nd.getAssociatedEdge();
          group = getNearestCommonAncestor(groupOf(e.source()), groupOf(e.target()));
        } else if (type == 2 || type == 3 || type == 8 || type == 9 || type == 15) {
          group = groupOf(nd.getAssociatedNode());
        } else {
          group = null;
          EdgeCursor ec = v.edges();
          if (ec.ok()) {
            group = groupOf(ec.edge().opposite(v));
            for (ec.next(); ec.ok(); ec.next()) {
              group = getNearestCommonAncestor(group, groupOf(ec.edge().opposite(v)));
            }
          }
        }
        ((HierarchicLayouter.MutableNodeData) nd).setGroupNode(group);
      }
    }
  }

  private Node groupOf(Node v) {
    NodeData nd = ldp.getNodeData(v);
    return nd != null ? nd.getGroupNode() : getParentNode(v);
  }

  /** Creates a left and a right border node of every group in each layer that the group spans. */
  void createGroupBorderNodes(Layers layers, ItemFactory factory) {
    updateGroupLayers(layers);
    for (NodeCursor nc = groups.nodes(); nc.ok(); nc.next()) {
      GroupInfo info = getGroupInfo(nc.node());
      for (int i = info.minLayer; i <= info.maxLayer; i++) {
        Layer layer = layers.getLayer(i);
        layer.add(factory.createGroupBorderNode(nc.node(), layer, (byte) 12));
        layer.add(factory.createGroupBorderNode(nc.node(), layer, (byte) 13));
      }
    }
    orderByGroups(layers);
  }

  /** Connects the border nodes of each side of a group from layer to layer, so that sequencing sees the borders. */
  void createGroupBorderEdges(Layers layers, ItemFactory factory) {
    for (NodeCursor nc = groups.nodes(); nc.ok(); nc.next()) {
      Node[] previous = new Node[2];
      for (NodeCursor bc = getGroupInfo(nc.node()).borderNodes.nodes(); bc.ok(); bc.next()) {
        int side = ldp.getNodeData(bc.node()).getType() - 12;
        if (previous[side] != null) {
          borderEdges.add(factory.createGroupBorderEdge(previous[side], bc.node()));
        }
        previous[side] = bc.node();
      }
    }
  }

  /** Hides the group border edges: they are not routed and get no ports. */
  void prepareGroupPorts(Layers layers) {
    for (EdgeCursor ec = borderEdges.edges(); ec.ok(); ec.next()) {
      graph.hide(ec.edge());
    }
  }

  /** Stores the horizontal extent of the border nodes of each group and removes the border nodes. */
  void removeGroupBorderNodes(Layers layers) {
    for (NodeCursor nc = groups.nodes(); nc.ok(); nc.next()) {
      GroupInfo info = getGroupInfo(nc.node());
      for (NodeCursor bc = info.borderNodes.nodes(); bc.ok(); bc.next()) {
        Node b = bc.node();
        if (graph.contains(b)) {
          info.left = Math.min(info.left, graph.getCenterX(b));
          info.right = Math.max(info.right, graph.getCenterX(b));
          layers.getLayer(ldp.getNodeData(b).getLayer()).remove(b);
          graph.removeNode(b);
        }
      }
    }
  }

  /** Resets the paths of the edges at group nodes to straight lines between the node centers. */
  void restoreGroups() {
    for (NodeCursor nc = groups.nodes(); nc.ok(); nc.next()) {
      for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
        LayoutTool.resetPath(graph, ec.edge());
      }
    }
  }

  /** Places every group node around its content and its border nodes, with the group's insets. */
  void placeGroupNodes(Layers layers) {
    DataProvider insetsDp = graph.getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
    for (ListCell cell = groups.lastCell(); cell != null; cell = cell.pred()) {
      Node group = (Node) cell.getInfo();
      GroupInfo info = getGroupInfo(group);
      double minX = info.left, maxX = info.right, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
      for (NodeCursor nc = getChildren(group).nodes(); nc.ok(); nc.next()) {
        NodeLayout nl = graph.getNodeLayout(nc.node());
        minX = Math.min(minX, nl.getX());
        minY = Math.min(minY, nl.getY());
        maxX = Math.max(maxX, nl.getX() + nl.getWidth());
        maxY = Math.max(maxY, nl.getY() + nl.getHeight());
      }
      Object value = insetsDp != null ? insetsDp.get(group) : null;
      Insets insets = value instanceof Insets ? (Insets) value : DEFAULT_INSETS;
      graph.setLocation(group, minX - insets.left, minY - insets.top);
      graph.setSize(group, maxX - minX + insets.left + insets.right, maxY - minY + insets.top + insets.bottom);
    }
  }

  /** Returns the space that a group needs between its content and its border above and below. */
  double getVerticalInsets() {
    return isActive() ? DEFAULT_INSETS.top + DEFAULT_INSETS.bottom : 0;
  }

  /** Reorders every layer so that the nodes of each group are next to each other, between its border nodes. */
  void orderByGroups(Layers layers) {
    if (isActive()) {
      for (int i = 0; i < layers.size(); i++) {
        YList order = new YList();
        arrange(layers.getLayer(i).getList(), null, order);
        layers.getLayer(i).setNodeOrder(order);
      }
    }
  }

  /** Keeps the groups together after a sequencing. */
  void updateLayers(Layers layers) {
    orderByGroups(layers);
  }

  /** Keeps the groups together after the sequencing of the {@link DefaultLayerSequencer}. */
  void orderSequencedLayers(Layers layers) {
    orderByGroups(layers);
  }

  /** Keeps the groups together after the same layer proxies were inserted. */
  void orderSameLayerProxies(Layers layers) {
    assignToGroups(layers);
    orderByGroups(layers);
  }

  /** Keeps the groups together after the label nodes were inserted. */
  void orderLabelNodes(Layers layers) {
    orderByGroups(layers);
  }

  /**
   * Takes the layers of the {@link DefaultLayerSequencer}, with the position of every node by index,
   * and brings the nodes of each group together.
   */
  void arrangeLayers(YList[] layers, int[] positions, boolean initial) {
    sequenceLayers = layers;
    sequencePositions = positions;
    for (int i = 0; i < layers.length; i++) {
      arrangeLayer(i);
    }
  }

  /** Brings the nodes of each group together in the given layer of the {@link DefaultLayerSequencer}. */
  void arrangeLayer(int rank) {
    if (isActive() && sequenceLayers != null) {
      YList order = new YList();
      arrange(sequenceLayers[rank], null, order);
      setOrder(sequenceLayers[rank], order, sequencePositions);
    }
  }

  /**
   * Sorts the layer by the values, by node index, keeping the nodes of each group next to each other;
   * a group takes the place of its first node.
   */
  void sortLayer(YList layer, int rank, final float[] values, int[] positions) {
    YList sorted = new YList(layer);
    sorted.sort(new Comparator() {
      public int compare(Object o1, Object o2) {
        return Float.compare(values[((Node) o1).index()], values[((Node) o2).index()]);
      }
    });
    YList order = new YList();
    arrange(sorted, null, order);
    setOrder(layer, order, positions);
  }

  private static void setOrder(YList layer, YList order, int[] positions) {
    layer.clear();
    int i = 0;
    for (ListCell cell = order.firstCell(); cell != null; cell = cell.succ()) {
      layer.add(cell.getInfo());
      positions[((Node) cell.getInfo()).index()] = i++;
    }
  }

  // appends the nodes to the result, the content of each group of the given group in one block
  private void arrange(YList nodes, Node group, YList result) {
    Map blocks = new LinkedHashMap();
    YList right = new YList();
    for (ListCell cell = nodes.firstCell(); cell != null; cell = cell.succ()) {
      Node v = (Node) cell.getInfo();
      NodeData nd = ldp.getNodeData(v);
      Node g = nd != null ? nd.getGroupNode() : null;
      if (g == group && nd.getType() == 12) {
        result.add(v);
      } else if (g == group && nd.getType() == 13) {
        right.add(v);
      } else {
        Object key = v;
        for (Node a = g; a != group && a != null; a = getParentNode(a)) {
          key = a;
        }
        YList block = (YList) blocks.get(key);
        if (block == null) {
          blocks.put(key, block = new YList());
        }
        block.add(v);
      }
    }
    for (Iterator it = blocks.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      if (entry.getKey() instanceof Node && groups.contains(entry.getKey())
          && ((YList) entry.getValue()).first() != entry.getKey()) {
        arrange((YList) entry.getValue(), (Node) entry.getKey(), result);
      } else {
        result.addAll((YList) entry.getValue());
      }
    }
    result.addAll(right);
  }

  /** Marks the border nodes of the groups whose content is marked as removed. */
  void markRemovedGroupNodes(Layers layers, NodeMap remove) {
    for (NodeCursor nc = groups.nodes(); nc.ok(); nc.next()) {
      boolean all = true;
      for (NodeCursor dc = getDecendants(nc.node()).nodes(); dc.ok() && all; dc.next()) {
        all = groups.contains(dc.node()) || remove.getBool(dc.node());
      }
      if (all) {
        for (NodeCursor bc = getGroupInfo(nc.node()).borderNodes.nodes(); bc.ok(); bc.next()) {
          remove.setBool(bc.node(), true);
        }
      }
    }
  }

  /** Stores the nodes that are inserted incrementally. */
  void setIncrementalNodes(NodeMap incrementalNodes) {
    this.incrementalNodes = incrementalNodes;
  }

  /** Assigns the incrementally inserted nodes and their dummy nodes to groups before they are sequenced. */
  void prepareIncrementalSequencing() {
    if (incrementalNodes != null && layers != null) {
      assignToGroups(layers);
    }
  }

  /** Frees the data of this instance. */
  void dispose() {
    infos.clear();
    sequenceLayers = null;
    sequencePositions = null;
  }
}
