/*
 * JUnit checks of the graph algorithm entry points in y.algo, each run on small graphs built by
 * the static graph helper, which AlgoRulesTest also imports. The helpers n and e pick nodes and
 * edges by position in the node and edge arrays, so a test names them by creation order, and edge
 * i is the one made from the i-th pair of the array passed to graph. Each test builds its own
 * graph, runs one or more algorithms on it and compares the results with values worked out by hand
 * in the comments beside them.
 */
package y.algo;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.base.YList;
import y.util.Maps;

/** The public jobs of y.algo, one test each. */
public class AlgoJobsTest {
  /** A graph with n nodes and an edge a[i] -> a[i+1] for each pair in a. */
  static Graph graph(int n, int[] a) {
    Graph g = new Graph();
    for (int i = 0; i < n; i++) {
      g.createNode();
    }
    // The node array is read once, after every node exists, so a[i] indexes nodes in creation
    // order; an index outside 0..n-1 or an odd-length a ends in ArrayIndexOutOfBoundsException.
    Node[] v = g.getNodeArray();
    for (int i = 0; i < a.length; i += 2) {
      g.createEdge(v[a[i]], v[a[i + 1]]);
    }
    return g;
  }

  /**
   * Looks up by position in getNodeArray, so once a node has been removed the same i may name a
   * different node.
   */
  static Node n(Graph g, int i) {
    return g.getNodeArray()[i];
  }

  static Edge e(Graph g, int i) {
    return g.getEdgeArray()[i];
  }

  /**
   * A raw HashSet of the list's elements lets tests compare the nodes or edges found regardless of
   * the order the algorithm returned them in.
   */
  static HashSet set(YList list) {
    return new HashSet(list);
  }

  @Test
  public void bipartitions() {
    Graph square = graph(4, new int[] {0, 1, 1, 2, 2, 3, 3, 0});
    NodeMap color = square.createNodeMap();
    assertTrue(Bipartitions.getBipartition(square, color));
    for (int i = 0; i < 4; i++) {
      assertNotNull(color.get(n(square, i)));
      // assertNotSame compares identity: neighbours around the even cycle 0-1-2-3-0 must carry
      // different colour objects.
      assertNotSame(color.get(n(square, i)), color.get(n(square, (i + 1) % 4)));
    }
    // A triangle is an odd cycle, so no two-colouring exists.
    assertFalse(Bipartitions.isBipartite(graph(3, new int[] {0, 1, 1, 2, 2, 0})));
  }

  @Test
  public void cycles() {
    // Edges 0, 1 and 2 form the directed cycle 0->1->2->0, while edge 3 (2->3) leads out of it, so
    // both the cycle found and the set of all cycle edges are edges 0 to 2.
    Graph g = graph(4, new int[] {0, 1, 1, 2, 2, 0, 2, 3});
    EdgeList cycle = Cycles.findCycle(g, true);
    assertEquals(new HashSet(Arrays.asList(new Edge[] {e(g, 0), e(g, 1), e(g, 2)})), set(cycle));
    assertEquals(set(cycle), set(Cycles.findAllCycleEdges(g, true)));
    // Ignoring direction, edges 0-1 and 2-1 share only node 1 and form a path, so the list comes
    // back empty.
    assertTrue(Cycles.findCycle(graph(3, new int[] {0, 1, 2, 1}), false).isEmpty());

    // two cycles sharing an edge, and a 2-cycle
    Graph h = graph(5, new int[] {0, 1, 1, 2, 2, 0, 2, 3, 3, 1, 3, 4, 4, 3});
    // The same map is reused by the DFS variant; after each call the check only asks that removing
    // the marked edges leaves no directed cycle, not that both calls mark the same edges.
    EdgeMap marked = h.createEdgeMap();
    Cycles.findCycleEdges(h, marked);
    assertAcyclicWithout(h, marked);
    Cycles.findCycleEdgesDFS(h, marked);
    assertAcyclicWithout(h, marked);
  }

