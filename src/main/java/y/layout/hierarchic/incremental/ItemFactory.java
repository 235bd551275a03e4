package y.layout.hierarchic.incremental;

import java.awt.geom.Rectangle2D;

import y.base.Edge;
import y.base.EdgeList;
import y.base.Node;
import y.layout.PortConstraint;

/**
 * Creates and removes the dummy nodes, dummy edges and layers of a layered drawing together with their data.
 */
public interface ItemFactory {
  /** Creates a dummy node for the given item. */
  Node createDummyNode(Object item);

  /** Creates a label node for the edge in the given layer. */
  Node createLabelNode(Layer layer, Edge edge);

  /** Turns the node into a label node. */
  void convertToLabelNode(Node node);

  /** Turns a label node back into the node it was. */
  void unconvertToLabelNode(Node node);

  /** Creates a side proxy for the end of a same layer edge at the given node. */
  Node createSameLayerSideProxy(Layer layer, Node node, Edge edge);

  /** Removes a side proxy and adds its position as a bend to its edge. */
  void destroySameLayerSideProxy(Node node);

  /** Moves the given end of the edge to a new proxy node in the layer of that end. */
  Node createProxyNode(Edge edge, boolean source);

  /** Removes a proxy node and connects its edge to the original node again. */
  Edge destroyProxyNode(Node node);

  /** Inserts a hidden edge into the layering, splitting or reversing it as needed; returns its parts between layers. */
  EdgeList insertEdge(Edge edge);

  /** Creates a bend node of the edge in the given layer. */
  Node createBendNode(Layer layer, Edge edge);

  /** Inserts a group node layer above or below the given index, splitting the edges that cross it. */
  Layer insertGroupNodeLayer(boolean above, int index);

  /** Inserts a label node layer above or below the given index, splitting the edges that cross it. */
  Layer insertLabelNodeLayer(boolean above, int index);

  /** Removes a label node layer and joins the edges split by it. */
  void destroyLabelNodeLayer(Layer layer, boolean above);

  /** Creates the data of a self loop. */
  EdgeData createSelfLoopEdgeData(Edge edge);

  /** Creates the data of a same layer edge. */
  EdgeData createSameLayerEdgeData(Edge edge);

  /** Creates the data of a bend node of the edge. */
  NodeData createBendNodeData(Node node, Edge edge);

  /** Creates the data of a normal edge from the port constraints, candidates, groups and descriptors of the graph. */
  EdgeData createNormalEdgeData(Edge edge);

  /** Creates the data of a normal node. */
  NodeData createNormalNodeData(Node node);

  /** Creates the data of a distance node. */
  NodeData createDistanceNodeData(Node node, double x, double y, Edge[] edges);

  /** Creates the data of a proxy of an edge end at the original node. */
  NodeData createProxyNodeData(Node node, Node original, Edge edge);

  /** Creates the data of a side proxy of an edge end at the original node. */
  NodeData createSideProxyNodeData(Node node, Node original, Edge edge);

  /** Creates the data of a same layer proxy. */
  NodeData createSameLayerProxyData(boolean atSource, Node node, Edge edge, Node original, Edge proxyEdge);

  /** Creates the data of a group node. */
  NodeData createGroupNodeData(Node node);

  /** Creates a border node (type 12 left or 13 right) of the group in the given layer. */
  Node createGroupBorderNode(Node groupNode, Layer layer, byte type);

  /** Creates a dummy node of a group layer. */
  Node createGroupLayerDummyNode();

  /** Creates an edge group node in the given layer. */
  Node createEdgeGroupNode(Layer layer, Object groupId);

  /** Creates the data of an edge group node. */
  NodeData createEdgeGroupNodeData(Node node, Object groupId, boolean top);

  /** Creates the data of a same layer switch proxy. */
  NodeData createSameLayerSwitchProxyData(Node node, Edge edge);

  /** Creates the data of a label node that wraps the current data of the node. */
  NodeData createLabelNodeData(Node node);

  /** Creates an edge between two group border nodes. */
  Edge createGroupBorderEdge(Node source, Node target);

  /** Creates a proxy for an edge that connects to a group node. */
  Node createConnectorProxyForGroup(Node groupNode, Object groupId, Layer layer, Edge edge);

  /** Creates a dummy edge that is a part of the given edge, possibly at its source or target. */
  Edge createDummyEdge(Node source, Node target, Edge edge, boolean atSource, boolean atTarget);

  /** Creates a dummy edge that is a reversed part of the given edge. */
  Edge createReverseDummyEdge(Node source, Node target, Edge edge, boolean atSource, boolean atTarget);

  /** Creates a connector edge between two edge group nodes. */
  Edge createGroupNodeConnectorEdge(Node source, Node target, Edge edge);

  /** Registers a same layer edge at its end nodes and its layer. */
  void registerSameLayerEdge(Edge edge);

  /** Moves the end of a same layer edge at the node to a new proxy in the given layer; returns the edge to the proxy. */
  Edge createSameLayerProxy(Layer layer, Edge edge, Node node);

  /** Removes a same layer proxy and returns the restored edge. */
  Edge destroySameLayerProxy(Edge edge);

  /** Replaces a same layer edge by two edges to a new switch proxy in the given layer. */
  Node createSameLayerSwitchProxy(Layer layer, Edge edge);

  /** Removes a same layer switch proxy and restores its edge. */
  Edge destroySameLayerSwitchProxy(Node node);

  /** Sets a port constraint for one end of the edge that holds during this layout; returns the new edge data. */
  EdgeData setTemporaryPortConstraint(Edge edge, boolean source, PortConstraint constraint);

  /** Creates a distance node of the given bounds in the layer. */
  Node createDistanceNode(Layer layer, Rectangle2D.Double bounds, Edge[] edges);

  /** Removes a distance node and moves the bends of its edges by its offset. */
  void destroyDistanceNode(Node node);

  /** Marks a same layer edge to be connected directly, without going above or below the layer. */
  void setDirectlyConnectSameLayerEdge(Edge edge);
}
