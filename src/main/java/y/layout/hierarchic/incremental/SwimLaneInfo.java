package y.layout.hierarchic.incremental;

/**
 * Gives the swim lanes of a layout by their computed index.
 */
interface SwimLaneInfo {
  /**
   * Returns the descriptor of the lane with the given computed index, or <code>null</code>.
   */
  SwimLaneDescriptor getDescriptor(int lane);
}
