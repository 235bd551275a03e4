package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.base.Node;
import y.base.NodeList;
import y.base.YList;

/**
 * One layer of a layered drawing: an ordered list of nodes.
 */
public interface Layer {
  /**
   * Removes this layer from its {@link Layers}.
   */
  void remove();

  /**
   * Appends the node to this layer and updates its layer and position in the node data.
   */
  void add(Node node);

  /**
   * Returns the index of this layer in its {@link Layers}.
   */
  int getIndex();

  /**
   * Returns the nodes of this layer in their order.
   */
  NodeList getList();

  /**
   * Returns the type of this layer: 0 for a normal layer, 1 for a layer of label nodes,
   * 2 and 3 for layers of group or edge group nodes above and below a normal layer.
   */
  byte getType();

  /**
   * Reorders the nodes of this layer as given by the list, which must hold the same nodes.
   */
  void setNodeOrder(YList list);

  /**
   * Removes the node from this layer.
   */
  void remove(Node node);

  /**
   * Returns the edges that connect two nodes of this layer.
   */
  YList getSameLayerEdges();

  /**
   * Registers an edge that connects two nodes of this layer.
   */
  void addSameLayerEdge(Edge edge);
}
