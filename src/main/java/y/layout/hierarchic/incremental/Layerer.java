package y.layout.hierarchic.incremental;

import y.layout.LayoutGraph;

/**
 * Assigns the nodes of a graph to layers.
 */
public interface Layerer {
  /**
   * Adds the layers to <code>layers</code> and puts every node of the graph into one of them.
   */
  void assignLayers(LayoutGraph graph, Layers layers, LayoutDataProvider ldp);
}
