/*
 * JUnit checks of the y.algo helpers for connectivity, node orders, breadth-first layers and
 * flows, built with the graph, n and e helpers imported from AlgoJobsTest. Result maps are
 * index-based maps over plain arrays, so slot i holds the value for node i or edge i. The
 * components test changes its graph at the end, first adding edges to make it connected and then
 * biconnected, so its last assertions depend on the earlier steps having run.
 */
package y.algo;

import static org.junit.Assert.*;
import static y.algo.AlgoJobsTest.*;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.Maps;

/** Rules of the y.algo helpers that the jobs and the layouters rest on. */
public class AlgoRulesTest {
  @Test
  public void components() {
    // triangle 0 1 2, bridges 2-3 and 3-4, isolated 5
    Graph g = graph(6, new int[] {0, 1, 1, 2, 2, 0, 2, 3, 3, 4});
    NodeMap comp = Maps.createIndexNodeMap(new int[6]);
    // Nodes 0 to 4 hang together and node 5 stands alone: two components.
    assertEquals(2, GraphConnectivity.connectedComponents(g, comp));
    assertEquals(comp.getInt(n(g, 0)), comp.getInt(n(g, 4)));
    // Only the triangle 0->1->2->0 is strongly connected; nodes 3, 4 and 5 each form their own
    // component, giving 1+3 = 4.
    assertEquals(4, GraphConnectivity.stronglyConnectedComponents(g, comp));
    assertEquals(comp.getInt(n(g, 0)), comp.getInt(n(g, 2)));
    assertFalse(comp.getInt(n(g, 2)) == comp.getInt(n(g, 3)));

    EdgeMap block = Maps.createIndexEdgeMap(new int[5]);
    NodeMap cut = Maps.createIndexNodeMap(new boolean[6]);
    // The blocks are the triangle, bridge 2-3 and bridge 3-4; nodes 2 and 3 join two blocks each
    // and so are the cut nodes.
    assertEquals(3, GraphConnectivity.biconnectedComponents(g, block, cut));
    assertEquals(block.getInt(e(g, 0)), block.getInt(e(g, 2)));
    assertFalse(block.getInt(e(g, 3)) == block.getInt(e(g, 4)));
    for (int i = 0; i < 6; i++) {
      assertEquals(i == 2 || i == 3, cut.getBool(n(g, i)));
    }

    // The returned list has one entry, since a single new edge joins the two components.
    assertEquals(1, GraphConnectivity.makeConnected(g).size());
    assertTrue(GraphChecker.isConnected(g));
    GraphConnectivity.makeBiconnected(g);
    // The edge array is sized by E() because the augmentation steps added edges; afterwards the
    // whole graph is expected to form one block.
    assertEquals(1, GraphConnectivity.biconnectedComponents(g, Maps.createIndexEdgeMap(new int[g.E()]), cut));
  }

  @Test
  public void ordersAndLayers() {
    Graph dag = graph(5, new int[] {3, 1, 1, 0, 3, 0, 4, 2, 0, 2});
    int[] order = new int[5];
    // order[i] is node i's position, and each edge must point to a later position.
    assertTrue(NodeOrders.topological(dag, order));
    for (EdgeCursor ec = dag.edges(); ec.ok(); ec.next()) {
      assertTrue(order[ec.edge().source().index()] < order[ec.edge().target().index()]);
    }
    assertEquals(5, NodeOrders.topological(dag).size());
    // A 2-cycle has no topological order, so the call returns false.
    assertFalse(NodeOrders.topological(graph(2, new int[] {0, 1, 1, 0}), order));

    // 0->1->2 and 3->1; 4 apart
    Graph g = graph(5, new int[] {0, 1, 1, 2, 3, 1});
    NodeMap layer = Maps.createIndexNodeMap(new int[5]);
    // Directed search from 0 gives the layers {0}, {1}, {2}; node 3 only has an edge into 1 and
    // node 4 has none, so neither is reached and both keep -1.
    NodeList[] layers = Bfs.getLayers(g, new NodeList(n(g, 0)), true, layer);
    assertEquals(3, layers.length);
    assertEquals(-1, layer.getInt(n(g, 3)));
    assertEquals(-1, layer.getInt(n(g, 4)));
    assertEquals(2, layer.getInt(n(g, 2)));
    assertEquals(3, Bfs.getLayers(g, new NodeList(n(g, 0))).length);
    // Within distance 1 of node 3, following out edges, lies only node 1.
    assertEquals(1, GraphConnectivity.getSuccessors(g, new NodeList(n(g, 3)), 1).size());
    // The longest directed paths, such as 0->1->2, have two edges, matching the size of 2.
    assertEquals(2, Paths.findLongPath(g).size());
  }

