package y.layout.organic.stage;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * A read-only view of the graph that is laid out and of the layout information of its nodes.
 */
public interface GraphView
{
  /**
   * Returns the graph that is laid out.
   */
  LayoutGraph getGraph();

  /**
   * Returns the layout information of the given node, or <code>null</code> if the node has none.
   */
  NodeInfo getNodeInfo(Node node);
}
