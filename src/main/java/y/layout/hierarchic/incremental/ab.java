package y.layout.hierarchic.incremental;

import y.layout.NodeLayout;

/**
 * The port slots of a node that the {@link DefaultPortAllocator} fills with the edges of the node.
 */
final class ab extends u {
  ab(NodeLayout layout) {
    super(layout);
  }
}
