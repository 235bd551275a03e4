package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.base.ListCell;
import y.base.Node;
import y.geom.BorderLine;
import y.layout.NodeLayout;

/**
 * The layout data of a node of a layered drawing.
 * <p>
 * Node types ({@link #getType()}): 0 normal node, 1 bend node of a long edge, 2 proxy of an edge end,
 * 3 side proxy, 4 label node, 5 group node, 6 and 7 upper and lower edge group node,
 * 8 and 9 source and target proxy of a same layer edge, 10 same layer switch proxy, 11 distance node,
 * 12 and 13 left and right group border node, 14 group layer dummy, 15 group connector proxy.
 * </p>
 */
public interface NodeData {
  /**
   * Returns the incremental hint of the node, {@link HierarchicLayouter.IncrementalHint#NONE} if there is none.
   */
  HierarchicLayouter.IncrementalHint getIncrementalHint();

  /**
   * Returns the swim lane of the node or <code>null</code>.
   */
  SwimLaneDescriptor getSwimLaneDescriptor();

  /**
   * Returns the layout descriptor of the node or <code>null</code>.
   */
  NodeLayoutDescriptor getNodeLayoutDescriptor();

  /**
   * Returns the edge this dummy node belongs to.
   */
  Edge getAssociatedEdge();

  /**
   * Returns the node this dummy node belongs to.
   */
  Node getAssociatedNode();

  /**
   * Returns the index of the layer of the node.
   */
  int getLayer();

  /**
   * Returns the parent group node or <code>null</code>.
   */
  Node getParentGroupNode();

  /**
   * Returns the position of the node within its layer.
   */
  int getPosition();

  /**
   * Returns the layers of the content of a group node or <code>null</code>.
   */
  Layers getGroupLayers();

  /**
   * Returns the edge group id of an edge group node or <code>null</code>.
   */
  Object getGroupId();

  /**
   * Returns the group node the node belongs to or <code>null</code>.
   */
  Node getGroupNode();

  /**
   * Returns the first cell of the list of same layer edges at this node or <code>null</code>.
   */
  ListCell getFirstSameLayerEdgeCell();

  /**
   * Returns the number of same layer edges at this node.
   */
  int sameLayerEdgeCount();

  /**
   * Returns the border line of the given side (0 top, 1 right, 2 bottom, 3 left), relative to the node,
   * or <code>null</code> if none was created.
   */
  BorderLine getNormalizedBorderLine(int side);

  /**
   * Creates the border line of the given side from the node's layout, if there is none yet, and returns it.
   */
  BorderLine createBorderLine(int side, NodeLayout layout);

  /**
   * Returns the type of the node, see the class description.
   */
  byte getType();
}
