package y.layout.hierarchic.incremental;

import y.base.Edge;

/**
 * Creates the hints that {@link HierarchicLayouter#INCREMENTAL_HINTS_DPKEY} provides for nodes and edges.
 */
public interface IncrementalHintsFactory {
  /** A hint that lets the node be layered and sequenced anew. */
  Object createLayerIncrementallyHint(Object node);

  /** A hint that keeps the layer of the node and sequences it anew. */
  Object createSequenceIncrementallyHint(Object node);

  /** A hint that lets the edge be inserted into the layering anew. */
  Object createLayerEdgeHint(Edge edge);

  /** A hint that lets the edge be sequenced anew. */
  Object createSequenceEdgeHint(Edge edge);

  /** A hint that keeps the coordinates of the item. */
  Object createUseExactCoordinatesHint(Object item);

  /** A hint that keeps the layer coordinate of the item. */
  Object createUseExactLayerCoordinatesHint(Object item);

  /** A hint that keeps the sequence coordinate of the item. */
  Object createUseExactSequenceCoordinatesHint(Object item);
}
