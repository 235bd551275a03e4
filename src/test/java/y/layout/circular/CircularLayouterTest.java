/*
 * Checks circular layouts by building small graphs in the shared graph g, running
 * SingleCycleLayouter or CircularLayouter in one of its styles, and testing the geometry that
 * results. The helpers nodes and cycle create 30 by 30 nodes and their edges. The helpers center,
 * radius and assertEvenCircle measure node centers, so they only say something when called after
 * doLayout. JUnit 4 builds a new instance for each test method, so every test starts from an empty
 * g.
 */
package y.layout.circular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.organic.OrganicGraphs;

public class CircularLayouterTest
{
  /**
   * Shared by every helper and test; the layouters modify it in place.
   */
  DefaultLayoutGraph g = new DefaultLayoutGraph();

  private Node[] nodes(int n)
  {
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
      // Gives each node its own starting point, for example i = 3 gives (10, 62), so the circles
      // asserted later come from the layouter and not from the input. For i below 101 the x values
      // are distinct because 37 and 101 share no factor.
      g.setCenter(v[i], i * 37 % 101, i * 53 % 97);
    }
    return v;
  }

  private Node[] cycle(int n)
  {
    Node[] v = nodes(n);
    for (int i = 0; i < n; i++) {
      // The modulo closes the ring: for n = 6 the last edge runs from v[5] back to v[0].
      g.createEdge(v[i], v[(i + 1) % n]);
    }
    return v;
  }

  private YPoint center(Node[] v)
  {
    double x = 0, y = 0;
    for (int i = 0; i < v.length; i++) {
      // Averages the centers into the centroid; for points spaced evenly on a circle this is the
      // circle's center, which is what assertEvenCircle relies on.
      x += g.getCenterX(v[i]) / v.length;
      y += g.getCenterY(v[i]) / v.length;
    }
    return new YPoint(x, y);
  }

  /** Returns the largest distance of the nodes from their center. */
  private double radius(Node[] v)
  {
    double r = 0;
    for (int i = 0; i < v.length; i++) {
      r = Math.max(r, center(v).distanceTo(g.getCenter(v[i])));
    }
    return r;
  }

  /** Asserts the nodes lie evenly on one circle in the given order and returns its radius. */
  private double assertEvenCircle(Node[] v)
  {
    // c is the centroid and r the largest distance from it; requiring every node at distance r
    // means all lie on one circle.
    YPoint c = center(v);
    double r = radius(v), step = 0;
    for (int i = 0; i < v.length; i++) {
      YPoint p = g.getCenter(v[i]), q = g.getCenter(v[(i + 1) % v.length]);
      assertEquals(r, c.distanceTo(p), 1e-6);
      // Signed angle turned from node i to node i + 1 as seen from the center.
      double a = Math.atan2(q.y - c.y, q.x - c.x) - Math.atan2(p.y - c.y, p.x - c.x);
      // Folds the difference into the range from -pi to pi, so a step across the negative x axis,
      // from 170 to -170 degrees, counts as +20 degrees and not as -340.
      a = Math.IEEEremainder(a, 2 * Math.PI);
      // Keeps the signed step of the first pair; comparing all later steps with it forces one
      // turning direction around the whole circle.
      step = i == 0 ? a : step;
      // Each gap must be one n-th of a full turn, pi / 3 for the 6-cycle.
      assertEquals(2 * Math.PI / v.length, Math.abs(a), 1e-6);
      assertEquals(step, a, 1e-6);
    }
    return r;
  }

  @Test
  public void singleCycleLayouterPlacesACycleEvenlyOnACircle()
  {
    Node[] v = cycle(6);
    SingleCycleLayouter layouter = new SingleCycleLayouter();
    layouter.doLayout(g);
    assertEvenCircle(v);
    // With the automatic radius off, the second run must use exactly the fixed radius of 100.
    layouter.setAutomaticRadius(false);
    layouter.setFixedRadius(100);
    layouter.doLayout(g);
    assertEquals(100, assertEvenCircle(v), 1e-6);
  }

  @Test
  public void biconnectedComponentsMeetAtTheSharedNode()
  {
    // a is a triangle and b joins a[0] in a second triangle, so the graph has two biconnected
    // components that share only a[0].
    Node[] a = cycle(3), b = nodes(2);
    g.createEdge(a[0], b[0]);
    g.createEdge(b[0], b[1]);
    g.createEdge(b[1], a[0]);
    byte[] styles = {CircularLayouter.BCC_COMPACT, CircularLayouter.BCC_ISOLATED};
    for (int i = 0; i < styles.length; i++) {
      CircularLayouter layouter = new CircularLayouter();
      layouter.setLayoutStyle(styles[i]);
      layouter.doLayout(g);
      // the middles of the two circles' other nodes and the shared node lie on one line, that node between them
      YPoint s = g.getCenter(a[0]), ma = center(new Node[]{a[1], a[2]}), mb = center(b);
      // Equality in the triangle inequality, within 0.5, holds only when s lies on the segment
      // between the two midpoints.
      assertEquals(ma.distanceTo(mb), ma.distanceTo(s) + s.distanceTo(mb), 0.5);
      // The shared node lies farther from b's midpoint than b's own nodes do.
      assertTrue(s.distanceTo(mb) > radius(b));
      OrganicGraphs.assertNoOverlaps(g);
    }
  }

  @Test
  public void chainOfCyclesKeepsItsEdgesShort()
  {
    // four 4-cycles, each sharing a node with the next
    Node[] v = nodes(13);
    for (int i = 0; i < 12; i++) {
      g.createEdge(v[i], v[i + 1]);
    }
    for (int k = 0; k < 4; k++) {
      // Closes each path of three edges into a ring: k = 0 adds v[3] to v[0], giving ring 0-1-2-3,
      // and k = 1 adds v[6] to v[3], so neighbouring rings share v[3].
      g.createEdge(v[3 * k + 3], v[3 * k]);
    }
    CircularLayouter layouter = new CircularLayouter();
    layouter.setLayoutStyle(CircularLayouter.BCC_ISOLATED);
    layouter.doLayout(g);
    OrganicGraphs.assertNoOverlaps(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      // Ten node widths, 300, is the bound for every edge.
      assertTrue(g.getCenter(ec.edge().source()).distanceTo(g.getCenter(ec.edge().target())) < 10 * 30);
    }
  }

  @Test
  public void customGroupsEachGetACircle()
  {
    Node[] v = cycle(6);
    NodeMap groups = g.createNodeMap();
    for (int i = 0; i < 6; i++) {
      // Splits the cycle by parity into group 0 (v[0], v[2], v[4]) and group 1 (v[1], v[3], v[5]).
      groups.set(v[i], new Integer(i % 2));
    }
    g.addDataProvider(CircularLayouter.CIRCULAR_CUSTOM_GROUPS_DPKEY, groups);
    CircularLayouter layouter = new CircularLayouter();
    layouter.setLayoutStyle(CircularLayouter.CIRCULAR_CUSTOM_GROUPS);
    layouter.doLayout(g);
    Node[] even = {v[0], v[2], v[4]}, odd = {v[1], v[3], v[5]};
    for (int i = 0; i < 3; i++) {
      assertEquals(radius(even), center(even).distanceTo(g.getCenter(even[i])), 1e-6);
      assertEquals(radius(odd), center(odd).distanceTo(g.getCenter(odd[i])), 1e-6);
    }
    // The two circles are disjoint: their centers are farther apart than the sum of their radii.
    assertTrue(center(even).distanceTo(center(odd)) > radius(even) + radius(odd));
    // The layout must leave the six cycle edges as they were.
    assertEquals(6, g.E());
  }

  @Test
  public void organicPartitionsStayApart()
  {
    Node[][] grids = {nodes(16), nodes(16)};
    for (int k = 0; k < 2; k++) {
      for (int i = 0; i < 16; i++) {
        // Joins each cell to its left neighbour except in the first column, so i = 4 gets no
        // horizontal edge.
        if (i % 4 > 0) {
          g.createEdge(grids[k][i - 1], grids[k][i]);
        }
        if (i >= 4) {
          // Joins each cell to the one a row above, from the second row on.
          g.createEdge(grids[k][i - 4], grids[k][i]);
        }
      }
    }
    // A single bridge connects the two grids.
    g.createEdge(grids[0][15], grids[1][0]);
    CircularLayouter layouter = new CircularLayouter();
    layouter.setPartitionLayoutStyle(CircularLayouter.PARTITION_LAYOUTSTYLE_ORGANIC);
    layouter.doLayout(g);
    assertTrue(center(grids[0]).distanceTo(center(grids[1])) > radius(grids[0]) + radius(grids[1]));
    OrganicGraphs.assertNoOverlaps(g);
  }
}
