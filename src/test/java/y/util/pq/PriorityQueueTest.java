/*
 * Tests priority changes in node priority queues. Three int queues must order nodes correctly
 * after decreasePriority, and a double heap must do so after changePriority moves priorities both
 * up and down. A list queue seeded from node indices must keep its own priorities after a node is
 * hidden and the indices shift. It must also leave no registered node map after dispose.
 */
package y.util.pq;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Graph;
import y.base.Node;
import y.util.DataProviderAdapter;
import y.util.GraphHider;

/** Priority changes of the node priority queues. */
public class PriorityQueueTest {
  @Test
  public void decreaseAndChangePriority() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    IntNodePQ[] queues = {new BHeapIntNodePQ(g), new TreeIntNodePQ(g), new ArrayIntNodePQ(g, 9)};
    for (int i = 0; i < queues.length; i++) {
      IntNodePQ q = queues[i];
      q.add(a, 5);
      q.add(b, 3);
      q.add(c, 4);
      // a drops from 5 to 1, below b at 3 and c at 4, so the order becomes a, b, c.
      q.decreasePriority(a, 1);
      assertSame(a, q.removeMin());
      assertSame(b, q.removeMin());
      assertSame(c, q.removeMin());
      assertTrue(q.isEmpty());
    }
    BHeapDoubleNodePQ d = new BHeapDoubleNodePQ(g);
    d.add(a, 1.5);
    d.add(b, 2.5);
    d.add(c, 3.5);
    // a rises to 3 and c falls to 0.5, giving the order c at 0.5, b at 2.5 and a at 3.
    d.changePriority(a, 3);
    d.changePriority(c, 0.5);
    assertSame(c, d.removeMin());
    assertFalse(d.contains(c));
    assertSame(b, d.removeMin());
    // After c and b are removed, only a remains, so the minimum is its priority 3.
    assertEquals(3, d.getMinPriority(), 0);
  }

  @Test
  public void listQueueWithHiddenNodes() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    ListIntNodePQ q = new ListIntNodePQ(g, new DataProviderAdapter() {
      public int getInt(Object o) {
        // The initial priorities are the indices: a gets 0, b gets 1 and c gets 2.
        return ((Node) o).index();
      }
    }, 0, 2);
    assertSame(a, q.popMinNode());
    new GraphHider(g).hide(a); // shifts the indices of b and c
    // b goes from 1 to 3 and c from 2 to 1, using the queue's stored values rather than the
    // shifted indices.
    q.incrementPriority(b);
    q.incrementPriority(b);
    q.decrementPriority(c);
    assertSame(b, q.popMaxNode());
    assertSame(c, q.popMinNode());
    assertTrue(q.isEmpty());
    q.dispose();
    // dispose must release every node map the queue registered on the graph.
    assertEquals(0, g.getRegisteredNodeMaps().length);
  }
}
