/*
 * Collects sequence constraints and answers them lazily as Integer ranks through a data provider
 * that the constructor registers on the graph; dispose removes it. Each add method stores its
 * constraint and drops the cached ranks, so the next lookup rebuilds them. Rebuilding turns every
 * before/after pair into an edge of a separate graph, numbers its topological order from 1, then
 * gives head nodes 0 and tail nodes the number after the last pair rank.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import y.algo.NodeOrders;
import y.base.DataProvider;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.Layouter;
import y.util.DataProviderAdapter;

/**
 * Turns the sequence constraints into ranks, given to every constrained node by {@link SwimLaneKeys#SWIMLANE_DPKEY}:
 * nodes placed at the head come first, then the nodes of the before and after constraints in an order that
 * respects them, then the nodes placed at the tail.
 */
class SequenceConstraintFactoryImpl implements SequenceConstraintFactory {
  private final Graph graph;
  private final List pairs = new ArrayList();
  private final Set heads = new LinkedHashSet();
  private final Set tails = new LinkedHashSet();
  /**
   * Maps a node or id to its Integer rank; null means the ranks must be rebuilt on the next
   * lookup.
   */
  private Map ranks;

  SequenceConstraintFactoryImpl(Graph graph) {
    this.graph = graph;
    graph.addDataProvider(SwimLaneKeys.SWIMLANE_DPKEY, new DataProviderAdapter() {
      public Object get(Object node) {
        return rank(node);
      }
    });
  }

  public void addPlaceNodeBeforeConstraint(Object reference, Object before) {
    // Stored as {left, right}; rank() adds an edge from left to right to the order graph.
    pairs.add(new Object[] {before, reference});
    ranks = null;
  }

  public void addPlaceNodeAfterConstraint(Object reference, Object after) {
    pairs.add(new Object[] {reference, after});
    ranks = null;
  }

  public void addPlaceNodeAtHeadConstraint(Object node) {
    heads.add(node);
    ranks = null;
  }

  public void addPlaceNodeAtTailConstraint(Object node) {
    tails.add(node);
    ranks = null;
  }

  public void dispose() {
    graph.removeDataProvider(SwimLaneKeys.SWIMLANE_DPKEY);
  }

  private Object rank(Object node) {
    if (ranks == null) {
      ranks = new HashMap();
      Graph order = new Graph();
      Map items = new HashMap();
      Map keys = new HashMap();
      for (int i = 0; i < pairs.size(); i++) {
        Object[] pair = (Object[]) pairs.get(i);
        order.createEdge(item(order, items, keys, pair[0]), item(order, items, keys, pair[1]));
      }
      // Example: the pair {A, B} with head H and tail T gives A 1, B 2, H 0 and T 3.
      int next = 1;
      for (NodeCursor nc = NodeOrders.topological(order).nodes(); nc.ok(); nc.next()) {
        ranks.put(keys.get(nc.node()), new Integer(next++));
      }
      // Written after the pair ranks, so a head or tail rank replaces them; a node in both sets
      // ends with the tail rank.
      for (java.util.Iterator it = heads.iterator(); it.hasNext();) {
        ranks.put(it.next(), new Integer(0));
      }
      for (java.util.Iterator it = tails.iterator(); it.hasNext();) {
        ranks.put(it.next(), new Integer(next));
      }
    }
    DataProvider ids = graph.getDataProvider(Layouter.NODE_ID_DPKEY);
    Object rank = ranks.get(node);
    // A Node without a rank of its own is looked up again by its id; anything else without a rank
    // gets null.
    return rank == null && ids != null && node instanceof Node ? ranks.get(ids.get(node)) : rank;
  }

  /**
   * Returns the order-graph node of a key and creates it only once, so repeated keys share one
   * node; keys maps it back.
   */
  private static Node item(Graph order, Map items, Map keys, Object key) {
    Node v = (Node) items.get(key);
    if (v == null) {
      items.put(key, v = order.createNode());
      keys.put(v, key);
    }
    return v;
  }
}
