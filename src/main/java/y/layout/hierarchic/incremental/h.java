package y.layout.hierarchic.incremental;

import java.util.Comparator;

import y.layout.LayoutGraph;

/**
 * The edge and node comparators of a sequenced layering; {@link IncrementalSequenceComparators} is the implementation.
 * For <code>b</code>, <code>c</code> and <code>d</code> the argument <code>true</code> gives a comparator for
 * the out-edges and <code>false</code> one for the in-edges of a node.
 */
abstract class h {
  /**
   * Computes the comparators from the graph, see {@link IncrementalSequenceComparators#createFromGraph}.
   */
  static h b(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, int[] nodeLayers, int[] nodePositions,
             byte[] sourceSides, int[] sourceEdgePositions, byte[] targetSides, int[] targetEdgePositions,
             byte portMode, byte edgeOrderMode) {
    return IncrementalSequenceComparators.createFromGraph(graph, layers, ldp, nodeLayers, nodePositions,
        sourceSides, sourceEdgePositions, targetSides, targetEdgePositions, portMode, edgeOrderMode);
  }

  /**
   * Creates the comparators from the given arrays, see {@link IncrementalSequenceComparators#create}.
   */
  static h b(int[] nodeLayers, int[] nodePositions, byte[] sourceSides, int[] sourceEdgePositions,
             byte[] targetSides, int[] targetEdgePositions, byte portMode, byte edgeOrderMode) {
    return IncrementalSequenceComparators.create(nodeLayers, nodePositions, sourceSides, sourceEdgePositions,
        targetSides, targetEdgePositions, portMode, edgeOrderMode);
  }

  abstract Comparator getEdgeComparator(boolean west);

  abstract Comparator getOrderComparator(boolean west);

  abstract Comparator getSequenceComparator(boolean west);

  /** Orders edges by port side first, then by their other ends. */
  Comparator b(boolean out) {
    return getOrderComparator(out);
  }

  /** Orders the edges at one node by their port sides. */
  Comparator c(boolean out) {
    return getEdgeComparator(out);
  }

  /** Orders edges by their other ends first, then by port side. */
  Comparator d(boolean out) {
    return getSequenceComparator(out);
  }

  /**
   * Orders nodes by an int value per node index.
   */
  static final class _k extends Delegate {
    _k(int[] values) {
      super(new IncrementalSequenceComparators.NodeIndexComparator(values));
    }
  }

  /**
   * Orders edges by a side value per edge index; unset values (-2) come first.
   */
  static final class _s extends Delegate {
    _s(byte[] sides) {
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
