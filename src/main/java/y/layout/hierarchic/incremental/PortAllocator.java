package y.layout.hierarchic.incremental;

import y.layout.LayoutGraph;

/**
 * Assigns the ports of all edges of a sequenced layering.
 */
public interface PortAllocator {
  /**
   * Sets the relative source and target points of the edges.
   */
  void assignPorts(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory itemFactory);
}
