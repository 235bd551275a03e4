/*
 * Exercises the orthogonal, pattern and channel edge routers and the stages wrapped around them on
 * small hand-built graphs. Each test places nodes on the shared graph through the node helpers,
 * then sets paths, selections or data providers. It runs one router or stage and checks the paths
 * with assertRoute and assertApart. assertRoute checks that a path is axis-parallel, starts and
 * ends inside its end nodes and keeps clear of other nodes. assertApart checks that side-by-side
 * parallel segments of different edges lie far enough apart. The public static helpers node,
 * assertRoute and group take any graph.
 */
package y.layout.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.layout.grouping.GroupingKeys;

public class RouterTest {
  /**
   * JUnit creates a fresh instance per test method, so this graph starts empty in each test; the
   * channel test clears it itself between its two runs.
   */
  private final DefaultLayoutGraph graph = new DefaultLayoutGraph();

  /** Creates a node of the given size around the given center. */
  public static Node node(LayoutGraph g, double x, double y, double w, double h) {
    // The size goes first, so that setting the center afterwards places the final-sized box around
    // (x, y).
    Node v = g.createNode();
    g.setSize(v, w, h);
    g.setCenter(v, x, y);
    return v;
  }

  private Node node(double x, double y, double w, double h) {
    return node(graph, x, y, w, h);
  }

  private Node node(double x, double y) {
    // The default box is 30 by 30, so node(100, 0) spans x 85 to 115 and y -15 to 15.
    return node(graph, x, y, 30, 30);
  }

  private static YPoint[] path(LayoutGraph g, Edge e) {
    // Callers treat index 0 as the source end and the last index as the target end.
    return (YPoint[]) g.getPathList(e).toArray(new YPoint[0]);
  }

  /**
   * The box is grown by d on every side; with d = 1e-6 this only absorbs rounding on the border,
   * e.g. a 30-wide node centered at 0 accepts x from -15.000001 to 15.000001.
   */
  private static boolean inBox(NodeLayout n, YPoint p, double d) {
    return p.x >= n.getX() - d && p.x <= n.getX() + n.getWidth() + d
        && p.y >= n.getY() - d && p.y <= n.getY() + n.getHeight() + d;
  }