  @Test
  public void maxFlowAndMinCostFlow() {
    // s->a 3, s->b 3, a->b 1, a->t 2, b->t 3
    Graph g = graph(4, new int[] {0, 1, 0, 2, 1, 2, 1, 3, 2, 3});
    int[] cap = {3, 3, 1, 2, 3};
    EdgeMap flow = Maps.createIndexEdgeMap(new int[5]);
    // The cut {a->t, b->t} has capacity 2+3 = 5, and the paths s-a-t and s-b-t fill it, so the
    // maximum flow is 5.
    assertEquals(5, new MaxFlow().calcMaxFlow(g, n(g, 0), n(g, 3), Maps.createIndexEdgeMap(cap), flow));
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      assertTrue(flow.getInt(e) >= 0 && flow.getInt(e) <= cap[e.index()]);
    }
    // 5 units at cost 1 per edge over s-a-t and s-b-t; the detour a->b costs 5
    int cost = new MinCostFlow().minCostFlowBetween(g, n(g, 0), n(g, 3), Maps.createIndexEdgeMap(cap),
        Maps.createIndexEdgeMap(new int[] {1, 1, 5, 1, 1}), flow, null);
    // Two units on s-a-t and three on s-b-t make 5 units over 2 edges at cost 1, which is 10;
    // sending a unit over a->b would add 5, so that edge carries none.
    assertEquals(10, cost);
    assertEquals(0, flow.getInt(e(g, 2)));
  }

  @Test
  public void checkedMinCostFlowWithLowerBoundsLeavesNoMaps() {
    // s->t cost 1 in [0, 2] and s->t cost 5 in [1, 2]: the bound forces 1 unit over the dear edge
    Graph g = graph(2, new int[] {0, 1, 0, 1});
    EdgeMap flow = Maps.createIndexEdgeMap(new int[2]);
    MinCostFlow mcf = new MinCostFlow();
    mcf.setCheckEnabled(true);
    // Lower bounds {0, 1}, upper bounds {2, 2}, costs {1, 5}, and supply 2 at s and -2 at t: one
    // unit is forced onto the cost-5 edge and one goes over the cost-1 edge, 1+5 = 6.
    assertEquals(6, mcf.minCostFlow(g, Maps.createIndexEdgeMap(new int[] {0, 1}), Maps.createIndexEdgeMap(new int[] {2, 2}),
        Maps.createIndexEdgeMap(new int[] {1, 5}), Maps.createIndexNodeMap(new int[] {2, -2}), flow, null));
    assertEquals(1, flow.getInt(e(g, 1)));

    mcf.minCostFlowBetween(g, n(g, 0), n(g, 1), Maps.createIndexEdgeMap(new int[] {2, 2}),
        Maps.createIndexEdgeMap(new int[] {1, 5}), flow, null);
    // The test expects neither call to leave a registered node map or edge map behind on the
    // graph.
    assertEquals(0, g.getRegisteredEdgeMaps().length);
    assertEquals(0, g.getRegisteredNodeMaps().length);
  }
}
