package y.layout.grouping;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.router.RouterTest;

public class FixedGroupLayoutStageTest {
  private final DefaultLayoutGraph graph = new DefaultLayoutGraph();

  private Node node(double x, double y, double w, double h) {
    Node v = graph.createNode();
    graph.setSize(v, w, h);
    graph.setLocation(v, x, y);
    return v;
  }

  @Test
  public void keepsGroupContentAndRoutesEdgesIntoIt() {
    final Node group = node(0, 0, 200, 100), outside = node(300, 35, 30, 30);
    Node c1 = node(20, 35, 30, 30), c2 = node(150, 35, 30, 30);
    Edge into = graph.createEdge(outside, c1);
    graph.createEdge(c1, c2);
    NodeMap groups = graph.createNodeMap(), parents = graph.createNodeMap(), ids = graph.createNodeMap();
    groups.setBool(group, true);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      ids.set(nc.node(), nc.node());
    }
    parents.set(c1, group);
    parents.set(c2, group);
    graph.addDataProvider(GroupingKeys.GROUP_DPKEY, groups);
    graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    FixedGroupLayoutStage stage = new FixedGroupLayoutStage();
    stage.setInterEdgeRoutingStyle(FixedGroupLayoutStage.ROUTING_STYLE_ORTHOGONAL);
    stage.setCoreLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph g) {
        return true;
      }

      public void doLayout(LayoutGraph g) {
        // sees the top level only: the group and the outside node
        assertEquals(2, g.N());
        g.setLocation(group, 100, 200);
        g.setLocation(outside, 0, 0);
        LayoutTool.resetPaths(g);
      }
    });
    stage.doLayout(graph);
    assertEquals(4, graph.N());
    assertEquals(new YPoint(120, 235), graph.getLocation(c1));
    assertEquals(new YPoint(250, 235), graph.getLocation(c2));
    RouterTest.assertRoute(graph, into, 0, group);
  }
}
