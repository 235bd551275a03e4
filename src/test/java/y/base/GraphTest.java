/*
 * JUnit checks of the y.base graph core: structural changes and the events they fire, node and
 * edge maps registered on a graph, and YList with its cells and cursors. The first test takes one
 * graph through removal, reinsertion, hiding through GraphHider and edge reversal, so each step
 * depends on the state the one before left behind. Events are logged as boxed type codes and
 * compared through the i and count helpers.
 */
package y.base;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import y.util.Comparators;
import y.util.GraphHider;

/** Graph changes with events, registered maps, and YList. */
public class GraphTest {
  @Test
  public void changesAndEvents() {
    Graph g = new Graph();
    final List events = new ArrayList();
    g.addGraphListener(new GraphListener() {
      public void onGraphEvent(GraphEvent e) {
        // Each event is logged as its type byte boxed into an Integer, matching what i() builds.
        events.add(new Integer(e.getType()));
      }
    });
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Edge ab = g.createEdge(a, b);
    Edge bc = g.createEdge(b, c);
    assertEquals(Arrays.asList(new Integer[] {i(GraphEvent.NODE_CREATION), i(GraphEvent.NODE_CREATION),
        i(GraphEvent.NODE_CREATION), i(GraphEvent.EDGE_CREATION), i(GraphEvent.EDGE_CREATION)}), events);

    events.clear();
    // Removing b also removes its two edges, with one event each, and c moves down to index 1.
    g.removeNode(b);
    assertEquals(2, g.N());
    assertEquals(0, g.E());
    // A removed edge no longer belongs to any graph.
    assertNull(ab.getGraph());
    assertEquals(1, c.index());
    assertTrue(events.contains(i(GraphEvent.POST_NODE_REMOVAL)));
    assertEquals(2, count(events, GraphEvent.POST_EDGE_REMOVAL));
    // b goes back before ab and bc, the edges it ends; afterwards b's first out edge leads to c
    // again.
    g.reInsertNode(b);
    g.reInsertEdge(ab);
    g.reInsertEdge(bc);
    assertTrue(events.contains(i(GraphEvent.NODE_REINSERTION)));
    assertEquals(2, count(events, GraphEvent.EDGE_REINSERTION));
    assertSame(c, b.firstOutEdge().target());

    events.clear();
    GraphHider hider = new GraphHider(g);
    // Hiding b takes it and its edges out of g, so a is left with no out edge.
    hider.hide(b);
    assertEquals(2, g.N());
    assertEquals(0, a.outDegree());
    // Unhiding restores ab as a's first out edge, and hiding and unhiding add none of the logged
    // events.
    hider.unhideAll();
    assertEquals(3, g.N());
    assertEquals(2, g.E());
    assertSame(ab, a.firstOutEdge());
    assertTrue(events.isEmpty());

    // Reversal swaps the ends in place: ab now runs b->a and becomes a's first in edge.
    g.reverseEdge(ab);
    assertSame(b, ab.source());
    assertSame(ab, a.firstInEdge());
  }

  private static Integer i(byte type) {
    return new Integer(type);
  }

  private static int count(List events, byte type) {
    int n = 0;
    for (int k = 0; k < events.size(); k++) {
      n += events.get(k).equals(i(type)) ? 1 : 0;
    }
    return n;
  }

  @Test
  public void registeredMaps() {
    Graph g = new Graph();
    Node a = g.createNode();
    // One map can hold values of different types for different keys, as m1 later holds an int for
    // a and a double for b.
    NodeMap m1 = g.createNodeMap();
    NodeMap m2 = g.createNodeMap();
    m1.setInt(a, 7);
    m2.set(a, "x");
    Node b = g.createNode(); // nodes made later get slots too
    m1.setDouble(b, 2.5);
    assertEquals(7, m1.getInt(a));
    assertEquals(2.5, m1.getDouble(b), 0);
    assertEquals("x", m2.get(a));
    assertEquals(2, g.getRegisteredNodeMaps().length);
    g.disposeNodeMap(m1);
    assertEquals(1, g.getRegisteredNodeMaps().length);
    NodeMap m3 = g.createNodeMap(); // reuses the freed slot, cleared
    assertNull(m3.get(a));
    try {
      // Disposing a map that was already disposed throws IllegalStateException.
      g.disposeNodeMap(m1);
      fail();
    } catch (IllegalStateException expected) {
    }

    Edge e = g.createEdge(a, b);
    EdgeMap em = g.createEdgeMap();
    em.setBool(e, true);
    assertTrue(em.getBool(e));
    assertNull(m3.get(e)); // m3 has em's slot number but no value for an edge
    m3.set(e, "y");
    // Writing to m3 for an edge leaves em's value for that edge unchanged.
    assertTrue(em.getBool(e));
    assertEquals(1, g.getRegisteredEdgeMaps().length);
    g.disposeEdgeMap(em);
    assertEquals(0, g.getRegisteredEdgeMaps().length);
  }

