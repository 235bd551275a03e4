package y.layout.hierarchic.incremental;

import java.util.Comparator;

import y.layout.LayoutGraph;

/**
 * The edge and node comparators of a sequenced layering; {@link IncrementalSequenceComparators} is the implementation.
 * For <code>getSideFirstComparator</code>, <code>getPortSideComparator</code> and <code>getSideLastComparator</code> the argument <code>true</code> gives a comparator for
 * the out-edges and <code>false</code> one for the in-edges of a node.
 */
abstract class AbstractComparatorProvider {
  /**
   * Computes the comparators from the graph, see {@link IncrementalSequenceComparators#createFromGraph}.
   */
  static AbstractComparatorProvider createFromGraph(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, int[] nodeLayers, int[] nodePositions,
             byte[] sourceSides, int[] sourceEdgePositions, byte[] targetSides, int[] targetEdgePositions,
             byte portMode, byte edgeOrderMode) {
    return IncrementalSequenceComparators.createFromGraph(graph, layers, ldp, nodeLayers, nodePositions,
        sourceSides, sourceEdgePositions, targetSides, targetEdgePositions, portMode, edgeOrderMode);
  }

  /**
   * Creates the comparators from the given arrays, see {@link IncrementalSequenceComparators#create}.
   */
  static AbstractComparatorProvider create(int[] nodeLayers, int[] nodePositions, byte[] sourceSides, int[] sourceEdgePositions,
             byte[] targetSides, int[] targetEdgePositions, byte portMode, byte edgeOrderMode) {
    return IncrementalSequenceComparators.create(nodeLayers, nodePositions, sourceSides, sourceEdgePositions,
        targetSides, targetEdgePositions, portMode, edgeOrderMode);
  }

  abstract Comparator getEdgeComparator(boolean west);

  abstract Comparator getOrderComparator(boolean west);

  abstract Comparator getSequenceComparator(boolean west);

  /** Orders edges by port side first, then by their other ends. */
  Comparator getSideFirstComparator(boolean out) {
    return getOrderComparator(out);
  }

  /** Orders the edges at one node by their port sides. */
  Comparator getPortSideComparator(boolean out) {
    return getEdgeComparator(out);
  }

  /** Orders edges by their other ends first, then by port side. */
  Comparator getSideLastComparator(boolean out) {
    return getSequenceComparator(out);
  }

  /**
   * Orders nodes by an int value per node index.
   */
  static final class NodeRankComparator extends Delegate {
    NodeRankComparator(int[] values) {
      super(new IncrementalSequenceComparators.NodeIndexComparator(values));
    }
  }

  /**
   * Orders edges by a side value per edge index; unset values (-2) come first.
   */
  static final class EdgeSideComparator extends Delegate {
    EdgeSideComparator(byte[] sides) {
      super(new IncrementalSequenceComparators.NullFirstByteComparator(sides));
    }
  }

  private static class Delegate implements Comparator {
    private final Comparator comparator;

    Delegate(Comparator comparator) {
      this.comparator = comparator;
    }

    public int compare(Object o1, Object o2) {
      return comparator.compare(o1, o2);
    }
  }
}
