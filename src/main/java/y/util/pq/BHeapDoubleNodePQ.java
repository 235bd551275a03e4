package y.util.pq;

import y.base.Graph;
import y.base.Node;

/**
 * A binary heap of the nodes of a graph with double priorities. The nodes of the
 * graph must keep their indices while the queue is used.
 */
public class BHeapDoubleNodePQ implements DoubleNodePQ {
  private Node[] heap;
  private double[] priority;
  /** Position of each node in the heap by node index, -1 if not in the queue. */
  private int[] position;
  private int size;

  /** Creates an empty queue for the nodes of g. */
  public BHeapDoubleNodePQ(Graph g) {
    heap = new Node[g.N()];
    priority = new double[g.N()];
    position = new int[g.N()];
    java.util.Arrays.fill(position, -1);
  }

  public void add(Node v, double p) {
    priority[v.index()] = p;
    heap[size] = v;
    position[v.index()] = size;
    up(size++);
  }

  public void decreasePriority(Node v, double p) {
    changePriority(v, p);
  }

  /** Gives v, which is in the queue, a new priority, higher or lower. */
  public void changePriority(Node v, double p) {
    int i = position[v.index()];
    if (i < 0) {
      return;
    }
    priority[v.index()] = p;
    up(i);
    down(position[v.index()]);
  }

  public Node removeMin() {
    Node min = heap[0];
    heap[0] = heap[--size];
    position[heap[0].index()] = 0;
    heap[size] = null;
    position[min.index()] = -1;
    if (size > 0) {
      down(0);
    }
    return min;
  }

  /** The least priority in the queue. */
  public double getMinPriority() {
    return priority[heap[0].index()];
  }

  /** The priority of v. */
  public double getPriority(Node v) {
    return priority[v.index()];
  }

  public boolean contains(Node v) {
    return position[v.index()] >= 0;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public void clear() {
    while (size > 0) {
      position[heap[--size].index()] = -1;
      heap[size] = null;
    }
  }

  private double prio(int i) {
    return priority[heap[i].index()];
  }

  private void up(int i) {
    while (i > 0 && prio((i - 1) / 2) > prio(i)) {
      swap(i, (i - 1) / 2);
      i = (i - 1) / 2;
    }
  }

  private void down(int i) {
    while (2 * i + 1 < size) {
      int c = 2 * i + 1;
      if (c + 1 < size && prio(c + 1) < prio(c)) {
        c++;
      }
      if (prio(i) <= prio(c)) {
        return;
      }
      swap(i, c);
      i = c;
    }
  }

  private void swap(int i, int j) {
    Node v = heap[i];
    heap[i] = heap[j];
    heap[j] = v;
    position[heap[i].index()] = i;
    position[heap[j].index()] = j;
  }
}
