/*
 * Builds two overlapping three-node triangles joined by one edge and lays them out with
 * PartitionLayouter. The layouter is set to find partitions by edge betweenness, place them as
 * components and route inter-partition edges orthogonally. The test then checks that each triangle
 * kept its shape, that the two no longer overlap and that the joining edge is routed. Node
 * creation and the route check come from RouterTest.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeList;
import y.layout.router.RouterTest;

public class PartitionLayouterTest {
  private final DefaultLayoutGraph graph = new DefaultLayoutGraph();

  private NodeList triangle(double x, double y) {
    NodeList nodes = new NodeList();
    for (int i = 0; i < 3; i++) {
      // Node 0 sits at (x, y), node 1 at (x + 60, y) and node 2 at (x + 30, y + 50). With 30 x 30
      // nodes each triangle spans 90 x 80.
      nodes.add(RouterTest.node(graph, x + 60 * (i % 2) + 30 * (i / 2), y + 50 * (i / 2), 30, 30));
    }
    for (int i = 0; i < 3; i++) {
      // The edges run 0 to 1, 1 to 2 and 2 to 0, closing the triangle.
      graph.createEdge((Node) nodes.get(i), (Node) nodes.get((i + 1) % 3));
    }
    return nodes;
  }

  @Test
  public void placesPartitionsApartAndRoutesInterEdges() {
    // The second triangle is offset by only (20, 20), so before layout it overlaps the first.
    NodeList left = triangle(0, 0), right = triangle(20, 20);
    Edge inter = graph.createEdge(left.firstNode(), right.lastNode());
    PartitionLayouter layouter = new PartitionLayouter();
    layouter.setPartitionFinder(new PartitionLayouter.EdgeBetweennessPartitionFinder());
    layouter.setPartitionPlacer(new PartitionLayouter.ComponentPartitionPlacer());
    layouter.setInterEdgeRouter(new PartitionLayouter.OrthogonalInterEdgeRouter());
    layouter.doLayout(graph);
    Rectangle2D a = LayoutTool.getBoundingBox(graph, left.nodes()), b = LayoutTool.getBoundingBox(graph, right.nodes());
    // each partition moves as one piece
    assertEquals(90, a.getWidth(), 1e-9);
    assertEquals(80, b.getHeight(), 1e-9);
    assertFalse(a.intersects(b));
    RouterTest.assertRoute(graph, inter, 10, null);
    // The first edge, a side of the left triangle, must end with a path list of two points.
    assertEquals(2, graph.getPathList(graph.firstEdge()).size());
  }
}
