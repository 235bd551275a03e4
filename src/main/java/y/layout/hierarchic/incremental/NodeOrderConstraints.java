package y.layout.hierarchic.incremental;

import java.util.Comparator;

import y.base.Graph;
import y.base.Node;
import y.base.YList;

/**
 * The view of node order constraints that the {@link DefaultLayerSequencer} respects while it reorders layers.
 */
interface NodeOrderConstraints {
  /**
   * Returns whether the constraints forbid to swap the two neighbouring nodes.
   */
  boolean isSwapForbidden(Graph graph, Node left, Node right);

  /**
   * Prepares the constraints for the current nodes of the graph.
   */
  void prepare(Graph graph, LayoutDataProvider ldp, boolean includeDummies);

  /**
   * Releases what {@link #prepare(Graph, LayoutDataProvider, boolean)} prepared.
   */
  void release(Graph graph, LayoutDataProvider ldp, boolean includeDummies);

  /**
   * Writes for every node the least value and the range of values its position may take, by node index.
   */
  void computePositionRanges(Graph graph, int[] minimum, int[] span);

  /**
   * Returns a comparator that orders nodes by the constraints and then by the given positions.
   */
  Comparator createNodeComparator(Graph graph, YList[] layers, int[] positions);
}
