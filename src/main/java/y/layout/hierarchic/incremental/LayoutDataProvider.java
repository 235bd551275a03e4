package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.base.Node;

/**
 * Gives access to the {@link NodeData} and {@link EdgeData} of the elements of a layered drawing.
 */
public interface LayoutDataProvider {
  /**
   * Returns the data of the given edge.
   */
  EdgeData getEdgeData(Edge edge);

  /**
   * Returns the data of the given node.
   */
  NodeData getNodeData(Node node);
}