  @Test
  public void undirectedCycleEdgesLeaveOutBridges() {
    // triangle 0 1 2, bridge 2-3, a double edge 3-4
    Graph g = graph(5, new int[] {0, 1, 1, 2, 2, 0, 2, 3, 3, 4, 4, 3});
    // Edge 3 (2-3) is the bridge and the only edge left out; the double edge 3-4, 4-3 counts as a
    // cycle of two edges once direction is ignored.
    assertEquals(new HashSet(Arrays.asList(new Edge[] {e(g, 0), e(g, 1), e(g, 2), e(g, 4), e(g, 5)})),
        set(Cycles.findAllCycleEdges(g, false)));
  }

  @Test
  public void aCycleBesideATreeIsNoForest() {
    // 0->1, and 2->3->2 apart
    assertFalse(Trees.isForest(graph(4, new int[] {0, 1, 2, 3, 3, 2})));
    assertTrue(Trees.isForest(graph(4, new int[] {0, 1, 2, 3})));
  }

  /**
   * Edge i of h is matched with edge i of the copy by position; walking the indexes downward means
   * each removal only shifts edges that were already visited.
   */
  private static void assertAcyclicWithout(Graph h, EdgeMap marked) {
    Graph copy = h.createCopy();
    Edge[] edges = h.getEdgeArray();
    for (int i = edges.length - 1; i >= 0; i--) {
      if (marked.getBool(edges[i])) {
        copy.removeEdge(e(copy, i));
      }
    }
    assertTrue(Cycles.findCycle(copy, true).isEmpty());
  }

  @Test
  public void shortestPaths() {
    // a->b 1, b->c 2, a->c 5, c->d 1
    Graph g = graph(4, new int[] {0, 1, 1, 2, 0, 2, 2, 3});
    // cost[i] belongs to edge i, just as dist[i] and prev[i] belong to node i.
    double[] cost = {1, 2, 5, 1};
    double[] dist = new double[4];
    Edge[] prev = new Edge[4];
    // uniform counts hops: a reaches b and c directly and reaches d over c, giving 0, 1, 1, 2.
    ShortestPaths.uniform(g, n(g, 0), true, dist);
    assertArrayEquals(new double[] {0, 1, 1, 2}, dist, 0);
    // With costs, a->b->c costs 1+2 = 3, less than a->c at 5, and d costs 3+1 = 4.
    double[] expected = {0, 1, 3, 4};
    assertTrue(ShortestPaths.acyclic(g, n(g, 0), cost, dist, prev));
    assertArrayEquals(expected, dist, 0);
    // prev[2] is the edge that reaches c on the cheapest path, b->c, which is edge 1.
    assertSame(e(g, 1), prev[2]);
    ShortestPaths.dijkstra(g, n(g, 0), true, cost, dist);
    assertArrayEquals(expected, dist, 0);
    assertTrue(ShortestPaths.bellmanFord(g, n(g, 0), true, cost, dist));
    assertArrayEquals(expected, dist, 0);
    assertEquals(Arrays.asList(new Edge[] {e(g, 0), e(g, 1), e(g, 3)}),
        ShortestPaths.singleSourceSingleSink(g, n(g, 0), n(g, 3), true, cost));

    // Only two simple paths run from a to d, a-b-c-d at cost 4 and a-c-d at cost 6, so asking for
    // three yields two, the dearer one second.
    YList paths = ShortestPaths.kShortestPaths(g, Maps.createIndexEdgeMap(cost), n(g, 0), n(g, 3), 3);
    assertEquals(2, paths.size());
    assertEquals(Arrays.asList(new Edge[] {e(g, 2), e(g, 3)}), paths.get(1));

    double[][] all = new double[4][4];
    assertTrue(ShortestPaths.allPairs(g, true, cost, all));
    assertEquals(4, all[0][3], 0);
    assertEquals(2, all[1][2], 0);
    // No edge leaves d, so the distance from d to a stays infinite.
    assertEquals(Double.POSITIVE_INFINITY, all[3][0], 0);
    assertEquals(4, g.N());

    g.createEdge(n(g, 3), n(g, 1)); // d->b -4 closes the cycle b c d of cost -1
    // The fifth cost belongs to the new edge 4; the cycle b->c->d->b costs 2+1-4 = -1, and
    // bellmanFord reports it by returning false.
    assertFalse(ShortestPaths.bellmanFord(g, n(g, 0), true, new double[] {1, 2, 5, 1, -4}, dist));
  }

