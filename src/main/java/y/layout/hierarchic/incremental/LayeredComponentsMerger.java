package y.layout.hierarchic.incremental;

import y.layout.LayoutGraph;

/**
 * Merges the layering of one part of a graph into the layering of another part.
 */
public interface LayeredComponentsMerger {
  /**
   * Moves all nodes of <code>srcLayers</code> into <code>targetLayers</code>, adding layers as needed.
   */
  void merge(LayoutGraph graph, LayoutDataProvider ldp, Layers srcLayers, Layers targetLayers);
}
