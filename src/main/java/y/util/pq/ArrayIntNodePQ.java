package y.util.pq;

import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeMap;
import y.base.YList;

/**
 * A bucket queue of the nodes of a graph with int priorities from 0 to a
 * given maximum. It keeps its data in node maps of the graph, so nodes may
 * be hidden and unhidden while it is used; {@link #dispose()} frees the maps.
 */
public class ArrayIntNodePQ implements IntNodePQ {
  private final Graph graph;
  private final int min;
  private YList[] buckets;
  /** Cell of each node in its bucket, null if not in the queue. */
  private final NodeMap cells;
  private final NodeMap priority;
  private int size;
  /** No bucket below this one holds a node. */
  private int low;

  /** Creates an empty queue for priorities 0 to maxPriority. */
  public ArrayIntNodePQ(Graph g, int maxPriority) {
    this(g, 0, maxPriority);
  }

  ArrayIntNodePQ(Graph g, int minPriority, int maxPriority) {
    graph = g;
    min = minPriority;
    buckets = new YList[maxPriority - minPriority + 1];
    for (int i = 0; i < buckets.length; i++) {
      buckets[i] = new YList();
    }
    cells = g.createNodeMap();
    priority = g.createNodeMap();
  }

  public void add(Node v, int p) {
    int b = p - min;
    if (b >= buckets.length) {
      YList[] a = new YList[Math.max(b + 1, 2 * buckets.length)];
      System.arraycopy(buckets, 0, a, 0, buckets.length);
      for (int i = buckets.length; i < a.length; i++) {
        a[i] = new YList();
      }
      buckets = a;
    }
    cells.set(v, buckets[b].addLast(v));
    priority.setInt(v, p);
    low = Math.min(low, b);
    size++;
  }

  public void decreasePriority(Node v, int p) {
    changePriority(v, p);
  }

  /** Gives v, which is in the queue, a new priority; nodes not in the queue are left alone. */
  void changePriority(Node v, int p) {
    if (remove(v)) {
      add(v, p);
    }
  }

  /** The priority of v. */
  int getPriority(Node v) {
    return priority.getInt(v);
  }

  /** Takes v out of the queue; false if it was not in it. */
  boolean remove(Node v) {
    ListCell cell = (ListCell) cells.get(v);
    if (cell == null) {
      return false;
    }
    buckets[priority.getInt(v) - min].removeCell(cell);
    cells.set(v, null);
    size--;
    return true;
  }

  public Node removeMin() {
    while (buckets[low].isEmpty()) {
      low++;
    }
    Node v = (Node) buckets[low].first();
    remove(v);
    return v;
  }

  /** Removes and returns a node of greatest priority. */
  Node removeMax() {
    int b = buckets.length - 1;
    while (buckets[b].isEmpty()) {
      b--;
    }
    Node v = (Node) buckets[b].first();
    remove(v);
    return v;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public void clear() {
    for (int i = 0; i < buckets.length; i++) {
      while (!buckets[i].isEmpty()) {
        remove((Node) buckets[i].first());
      }
    }
  }

  /** Frees the node maps of the queue. */
  public void dispose() {
    graph.disposeNodeMap(cells);
    graph.disposeNodeMap(priority);
  }
}
