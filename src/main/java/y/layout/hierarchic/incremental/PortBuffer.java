package y.layout.hierarchic.incremental;

/**
 * Buffer of the ports of edges that the {@link DefaultPortAllocator} assigns anew.
 */
interface PortBuffer {
  /**
   * Clears the buffered ports before the ports are assigned.
   */
  void resetPorts();
}
