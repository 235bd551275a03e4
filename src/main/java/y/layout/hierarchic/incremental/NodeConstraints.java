package y.layout.hierarchic.incremental;

import y.layout.LayoutGraph;

/**
 * Constraints on the order of the nodes within their layers.
 */
public interface NodeConstraints {
  /**
   * Reorders the layers so that the constraints hold.
   */
  void enforceConstraints(LayoutGraph graph, Layers layers, LayoutDataProvider ldp);

  /**
   * Frees the resources of the constraints.
   */
  void dispose();
}
