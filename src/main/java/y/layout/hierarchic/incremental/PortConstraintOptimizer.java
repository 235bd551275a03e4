package y.layout.hierarchic.incremental;

import y.layout.LayoutGraph;

/**
 * Chooses temporary port constraints for edges, after layering and after sequencing.
 */
public interface PortConstraintOptimizer {
  /**
   * Called after the layering; may set temporary port constraints with the item factory.
   */
  void optimizeAfterLayering(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory itemFactory);

  /**
   * Called after the sequencing; may set temporary port constraints with the item factory.
   */
  void optimizeAfterSequencing(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory itemFactory);
}
