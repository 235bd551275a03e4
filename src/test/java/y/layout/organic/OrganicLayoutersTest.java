/*
 * Runs the batch organic layouters and helpers of the package once each on small graphs, made by
 * OrganicGraphs or built in place. The tests then check geometry: no overlapping boxes, edge gaps
 * near a target, grouped children kept inside and near their groups, and group bounds that enclose
 * their children. Every test builds its own graph and layouter, so the tests share no state.
 */
package y.layout.organic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static y.layout.organic.OrganicGraphs.assertNoOverlaps;
import static y.layout.organic.OrganicGraphs.cycle;
import static y.layout.organic.OrganicGraphs.grid;
import static y.layout.organic.OrganicGraphs.meanEdgeGap;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviderAdapter;

public class OrganicLayoutersTest {
  @Test
  public void organicLayouterSpreadsGraphsAtThePreferredEdgeLength() {
    LayoutGraph ten = cycle(10);
    // Since cycle links node i to i + 1, the only in-edge of node 9 comes from node 8, so this
    // adds the chord 0-8.
    ten.createEdge(ten.firstNode(), ten.lastNode().firstInEdge().source());
    LayoutGraph[] graphs = {cycle(4), ten};
    for (int i = 0; i < graphs.length; i++) {
      Node first = graphs[i].firstNode();
      double x = graphs[i].getCenterX(first);
      new OrganicLayouter().doLayout(graphs[i]);
      assertNoOverlaps(graphs[i]);
      // For 30x30 nodes, meanEdgeGap takes (30 + 30 + 30 + 30) / 4 = 30 off each edge's node
      // distance, so a gap of 80 means distances of about 110.
      assertEquals(80, meanEdgeGap(graphs[i]), 25);
      // The first node must have moved, so a layouter that leaves the input alone cannot pass.
      assertTrue(Math.abs(graphs[i].getCenterX(first) - x) > 1e-3);
    }
  }

  @Test
  public void treeBeautifierFansHangingTreesOutward() {
    DefaultLayoutGraph graph = cycle(4);
    Node hub = graph.createNode();
    graph.createEdge(graph.firstNode(), hub);
    for (int i = 0; i < 3; i++) {
      // The hub hangs off node 0 of the cycle, with three leaves below it, forming a tree outside
      // the cycle.
      graph.createEdge(hub, graph.createNode());
    }
    OrganicLayouter layouter = new OrganicLayouter();
    layouter.setActivateTreeBeautifier(true);
    layouter.doLayout(graph);
    assertNoOverlaps(graph);
    // the tree edges are as long as the cycle edges and point away from the cycle
    double cycleEdge = LayoutTool.getNodeDistance(graph, graph.firstNode(), graph.firstNode().firstOutEdge().target());
    for (EdgeCursor ec = hub.outEdges(); ec.ok(); ec.next()) {
      assertEquals(cycleEdge, LayoutTool.getNodeDistance(graph, hub, ec.edge().target()), 1);
      // Each leaf must be farther from node 0 than the hub is.
      assertTrue(LayoutTool.getNodeDistance(graph, graph.firstNode(), ec.edge().target())
          > LayoutTool.getNodeDistance(graph, graph.firstNode(), hub));
    }
  }

