package y.view;

import java.util.Iterator;

/**
 * Iterates over the elements of a {@link Graph2D} in painting order.
 * The types are a bit-wise combination of the constants below.
 */
public interface Graph2DTraversal
{
  /** Type constant for nodes. */
  public static final int NODES = 1;
  /** Type constant for edges. */
  public static final int EDGES = 2;
  /** Type constant for the source and target ports of edges. */
  public static final int PORTS = 4;
  /** Type constant for bends. */
  public static final int BENDS = 8;
  /** Type constant for node labels. */
  public static final int NODE_LABELS = 0x10;
  /** Type constant for edge labels. */
  public static final int EDGE_LABELS = 0x20;

  /**
   * Returns an iterator over the elements of the given types, from the first
   * painted to the last painted.
   */
  public Iterator firstToLast(Graph2D graph, int types);

  /**
   * Returns an iterator over the elements of the given types, from the last
   * painted (topmost) to the first painted.
   */
  public Iterator lastToFirst(Graph2D graph, int types);
}