  @Test
  public void trees() {
    // r->a, r->b, a->c, a->d
    Graph t = graph(5, new int[] {0, 1, 0, 2, 1, 3, 1, 4});
    assertTrue(Trees.isTree(t));
    assertTrue(Trees.isForest(t));
    assertSame(n(t, 0), Trees.getRoot(t));
    assertEquals(new HashSet(Arrays.asList(new Node[] {n(t, 2), n(t, 3), n(t, 4)})), set(Trees.getLeafNodes(t, true)));
    NodeMap depth = t.createNodeMap();
    // Depth counts nodes down to the deepest leaf: leaves get 1, a with its children gets 2, and r
    // gets 3.
    Trees.getSubTreeDepths(t, depth);
    assertEquals(3, depth.getInt(n(t, 0)));
    assertEquals(2, depth.getInt(n(t, 1)));
    assertEquals(1, depth.getInt(n(t, 2)));

    // path x<-y<-z->w taken as undirected: centre y or z; directed away from y
    Graph p = graph(4, new int[] {1, 0, 2, 1, 2, 3});
    Node center = Trees.getCenterRoot(p);
    assertTrue(center == n(p, 1) || center == n(p, 2));
    // Only z->y points towards y, so directing the tree away from y turns that one edge around,
    // and the returned list has size 1.
    assertEquals(1, Trees.directTree(p, n(p, 1)).size());
    assertEquals(0, n(p, 1).inDegree());
    assertSame(n(p, 1), Trees.getRoot(p));

    // Node 3 stands apart from the triangle 0->1->2->0.
    Graph triangle = graph(4, new int[] {0, 1, 1, 2, 2, 0});
    assertFalse(Trees.isTree(triangle));
    // Two opposite edges between the same two nodes form a cycle of length two, so this is no
    // forest.
    assertFalse(Trees.isForest(graph(2, new int[] {0, 1, 1, 0})));
    try {
      new Trees.TreeStructureChecker().start(triangle);
      fail();
    } catch (WrongGraphStructure expectedFault) {
    }
    try {
      // Two nodes with no edges form two components, and the checker throws for that as well.
      new Trees.TreeStructureChecker().start(graph(2, new int[0]));
      fail("a second component is no tree");
    } catch (WrongGraphStructure expectedFault) {
    }
  }

  @Test
  public void simplexRanks() {
    // chain a->b->c->d with c->d at least 2 long, and e->d of weight 3
    Graph g = graph(5, new int[] {0, 1, 1, 2, 2, 3, 4, 3});
    // minLength[i] and weight[i] belong to edge i by position.
    int[] minLength = {1, 1, 2, 1};
    int[] weight = {1, 1, 1, 3};
    int[] rank = new int[5];
    int ranks = RankAssignments.simplex(g, Maps.createIndexNodeMap(rank),
        Maps.createIndexEdgeMap(weight), Maps.createIndexEdgeMap(minLength));
    // a, b and c take ranks 0, 1 and 2, and d is at least c+2 = 4; the heavy edge e->d pulls e up
    // to 3 so that edge has length 1, and ranks 0 to 4 make 5.
    assertArrayEquals(new int[] {0, 1, 2, 4, 3}, rank);
    assertEquals(5, ranks);

    // a->b, a->c, b->c, c->d, a->d, e->c: total weighted length 1+2+1+1+3+1 = 9
    Graph h = graph(5, new int[] {0, 1, 0, 2, 1, 2, 2, 3, 0, 3, 4, 2});
    int[] r = new int[5];
    // With null maps the test counts each edge at weight 1 and at least length 1, as the expected
    // total of 9 shows.
    RankAssignments.simplex(h, Maps.createIndexNodeMap(r), null, null);
    int total = 0;
    for (EdgeCursor ec = h.edges(); ec.ok(); ec.next()) {
      int length = r[ec.edge().target().index()] - r[ec.edge().source().index()];
      assertTrue(length >= 1);
      total += length;
    }
    assertEquals(9, total);
  }
}
