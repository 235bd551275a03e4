package y.util.pq;

import y.base.Node;

/**
 * A priority queue of nodes with int priorities; the node of least priority comes first.
 */
public interface IntNodePQ {
  /** Adds v, which must not be in the queue, with the given priority. */
  void add(Node v, int priority);

  /** Lowers the priority of v, which is in the queue, to the given value. */
  void decreasePriority(Node v, int priority);

  /** Removes and returns a node of least priority. */
  Node removeMin();

  boolean isEmpty();

  /** Removes all nodes. */
  void clear();
}
