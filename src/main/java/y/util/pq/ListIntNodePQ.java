package y.util.pq;

import y.base.DataProvider;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;

/**
 * A bucket queue of nodes whose priorities change by one at a time. Nodes
 * may be hidden and unhidden while it is used; {@link #dispose()} frees its data.
 */
public class ListIntNodePQ extends ArrayIntNodePQ {
  /**
   * Creates a queue of all nodes of g with the int priorities of initPriority,
   * expected between minPriority and maxPriority.
   */
  public ListIntNodePQ(Graph g, DataProvider initPriority, int minPriority, int maxPriority) {
    this(g, initPriority, minPriority, maxPriority, null);
  }

  /**
   * Creates a queue of the nodes of g for which include answers true, with the
   * int priorities of initPriority, expected between minPriority and maxPriority.
   */
  public ListIntNodePQ(Graph g, DataProvider initPriority, int minPriority, int maxPriority,
      DataProvider include) {
    super(g, minPriority, maxPriority);
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      if (include == null || include.getBool(nc.node())) {
        add(nc.node(), initPriority.getInt(nc.node()));
      }
    }
  }

  /** Raises the priority of v by one, if v is in the queue. */
  public void incrementPriority(Node v) {
    changePriority(v, getPriority(v) + 1);
  }

  /** Lowers the priority of v by one, if v is in the queue. */
  public void decrementPriority(Node v) {
    changePriority(v, getPriority(v) - 1);
  }

  /** Removes and returns a node of least priority. */
  public Node popMinNode() {
    return removeMin();
  }

  /** Removes and returns a node of greatest priority. */
  public Node popMaxNode() {
    return removeMax();
  }
}
