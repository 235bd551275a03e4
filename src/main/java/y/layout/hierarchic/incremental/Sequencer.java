package y.layout.hierarchic.incremental;

import y.layout.LayoutGraph;

/**
 * Orders the nodes within each layer.
 */
public interface Sequencer {
  /**
   * Sets the order of the nodes of every layer.
   */
  void sequenceNodeLayers(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory itemFactory);
}
