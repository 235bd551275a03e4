package y.layout.hierarchic.incremental;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Provides port slots that the {@link DefaultPortAllocator} reserves on the sides of nodes.
 */
interface PortSlotProvider {
  /**
   * Returns whether the node has reserved port slots.
   */
  boolean hasPortSlots(Node node);

  /**
   * Returns the reserved port slots of the node.
   */
  PortSlots getPortSlots(LayoutGraph graph, Node node);
}
