package y.layout.hierarchic.incremental;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Provides port slots that the {@link DefaultPortAllocator} reserves on the sides of nodes.
 */
interface db {
  /**
   * Returns whether the node has reserved port slots.
   */
  boolean b(Node node);

  /**
   * Returns the reserved port slots of the node.
   */
  u b(LayoutGraph graph, Node node);
}