  /**
   * Asserts that the edge runs axis-parallel from its source to its target and keeps the
   * distance to every other node but <code>skip</code>.
   */
  public static void assertRoute(LayoutGraph g, Edge e, double distance, Node skip) {
    YPoint[] p = path(g, e);
    assertTrue(e + " starts at its source", inBox(g.getLayout(e.source()), p[0], 1e-6));
    assertTrue(e + " ends at its target", inBox(g.getLayout(e.target()), p[p.length - 1], 1e-6));
    // Each pair of consecutive points forms one segment.
    for (int k = 0; k + 1 < p.length; k++) {
      // A segment is axis-parallel when its two ends share x or share y within 1e-6.
      assertTrue(e + " is orthogonal", Math.abs(p[k].x - p[k + 1].x) < 1e-6 || Math.abs(p[k].y - p[k + 1].y) < 1e-6);
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        NodeLayout n = g.getLayout(nc.node());
        // Taking 1e-6 off lets a segment lie exactly distance away from a node without counting as
        // near.
        double d = distance - 1e-6;
        // This is an open overlap test of the segment's extent against the node box grown by d.
        // With distance 10 and a node spanning x 85..115, a vertical segment at x 80 is near,
        // since 80 > 75.000001 and 80 < 124.999999. A segment at x 75 is not near.
        boolean near = Math.max(p[k].x, p[k + 1].x) > n.getX() - d && Math.min(p[k].x, p[k + 1].x) < n.getX() + n.getWidth() + d
            && Math.max(p[k].y, p[k + 1].y) > n.getY() - d && Math.min(p[k].y, p[k + 1].y) < n.getY() + n.getHeight() + d;
        // Every edge must touch its own source and target, so these are exempt; skip lets the
        // caller exempt one more node, such as a group around an end.
        assertFalse(e + " keeps away from " + nc.node(), near && nc.node() != e.source() && nc.node() != e.target() && nc.node() != skip);
      }
    }
  }

  /** Registers the grouping data providers for one group node with the given children. */
  public static void group(LayoutGraph g, Node group, Node[] children) {
    // Three maps are used. groups marks the group node, ids maps each node to itself, and parents
    // maps only the given children to the group.
    NodeMap groups = g.createNodeMap(), parents = g.createNodeMap(), ids = g.createNodeMap();
    groups.setBool(group, true);
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      // Each node serves as its own id, so a parent entry can hold the group node itself.
      ids.set(nc.node(), nc.node());
    }
    for (int i = 0; i < children.length; i++) {
      parents.set(children[i], group);
    }
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, groups);
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
  }

  /** Asserts that parallel segments of different edges that run side by side lie the distance apart. */
  private void assertApart(double distance) {
    Edge[] edges = graph.getEdgeArray();
    for (int i = 0; i < edges.length; i++) {
      for (int j = i + 1; j < edges.length; j++) {
        YPoint[] p = path(graph, edges[i]), q = path(graph, edges[j]);
        for (int k = 0; k + 1 < p.length; k++) {
          for (int m = 0; m + 1 < q.length; m++) {
            // On axis 0, horizontal segments are compared and on axis 1 vertical ones. s[0..3]
            // holds the fixed coordinates of both segments and s[4..7] their running coordinates.
            for (int axis = 0; axis < 2; axis++) {
              double[] s = axis == 0 ? new double[] {p[k].y, p[k + 1].y, q[m].y, q[m + 1].y, p[k].x, p[k + 1].x, q[m].x, q[m + 1].x}
                  : new double[] {p[k].x, p[k + 1].x, q[m].x, q[m + 1].x, p[k].y, p[k + 1].y, q[m].y, q[m + 1].y};
              // The two running intervals must share more than 1e-6 of length, so segments that
              // only meet at an end are skipped: [0,100] and [100,200] give 100 < 99.999999, which
              // is false.
              boolean overlap = Math.max(Math.min(s[4], s[5]), Math.min(s[6], s[7])) < Math.min(Math.max(s[4], s[5]), Math.max(s[6], s[7])) - 1e-6;
              // Exact equality of both fixed coordinates selects segments that run along this
              // axis; a segment along the other axis or a slanted one never matches.
              if (s[0] == s[1] && s[2] == s[3] && overlap) {
                assertTrue(edges[i] + " and " + edges[j] + " lie apart", Math.abs(s[0] - s[2]) >= distance - 1e-6);
              }
            }
          }
        }
      }
    }
  }

  @Test
  public void routesAroundNodeInTheWayKeepingDistances() {
    // The three nodes lie in a row 100 apart, so a straight a–c edge would cross b, and the two
    // parallel a–c edges also have to be kept apart.
    Node a = node(0, 0), b = node(100, 0), c = node(200, 0);
    Edge ac = graph.createEdge(a, c);
    graph.createEdge(a, c);
    graph.createEdge(a, b);
    graph.createEdge(b, c);
    new OrthogonalEdgeRouter().doLayout(graph);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      assertRoute(graph, ec.edge(), 10, null);
    }
    assertApart(10);
    // More than two points means ac bends around b instead of running straight through it.
    assertTrue(path(graph, ac).length > 2);
  }

  @Test
  public void routesOnlyTheSphereOfAction() {
    Node a = node(0, 0), b = node(100, 0), c = node(200, 0);
    Edge ac = graph.createEdge(a, c), ab = graph.createEdge(a, b), bc = graph.createEdge(b, c);
    // The hand-made bend at (50, 80) shows later whether ab was left alone.
    graph.setPath(ab, new YList(new Object[] {new YPoint(0, 0), new YPoint(50, 80), new YPoint(100, 0)}));
    EdgeMap selected = graph.createEdgeMap();
    selected.setBool(ac, true);
    graph.addDataProvider(Layouter.SELECTED_EDGES, selected);
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    // With value 2 and ac selected, the checks below expect only ac rerouted: ab keeps its three
    // hand-set points and bc its straight two.
    router.setSphereOfAction((byte) 2);
    router.doLayout(graph);
    assertRoute(graph, ac, 10, null);
    assertEquals(3, path(graph, ab).length);
    assertEquals(2, path(graph, bc).length);

    NodeMap selectedNodes = graph.createNodeMap();
    selectedNodes.setBool(a, true);
    graph.addDataProvider(Layouter.SELECTED_NODES, selectedNodes);
    // With value 4 and node a selected, ab, which ends at a, is rerouted, while bc still ends at
    // c's center (200, 0), so it stays untouched.
    router.setSphereOfAction((byte) 4);
    router.doLayout(graph);
    assertRoute(graph, ab, 10, null);
    assertEquals(new YPoint(200, 0), path(graph, bc)[1]);
  }

  @Test
  public void honoursPortConstraints() {
    Node a = node(0, 0), b = node(200, 0);
    Edge e = graph.createEdge(a, b);
    EdgeMap spc = graph.createEdgeMap(), tpc = graph.createEdgeMap();
    spc.set(e, PortConstraint.create(PortConstraint.NORTH));
    // The second argument makes the target constraint strong, so the given target point must be
    // kept.
    tpc.set(e, PortConstraint.create(PortConstraint.SOUTH, true));
    // A 30-high node's bottom border lies 15 below its center, so (5, 15) sits on b's south side.
    graph.setTargetPointRel(e, new YPoint(5, 15));
    graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, spc);
    graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, tpc);
    new OrthogonalEdgeRouter().doLayout(graph);
    YPoint[] p = path(graph, e);
    assertRoute(graph, e, 10, null);
    // -15 is a's top border (center 0, height 30), so the edge leaves northward, and the next
    // point lies higher still.
    assertEquals(-15, p[0].y, 1e-9);
    assertTrue(p[1].y < -15);
    // b's center (200, 0) plus the relative point (5, 15) gives (205, 15).
    assertEquals(new YPoint(205, 15), p[p.length - 1]);
    // The last segment arrives from below, as the south constraint asks.
    assertTrue(p[p.length - 2].y > 15);
  }

  @Test
  public void patternRouterTakesCheapestPatternOfAffectedEdges() {
    Node a = node(0, 0), b = node(200, 0), c = node(200, 200);
    Edge ab = graph.createEdge(a, b), ac = graph.createEdge(a, c), bc = graph.createEdge(b, c);
    EdgeMap affected = graph.createEdgeMap();
    affected.setBool(ab, true);
    affected.setBool(ac, true);
    graph.addDataProvider("affected", affected);
    OrthogonalPatternEdgeRouter router = new OrthogonalPatternEdgeRouter();
    // The router reads the affected edges from the provider registered under this custom key.
    router.setAffectedEdgesDPKey("affected");
    router.doLayout(graph);
    // a and b share y 0, so ab needs no bend, while ac from (0, 0) to (200, 200) needs one bend,
    // an L with three points.
    assertEquals(2, path(graph, ab).length);
    assertEquals(3, path(graph, ac).length);
    assertRoute(graph, ac, 0, null);
    // bc was not marked affected, so its source stays at b's center.
    assertEquals(new YPoint(200, 0), path(graph, bc)[0]);
  }

  @Test
  public void channelRouterSpreadsSegmentsOfOneChannel() {
    // Run 0 uses the router's default path finder and run 1 the orthogonal shortest-path finder,
    // on the same setup.
    for (int finder = 0; finder < 2; finder++) {
      graph.clear();
      Node a1 = node(0, 0), a2 = node(0, 50), a3 = node(0, 100);
      Node b1 = node(200, 30), b3 = node(200, 130);
      // The a1–b3 and a3–b1 edges cross, so their segments compete for one channel between x 0 and
      // x 200.
      graph.createEdge(a1, b3);
      graph.createEdge(a3, b1);
      graph.createEdge(a2, b3);
      ChannelEdgeRouter router = new ChannelEdgeRouter();
      if (finder == 1) {
        router.setPathFinderStrategy(new ChannelEdgeRouter.OrthogonalShortestPathPathFinder());
      }
      router.doLayout(graph);
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        assertRoute(graph, ec.edge(), 0, null);
      }
      // A distance of 1 only demands that no two parallel segments share one line.
      assertApart(1);
    }
  }

  @Test
  public void lastSegmentsAreSpreadWithinTheirTargetsReach() {
    // The target spans x -50..50 and y 200..240, so both last segments end on its top border.
    Node target = node(0, 220, 100, 40);
    Edge e1 = graph.createEdge(node(-200, 0, 20, 20), target);
    Edge e2 = graph.createEdge(node(-200, 40, 20, 20), target);
    // a node far below the channel, just right of it, is no obstacle for it
    node(13, 500, 20, 20);
    graph.setPath(e1, new YList(new Object[] {new YPoint(-190, 0), new YPoint(0, 0), new YPoint(0, 200)}));
    // The two vertical last segments lie at x 0 and x 1, just 1 apart, so the stage must spread
    // them.
    graph.setPath(e2, new YList(new Object[] {new YPoint(-190, 40), new YPoint(1, 40), new YPoint(1, 200)}));
    new OrthogonalSegmentDistributionStage().doLayout(graph);
    double x1 = path(graph, e1)[1].x, x2 = path(graph, e2)[1].x;
    // Index 1 is the bend that starts each vertical segment; together with the next check the pair
    // should land near -5 and 5.
    assertEquals(10, Math.abs(x1 - x2), 1e-6);
    // the pair stays around its place
    assertEquals(0, x1 + x2, 1);
  }

  @Test
  public void groupNodeRouterStageRoutesAroundGroups() {
    // The group spans x 0..200 and y 0..100. c1 and c2 lie inside it, x lies right of it and y
    // left of it, so the x–y edge has to pass the group.
    Node group = node(100, 50, 200, 100);
    Node c1 = node(35, 50), c2 = node(165, 50), x = node(315, 50), y = node(-135, 50);
    Edge xy = graph.createEdge(x, y), yc2 = graph.createEdge(y, c2);
    graph.createEdge(group, x);
    group(graph, group, new Node[] {c1, c2});
    new GroupNodeRouterStage(new OrthogonalEdgeRouter()).doLayout(graph);
    // After the run the graph still has exactly the nodes and edges that were built here.
    assertEquals(5, graph.N());
    assertEquals(3, graph.E());
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      // Edges other than xy end at the group or inside it, so the group is exempt for them; xy
      // must keep clear of it.
      assertRoute(graph, ec.edge(), 10, ec.edge() == xy ? null : group);
    }
    // y spans x -150..-120, so x < -120 rules out a start on y's right border, the side that faces
    // the group.
    assertTrue(path(graph, yc2)[0].x < -120);
  }

  @Test
  public void patchAndReducedStagesRouteLargerGraphs() {
    Node[][] grid = new Node[6][6];
    for (int i = 0; i < 36; i++) {
      // Node i is at column i / 6 and row i % 6, 100 apart in x and 80 in y; edges join each node
      // to its neighbours in both directions.
      grid[i / 6][i % 6] = node(i / 6 * 100, i % 6 * 80, 40, 30);
      if (i % 6 > 0) {
        graph.createEdge(grid[i / 6][i % 6 - 1], grid[i / 6][i % 6]);
      }
      if (i >= 6) {
        graph.createEdge(grid[i / 6 - 1][i % 6], grid[i / 6][i % 6]);
      }
    }
    // Two diagonal edges cross the whole grid and must find their way around the other nodes.
    graph.createEdge(grid[0][0], grid[5][5]);
    graph.createEdge(grid[0][5], grid[5][0]);
    PatchRouterStage patch = new PatchRouterStage(new OrthogonalEdgeRouter());
    patch.setActivationThreshold(20);
    patch.doLayout(graph);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      assertRoute(graph, ec.edge(), 10, null);
    }

    Edge[] edges = graph.getEdgeArray();
    EdgeMap selected = graph.createEdgeMap();
    selected.setBool(edges[7], true);
    // A straight center-to-center path, with edges[7] marked as selected, gives the router a
    // reason to reroute this edge.
    graph.setPath(edges[7], new YList(new Object[] {graph.getCenter(edges[7].source()), graph.getCenter(edges[7].target())}));
    graph.addDataProvider(Layouter.SELECTED_EDGES, selected);
    // The path of an unselected edge is saved here and compared point by point after the run.
    YPoint[] other = path(graph, edges[8]);
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    router.setSphereOfAction((byte) 2);
    ReducedSphereOfActionStage reduced = new ReducedSphereOfActionStage(router);
    reduced.setActivationThreshold(20);
    reduced.doLayout(graph);
    assertEquals(36, graph.N());
    assertRoute(graph, edges[7], 10, null);
    assertEquals(java.util.Arrays.asList(other), java.util.Arrays.asList(path(graph, edges[8])));
  }

  @Test
  public void patchTilesCoverNodesAtNegativeCoordinatesAndKeepOffBorderNodes() {
    // b spans x -15..-5 and y 5..15. n1 spans x -35..-25, and n2 spans x -25..-20 and y 5..35,
    // both left of b.
    Node b = node(-10, 10, 10, 10), n1 = node(-30, 10, 10, 10), n2 = node(-22.5, 20, 5, 30);
    NodeMap border = graph.createNodeMap();
    border.setBool(b, true);
    PatchRouterStage patch = new PatchRouterStage(new OrthogonalEdgeRouter());
    java.util.Set tiles = patch.createTiles(graph, border, 40);
    Node[] inner = {n1, n2};
    for (int i = 0; i < inner.length; i++) {
      NodeLayout nl = graph.getLayout(inner[i]);
      boolean covered = false;
      for (java.util.Iterator it = tiles.iterator(); it.hasNext(); ) {
        java.awt.geom.Rectangle2D r = (java.awt.geom.Rectangle2D) it.next();
        covered |= r.contains(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
        // (-15, 5, 10, 10) is exactly b's box, so no tile may reach into the border node.
        assertFalse(r + " covers the border node", r.intersects(-15, 5, 10, 10));
      }
      assertTrue(inner[i] + " is covered", covered);
    }
    // When every node is a border node, no tile is created.
    assertTrue(patch.createTiles(graph, y.util.DataProviders.createConstantDataProvider(Boolean.TRUE), 40).isEmpty());
  }

  @Test
  public void channelRouterRemovesItsTemporarySelection() {
    Node a = node(0, 0), b = node(200, 100);
    EdgeMap affected = graph.createEdgeMap();
    affected.setBool(graph.createEdge(a, b), true);
    graph.addDataProvider(ChannelEdgeRouter.AFFECTED_EDGES, affected);
    ChannelEdgeRouter router = new ChannelEdgeRouter();
    router.setPathFinderStrategy(new ChannelEdgeRouter.OrthogonalShortestPathPathFinder());
    router.doLayout(graph);
    assertRoute(graph, graph.firstEdge(), 0, null);
    // The graph had no SELECTED_EDGES provider before the run and must have none after it.
    assertNull(graph.getDataProvider(Layouter.SELECTED_EDGES));
  }

  @Test
  public void groupNodeRouterStageWithoutCoreLayouterRunsAsNoOp() {
    Node a = node(0, 0), b = node(200, 100);
    Edge e = graph.createEdge(a, b);
    GroupNodeRouterStage stage = new GroupNodeRouterStage();
    // Without a core layouter the stage still accepts the graph, and the edge keeps its two
    // points.
    assertTrue(stage.canLayout(graph));
    stage.doLayout(graph);
    assertEquals(2, path(graph, e).length);
  }

  @Test(expected = IllegalStateException.class)
  public void stagesNeedAnOrthogonalEdgeRouter() {
    // Wrapping a router other than OrthogonalEdgeRouter fails at layout time, even on an empty
    // graph.
    new PatchRouterStage(new OrthogonalPatternEdgeRouter()).doLayout(graph);
  }

  @Test
  public void snapStageMovesEdgeEndsOntoNodeBorders() {
    Node a = node(0, 0), b = node(100, 0);
    Edge e = graph.createEdge(a, b);
    graph.setPath(e, new YList(new Object[] {new YPoint(-50, 5), new YPoint(150, 40)}));
    new SnapOuterPortsToNodeBorderStage().doLayout(graph);
    // a spans x -15..15; the source end (-50, 5) lies left of it, so the test expects x -15 with y
    // 5 kept.
    assertEquals(new YPoint(-15, 5), path(graph, e)[0]);
    // b spans x 85..115 and y -15..15; (150, 40) lies right of and below it, so the test expects
    // b's corner (115, 15).
    assertEquals(new YPoint(115, 15), path(graph, e)[1]);
  }
}
