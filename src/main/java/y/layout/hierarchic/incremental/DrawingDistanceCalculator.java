package y.layout.hierarchic.incremental;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Gives the minimum horizontal distances between neighbouring nodes of a layer.
 */
public interface DrawingDistanceCalculator {
  /**
   * Called before the first distance query.
   */
  void initialize(LayoutGraph graph, Layers layers, LayoutDataProvider ldp);

  /**
   * Returns the minimum distance between the right border of <code>left</code> and the left border
   * of <code>right</code>; one of them is <code>null</code> for the distance to the end of the layer.
   */
  double getMinDistance(LayoutGraph graph, Layer layer, LayoutDataProvider ldp, Node left, Node right);

  /**
   * Called after the last distance query.
   */
  void dispose(LayoutGraph graph, Layers layers, LayoutDataProvider ldp);
}
