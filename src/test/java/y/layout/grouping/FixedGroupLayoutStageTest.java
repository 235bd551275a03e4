/*
 * Checks FixedGroupLayoutStage with a core layouter that only sees the top level of a grouped
 * graph. The first test lets the core move the group and the outside node, then expects the
 * group's content to keep its position relative to the group and the edge into the group to be
 * routed to it. The second test runs only canLayout and expects the relative target port of the
 * edge that enters the group to stay as set.
 */
package y.layout.grouping;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.router.RouterTest;

public class FixedGroupLayoutStageTest {
  private final DefaultLayoutGraph graph = new DefaultLayoutGraph();

  @Test
  public void keepsGroupContentAndRoutesEdgesIntoIt() {
    final Node group = RouterTest.node(graph, 100, 50, 200, 100), outside = RouterTest.node(graph, 315, 50, 30, 30);
    Node c1 = RouterTest.node(graph, 35, 50, 30, 30), c2 = RouterTest.node(graph, 165, 50, 30, 30);
    Edge into = graph.createEdge(outside, c1);
    graph.createEdge(c1, c2);
    RouterTest.group(graph, group, new Node[] {c1, c2});
    FixedGroupLayoutStage stage = new FixedGroupLayoutStage();
    stage.setInterEdgeRoutingStyle(FixedGroupLayoutStage.ROUTING_STYLE_ORTHOGONAL);
    // The anonymous core both asserts what the stage shows it and decides where the group and the
    // outside node go.
    stage.setCoreLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph g) {
        return true;
      }

      public void doLayout(LayoutGraph g) {
        // sees the top level only: the group and the outside node
        assertEquals(2, g.N());
        // The expected child locations keep the children's offset from the group's corner: c1 ends
        // at (120, 235), 20 right of and 35 below the new corner (100, 200), and c2 at (250, 235),
        // 150 right of it.
        g.setLocation(group, 100, 200);
        g.setLocation(outside, 0, 0);
        // Clearing the paths leaves the route of the edge into the group to the stage and its
        // orthogonal routing style.
        LayoutTool.resetPaths(g);
      }
    });
    stage.doLayout(graph);
    // All four nodes are back after the run, including the children hidden from the core.
    assertEquals(4, graph.N());
    assertEquals(new YPoint(120, 235), graph.getLocation(c1));
    assertEquals(new YPoint(250, 235), graph.getLocation(c2));
    RouterTest.assertRoute(graph, into, 0, group);
  }

  @Test
  public void queryKeepsThePortsOfInterEdges() {
    final Node group = RouterTest.node(graph, 100, 50, 200, 100), outside = RouterTest.node(graph, 315, 50, 30, 30);
    Node c1 = RouterTest.node(graph, 35, 50, 30, 30);
    Edge into = graph.createEdge(outside, c1);
    // A target port offset of (5, 0) that the query must not change.
    graph.setTargetPointRel(into, new YPoint(5, 0));
    RouterTest.group(graph, group, new Node[] {c1});
    FixedGroupLayoutStage stage = new FixedGroupLayoutStage();
    stage.setCoreLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph g) {
        return true;
      }

      public void doLayout(LayoutGraph g) {
      }
    });
    // Only the query runs; its result is ignored, and the assertion checks that it left no side
    // effect on the port.
    stage.canLayout(graph);
    assertEquals(new YPoint(5, 0), graph.getTargetPointRel(into));
  }
}
