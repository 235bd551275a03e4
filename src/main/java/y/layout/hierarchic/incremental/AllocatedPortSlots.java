package y.layout.hierarchic.incremental;

import y.layout.NodeLayout;

/**
 * The port slots of a node that the {@link DefaultPortAllocator} fills with the edges of the node.
 */
final class AllocatedPortSlots extends PortSlots {
  AllocatedPortSlots(NodeLayout layout) {
    super(layout);
  }
}
