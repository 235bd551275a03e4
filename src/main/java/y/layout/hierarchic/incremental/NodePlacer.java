package y.layout.hierarchic.incremental;

import y.layout.LayoutGraph;

/**
 * Assigns the coordinates of the nodes of a sequenced layering.
 */
public interface NodePlacer {
  /**
   * Assigns the y-coordinates of the nodes, layer by layer.
   */
  void assignLayerCoordinates(LayoutGraph graph, LayoutDataProvider ldp, Layers layers);

  /**
   * Assigns the x-coordinates of the nodes, keeping the order within each layer and the minimum distances.
   */
  void assignSequenceCoordinates(LayoutGraph graph, LayoutDataProvider ldp, Layers layers, DrawingDistanceCalculator drawingDistanceCalculator);
}
