package y.util.pq;

import y.base.Graph;
import y.base.Node;

/**
 * A binary heap of the nodes of a graph with int priorities. The nodes of the
 * graph must keep their indices while the queue is used.
 */
public class BHeapIntNodePQ implements IntNodePQ {
  private final BHeapDoubleNodePQ heap;

  /** Creates an empty queue for the nodes of g. */
  public BHeapIntNodePQ(Graph g) {
    heap = new BHeapDoubleNodePQ(g);
  }

  public void add(Node v, int priority) {
    heap.add(v, priority);
  }

  public void decreasePriority(Node v, int priority) {
    heap.changePriority(v, priority);
  }

  /** Raises the priority of v, which is in the queue, to the given value. */
  public void increasePriority(Node v, int priority) {
    heap.changePriority(v, priority);
  }

  /** Gives v, which is in the queue, a new priority, higher or lower. */
  public void changePriority(Node v, int priority) {
    heap.changePriority(v, priority);
  }

  public Node removeMin() {
    return heap.removeMin();
  }

  /** The least priority in the queue. */
  public int getMinPriority() {
    return (int) heap.getMinPriority();
  }

  /** The priority of v. */
  public int getPriority(Node v) {
    return (int) heap.getPriority(v);
  }

  public boolean contains(Node v) {
    return heap.contains(v);
  }

  public boolean isEmpty() {
    return heap.isEmpty();
  }

  public void clear() {
    heap.clear();
  }
}
