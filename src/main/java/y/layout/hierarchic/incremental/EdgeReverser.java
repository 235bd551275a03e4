package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.layout.LayoutGraph;

/**
 * Reverses the edges that point upwards in a layering and restores them afterwards.
 */
public interface EdgeReverser {
  /**
   * Reverses all edges whose source lies in a lower layer than their target.
   */
  void normalizeEdges(LayoutGraph graph, LayoutDataProvider provider);

  /**
   * Reverses the edge and its path and toggles its reversed flag.
   */
  void reverse(LayoutGraph graph, LayoutDataProvider provider, Edge edge);

  /**
   * Turns all reversed edges back.
   */
  void restoreEdgeDirections(LayoutGraph graph, LayoutDataProvider provider);
}