  @Test
  public void listCellsSortSpliceAndCursors() {
    YList list = new YList();
    // addLast and addFirst return the cell holding the value, which later calls use as an anchor;
    // the list becomes 1, 2, 3, 0.
    ListCell three = list.addLast(new Integer(3));
    ListCell one = list.addFirst(new Integer(1));
    list.insertBefore(new Integer(2), three);
    list.insertAfter(new Integer(0), three);
    assertEquals(Arrays.asList(new Integer[] {i1(1), i1(2), i1(3), i1(0)}), list);
    // cyclicPred and cyclicSucc wrap around: the last cell's successor is the first cell.
    assertSame(three, list.cyclicPred(list.lastCell()));
    assertSame(one, list.cyclicSucc(list.lastCell()));
    list.sort(Comparators.createIntDataComparator(new y.util.DataProviderAdapter() {
      public int getInt(Object o) {
        return ((Integer) o).intValue();
      }
    }));
    assertEquals(Arrays.asList(new Integer[] {i1(0), i1(1), i1(2), i1(3)}), list);

    YList other = new YList(new Object[] {i1(4), i1(5)});
    // splice moves every element of other to the end of list and leaves other empty, giving 0 to
    // 5.
    list.splice(other);
    assertTrue(other.isEmpty());
    assertEquals(6, list.size());
    list.removeCell(list.findCell(i1(3)));
    assertEquals(-1, list.indexOf(i1(3)));

    int sum = 0;
    YCursor cursor = list.cursor();
    // The cursor runs from the last element backwards; 3 was removed, so the sum is 12.
    for (cursor.toLast(); cursor.ok(); cursor.prev()) {
      sum += ((Integer) cursor.current()).intValue();
    }
    assertEquals(0 + 1 + 2 + 4 + 5, sum);

    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode();
    EdgeList edges = new EdgeList(new Edge[] {g.createEdge(a, b), g.createEdge(b, a)});
    EdgeCursor ec = edges.edges();
    // next moves to the second edge b->a, then cyclicNext wraps round to the first, a->b.
    ec.next();
    ec.cyclicNext();
    assertSame(a, ec.edge().source());
    NodeList nodes = new NodeList(g.nodes());
    // The NodeList holds g's nodes as a, b, so reversing it puts b first.
    nodes.reverse();
    assertSame(b, nodes.firstNode());
  }

  /**
   * Adding a list to itself must add its two elements once; the timeout fails the test if the call
   * never returns.
   */
  @Test(timeout = 5000)
  public void listAddAllOfItselfAndAtAnIndex() {
    YList list = new YList(new Object[] {"a", "b"});
    list.addAll(list);
    assertEquals(Arrays.asList(new Object[] {"a", "b", "a", "b"}), list);
    // Index 1 inserts before "b", index size() appends, and index 0 works on an empty list.
    list.addAll(1, Arrays.asList(new Object[] {"x", "y"}));
    assertEquals(Arrays.asList(new Object[] {"a", "x", "y", "b", "a", "b"}), list);
    list.addAll(list.size(), Arrays.asList(new Object[] {"z"}));
    assertEquals("z", list.last());
    YList empty = new YList();
    empty.addAll(0, Arrays.asList(new Object[] {"q"}));
    assertEquals(Arrays.asList(new Object[] {"q"}), empty);
  }

  private static Integer i1(int v) {
    return new Integer(v);
  }
}
