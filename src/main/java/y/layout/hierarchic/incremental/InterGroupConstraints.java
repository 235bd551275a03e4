package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.DataProvider;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.layout.LayoutGraph;

/**
 * Orders the nodes of every layer by the {@link Comparable} keys that {@link SwimLaneKeys#SWIMLANE_DPKEY}
 * gives them; nodes without key may lie anywhere. If dummy nodes are kept in order, each dummy node takes the
 * key of the source of its edge.
 */
class InterGroupConstraints implements NodeConstraints, NodeOrderConstraints {
  private final boolean keepDummies;
  private final Map ranks = new HashMap();
  private int rankCount;

  InterGroupConstraints(boolean keepDummies) {
    this.keepDummies = keepDummies;
  }

  /** Sorts the nodes with keys of every layer among their own places. */
  public void enforceConstraints(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
    prepare(graph, ldp, keepDummies);
    for (int i = 0; i < layers.size(); i++) {
      Layer layer = layers.getLayer(i);
      List keyed = new ArrayList();
      for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
        if (ranks.containsKey(cell.getInfo())) {
          keyed.add(cell.getInfo());
        }
      }
      Collections.sort(keyed, new Comparator() {
        public int compare(Object o1, Object o2) {
          return rank(o1) - rank(o2);
        }
      });
      YList order = new YList(layer.getList());
      int next = 0;
      for (ListCell cell = order.firstCell(); cell != null; cell = cell.succ()) {
        if (ranks.containsKey(cell.getInfo())) {
          cell.setInfo(keyed.get(next++));
        }
      }
      layer.setNodeOrder(order);
    }
  }

  private int rank(Object node) {
    return ((Integer) ranks.get(node)).intValue();
  }

  public void dispose() {
    ranks.clear();
  }

  /** Returns whether the two nodes have keys that forbid to swap them. */
  public boolean isSwapForbidden(Graph graph, Node left, Node right) {
    return ranks.containsKey(left) && ranks.containsKey(right) && rank(left) < rank(right);
  }

  /** Ranks the keys of the nodes. */
  public void prepare(Graph graph, LayoutDataProvider ldp, boolean includeDummies) {
    DataProvider keys = graph.getDataProvider(SwimLaneKeys.SWIMLANE_DPKEY);
    ranks.clear();
    Map nodeKeys = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      NodeData nd = ldp.getNodeData(v);
      Node owner = nd == null || nd.getType() == 0 ? v : null;
      if (owner == null && includeDummies && nd.getType() == 1) {
        owner = nd.getAssociatedEdge().source();
      }
      Object key = owner != null ? keys.get(owner) : null;
      if (key instanceof Comparable) {
        nodeKeys.put(v, key);
      }
    }
    List sorted = new ArrayList(new java.util.TreeSet(nodeKeys.values()));
    for (java.util.Iterator it = nodeKeys.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      ranks.put(entry.getKey(), new Integer(sorted.indexOf(entry.getValue())));
    }
    rankCount = sorted.size();
  }

  /** Releases the ranks. */
  public void release(Graph graph, LayoutDataProvider ldp, boolean includeDummies) {
    ranks.clear();
  }

  /** A node with key may take values from its rank to the next rank, a node without key any value. */
  public void computePositionRanges(Graph graph, int[] minimum, int[] span) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      boolean keyed = ranks.containsKey(v);
      minimum[v.index()] = keyed ? rank(v) : 0;
      span[v.index()] = keyed ? 1 : Math.max(1, rankCount);
    }
  }

  /**
   * Orders nodes by their ranks, a node without key taking the rank of the keyed node before it, and then by
   * their positions.
   */
  public Comparator createNodeComparator(Graph graph, YList[] layers, final int[] positions) {
    final Map effective = new HashMap();
    for (int i = 0; i < layers.length; i++) {
      YList sorted = new YList(layers[i]);
      sorted.sort(new Comparator() {
        public int compare(Object o1, Object o2) {
          return positions[((Node) o1).index()] - positions[((Node) o2).index()];
        }
      });
      int current = -1;
      for (ListCell cell = sorted.firstCell(); cell != null; cell = cell.succ()) {
        if (ranks.containsKey(cell.getInfo())) {
          current = rank(cell.getInfo());
        }
        effective.put(cell.getInfo(), new Integer(current));
      }
    }
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        int d = ((Integer) effective.get(o1)).intValue() - ((Integer) effective.get(o2)).intValue();
        return d != 0 ? d : positions[((Node) o1).index()] - positions[((Node) o2).index()];
      }
    };
  }
}
