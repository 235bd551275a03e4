package y.layout.hierarchic.incremental;

import y.layout.NodeLayout;
import y.layout.hierarchic.EdgeRouter;

/**
 * The port slots on the four sides of a node (0 top, 1 right, 2 bottom, 3 left), three groups per side,
 * as in {@link EdgeRouter.NodePorts}, with positions relative to the node center.
 * Along each side the groups run clockwise: the first group from the corner where the side begins,
 * the center group after it and the second group from the corner where the side ends.
 */
class PortSlots extends EdgeRouter.NodePorts {
  private final PortSlotGroup[] groups = new PortSlotGroup[12];

  PortSlots(NodeLayout layout) {
    super(-0.5 * layout.getWidth(), -0.5 * layout.getHeight(), layout.getWidth(), layout.getHeight());
    for (int i = 0; i < groups.length; i++) {
      groups[i] = new PortSlotGroup(ports[i]);
    }
  }

  /**
   * Returns the first group of the side.
   */
  PortSlotGroup getFirstGroup(int side) {
    return groups[((4 + side) & 3) * 3];
  }

  /**
   * Returns the center group of the side.
   */
  PortSlotGroup getCenterGroup(int side) {
    return groups[((4 + side) & 3) * 3 + 1];
  }

  /**
   * Returns the second group of the side.
   */
  PortSlotGroup getSecondGroup(int side) {
    return groups[((4 + side) & 3) * 3 + 2];
  }

  /**
   * Returns the length of the side.
   */
  double getSideLength(int side) {
    return length(side);
  }
}