  @Test
  public void gripPlacesNeighboursCloserThanOthers() {
    LayoutGraph graph = grid(6, 5);
    new GRIP().doLayout(graph);
    assertNoOverlaps(graph);
    double neighbours = 0;
    double others = 0;
    int count = 0;
    Node[] nodes = graph.getNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      for (int j = i + 1; j < nodes.length; j++) {
        if (graph.containsEdge(nodes[i], nodes[j]) || graph.containsEdge(nodes[j], nodes[i])) {
          // Every unordered pair is visited once and containsEdge is checked both ways. Dividing
          // by E therefore sums to the mean over the 49 grid edges (5 x 5 across, 6 x 4 down).
          neighbours += LayoutTool.getNodeDistance(graph, nodes[i], nodes[j]) / graph.E();
        } else {
          others += LayoutTool.getNodeDistance(graph, nodes[i], nodes[j]);
          count++;
        }
      }
    }
    // Mean edge length must be under half the mean distance of the 435 - 49 = 386 unlinked pairs.
    assertTrue(neighbours < others / count / 2);
  }

  @Test
  public void smartOrganicLayouterKeepsTheMinimalNodeDistance() {
    LayoutGraph graph = cycle(8);
    SmartOrganicLayouter layouter = new SmartOrganicLayouter();
    layouter.setDeterministic(true);
    layouter.setPreferredEdgeLength(20);
    layouter.setMinimalNodeDistance(25);
    layouter.doLayout(graph);
    // nodes as large as they are plus the distance do not overlap
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // The grown boxes make assertNoOverlaps fail only for a gap below 24.97 in both x and y.
      // (54.98 + 54.98) / 2 - 0.01 = 54.97 between centres, less the original width of 30, leaves
      // the minimal distance of 25 minus rounding slack.
      graph.setSize(nc.node(), 30 + 25 - 0.02, 30 + 25 - 0.02);
    }
    assertNoOverlaps(graph);
  }

  @Test
  public void removeOverlapsLayoutStageSeparatesOnlyOverlappingNodes() {
    DefaultLayoutGraph graph = new DefaultLayoutGraph();
    Node[] nodes = new Node[8];
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = graph.createNode();
      graph.setSize(nodes[i], 30, 30);
      // Node i sits at (150i, (i % 3) x 400). Node 1 is then moved onto node 0 at (0, 0), making
      // that pair the only overlap.
      graph.setCenter(nodes[i], i * 150, i % 3 * 400);
    }
    graph.setCenter(nodes[1], 10, 5);
    new RemoveOverlapsLayoutStage(0).doLayout(graph);
    assertNoOverlaps(graph);
    // Nodes 2 to 7 overlapped nothing and must stay within 1 of their places.
    for (int i = 2; i < nodes.length; i++) {
      assertEquals(i * 150, graph.getCenterX(nodes[i]), 1);
      assertEquals(i % 3 * 400, graph.getCenterY(nodes[i]), 1);
    }
  }

  @Test
  public void groupedShuffleLayouterSeparatesNodesInsideTheirGroups() {
    DefaultLayoutGraph graph = new DefaultLayoutGraph();
    Node[] groups = {graph.createNode(), graph.createNode()};
    NodeMap parents = graph.createNodeMap();
    NodeMap isGroup = graph.createNodeMap();
    isGroup.setBool(groups[0], true);
    isGroup.setBool(groups[1], true);
    NodeList[] children = {new NodeList(), new NodeList()};
    for (int i = 0; i < 6; i++) {
      Node child = graph.createNode();
      graph.setSize(child, 30, 30);
      // Children 0-2 start at (0,0), (5,5) and (10,0), and children 3-5 at (300,5), (305,0) and
      // (310,5). The 30x30 boxes in each group almost coincide, while the groups start 300 apart.
      graph.setCenter(child, i / 3 * 300 + i % 3 * 5, i % 2 * 5);
      parents.set(child, groups[i / 3]);
      children[i / 3].add(child);
    }
    graph.createEdge(children[0].firstNode(), children[1].firstNode());
    // Each node is its own ID, so parents can map a child straight to its group node.
    graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object node) {
        return node;
      }
    });
    graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    graph.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
    new GroupedShuffleLayouter().doLayout(graph);

    for (int g = 0; g < 2; g++) {
      // The check runs on a graph of only group g's children, so the group node that encloses them
      // is left out.
      assertNoOverlaps(new DefaultLayoutGraph(graph, children[g].nodes()));
      YRectangle bounds = graph.getRectangle(groups[g]);
      // the group encloses its children, which stay close together
      assertTrue(bounds.getWidth() + bounds.getHeight() < 200);
      for (NodeCursor nc = children[g].nodes(); nc.ok(); nc.next()) {
        // Only the children's centres are tested against the group box.
        assertTrue(bounds.contains(graph.getCenterX(nc.node()), graph.getCenterY(nc.node())));
      }
    }
    // Group 0 must end left of where group 1 begins, keeping the side order they started in.
    assertTrue(graph.getX(groups[0]) + graph.getWidth(groups[0]) < graph.getX(groups[1]));
  }

  @Test
  public void ellipticalGroupBoundsEncloseAllChildren() {
    DefaultLayoutGraph graph = cycle(5);
    Node group = graph.createNode();
    NodeList children = new NodeList(graph.nodes());
    // NodeList(graph.nodes()) also holds the group node, so it is taken out, leaving the five
    // cycle nodes.
    children.remove(group);
    Rectangle2D bounds = new EllipticalGroupBoundsCalculator().calculateBounds(graph, group, children);
    for (NodeCursor nc = children.nodes(); nc.ok(); nc.next()) {
      Node child = nc.node();
      // Tests each child's whole box, from its upper-left corner and size.
      assertTrue(bounds.contains(graph.getX(child), graph.getY(child), graph.getWidth(child), graph.getHeight(child)));
    }
  }

  @Test
  public void ellipticalGroupBoundsEncloseAChildStraightBelowTheirCenter() {
    DefaultLayoutGraph graph = new DefaultLayoutGraph();
    Node group = graph.createNode();
    Node wide = graph.createNode();
    graph.setSize(wide, 31, 30);
    graph.setLocation(wide, 0, 0);
    Node below = graph.createNode();
    graph.setSize(below, 15, 30);
    // wide covers x 0..31, y 0..30 and below covers x 16..31, y 40..70, so together they fill the
    // box (0, 0, 31, 70) asserted below.
    graph.setLocation(below, 16, 40);
    NodeList children = new NodeList();
    children.add(below);
    children.add(wide);
    Rectangle2D bounds = new EllipticalGroupBoundsCalculator().calculateBounds(graph, group, children);
    assertTrue(bounds.toString(), bounds.contains(0, 0, 31, 70));
  }
}
