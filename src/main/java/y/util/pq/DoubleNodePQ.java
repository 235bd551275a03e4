package y.util.pq;

import y.base.Node;

/**
 * A priority queue of nodes with double priorities; the node of least priority comes first.
 */
public interface DoubleNodePQ {
  /** Adds v, which must not be in the queue, with the given priority. */
  void add(Node v, double priority);

  /** Lowers the priority of v, which is in the queue, to the given value. */
  void decreasePriority(Node v, double priority);

  /** Removes and returns a node of least priority. */
  Node removeMin();

  /** Whether v is in the queue. */
  boolean contains(Node v);

  boolean isEmpty();
}
