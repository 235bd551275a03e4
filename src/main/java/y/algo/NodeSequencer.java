package y.algo;

import y.base.Graph;
import y.base.NodeCursor;

/**
 * Gives the nodes of a graph in some order.
 */
public interface NodeSequencer {
  /** The nodes of graph in the order of this sequencer. */
  NodeCursor nodes(Graph graph);
}
