package y.util.pq;

import java.util.Comparator;
import java.util.TreeSet;

import y.base.Graph;
import y.base.Node;

/**
 * A priority queue of the nodes of a graph with int priorities, kept in a
 * balanced search tree ordered by priority, then node index. The nodes of the
 * graph must keep their indices while the queue is used.
 */
public class TreeIntNodePQ implements IntNodePQ {
  private final int[] priority;
  private final TreeSet tree;

  /** Creates an empty queue for the nodes of g. */
  public TreeIntNodePQ(Graph g) {
    priority = new int[g.N()];
    tree = new TreeSet(new Comparator() {
      public int compare(Object o1, Object o2) {
        int i1 = ((Node) o1).index();
        int i2 = ((Node) o2).index();
        int c = Integer.compare(priority[i1], priority[i2]);
        return c != 0 ? c : Integer.compare(i1, i2);
      }
    });
  }

  public void add(Node v, int p) {
    priority[v.index()] = p;
    tree.add(v);
  }

  public void decreasePriority(Node v, int p) {
    tree.remove(v);
    add(v, p);
  }

  public Node removeMin() {
    return (Node) tree.pollFirst();
  }

  public boolean isEmpty() {
    return tree.isEmpty();
  }

  public void clear() {
    tree.clear();
  }
}
