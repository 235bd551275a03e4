/*
 * Checks the planarization classes on the nested prism and on K5, both built with the graph helper
 * of OrthogonalLayoutTest. GT planarizes a PlanarInformation made from a graph, hiding edges where
 * the graph is not planar. Face counts and the outer face are read from that PlanarInformation
 * afterwards, and one GT may process several in turn. FrameMaker adds a ring of frame nodes around
 * a graph and removes it again.
 */
package y.layout.planar;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.layout.DefaultLayoutGraph;
import y.layout.orthogonal.shape.OrthogonalLayoutTest;

/** The jobs of y.layout.planar: planar subgraph and frame. */
public class PlanarizationTest {
  @Test
  public void planarSubgraph() {
    DefaultLayoutGraph prism = OrthogonalLayoutTest.graph(OrthogonalLayoutTest.NESTED, OrthogonalLayoutTest.PRISM);
    PlanarInformation planar = new PlanarInformation(prism);
    GT gt = new GT();
    gt.createPlanarization(planar);
    assertEquals(0, gt.getHiddenEdges().size());
    // every edge comes with its reverse edge; Euler: V - E + F = 2
    assertEquals(2, prism.N() - prism.E() / 2 + planar.faceCount());

    // new double[10] puts all five K5 nodes at (0, 0).
    DefaultLayoutGraph k5 = OrthogonalLayoutTest.graph(new double[10], new int[]{
        0, 1, 0, 2, 0, 3, 0, 4, 1, 2, 1, 3, 1, 4, 2, 3, 2, 4, 3, 4});
    planar = new PlanarInformation(k5);
    gt = new GT();
    gt.createPlanarization(planar);
    assertTrue(gt.getHiddenEdges().size() >= 1);
    // Kept edges (E / 2, as each has a reverse) plus hidden ones must give back K5's 10 edges.
    assertEquals(10, k5.E() / 2 + gt.getHiddenEdges().size());
    assertEquals(2, k5.N() - k5.E() / 2 + planar.faceCount());
  }

  @Test
  public void frameAroundGraph() {
    DefaultLayoutGraph graph = OrthogonalLayoutTest.graph(OrthogonalLayoutTest.NESTED, OrthogonalLayoutTest.PRISM);
    FrameMaker maker = new FrameMaker();
    maker.createFrame(graph);
    assertTrue(graph.N() > 6 + 4);
    // the frame nodes form one cycle round the graph
    Node[] nodes = graph.getNodeArray();
    int seen = 1;
    Node prev = null;
    // Frame nodes come after the prism's and have index 6 and up; the walk starts at the first of
    // them.
    Node cur = nodes[6];
    do {
      Node next = null;
      int frameNeighbours = 0;
      for (NodeCursor nc = cur.neighbors(); nc.ok(); nc.next()) {
        if (nc.node().index() >= 6) {
          frameNeighbours++;
          // Takes the first frame neighbour other than the node just left, so the walk moves on
          // round the ring.
          next = nc.node() != prev && next == null ? nc.node() : next;
        }
      }
      assertEquals(2, frameNeighbours);
      // Each frame node must lie outside the box x 0..200, y 0..170 spanned by the NESTED centres.
      assertTrue(graph.getCenterX(cur) < 0 || graph.getCenterX(cur) > 200 || graph.getCenterY(cur) < 0 || graph.getCenterY(cur) > 170);
      prev = cur;
      cur = next;
      seen++;
    } while (cur != nodes[6]);
    // seen starts at 1 and also counts the return to the start, so N - 6 + 1 means every frame
    // node lies on this one ring.
    assertEquals(graph.N() - 6 + 1, seen);
    maker.deleteFrame(graph);
    assertEquals(6, graph.N());
  }

  @Test
  public void reusedPlanarizerTakesOuterFaceFromTheNewGraph() {
    GT gt = new GT();
    // The same GT first planarizes the prism and then a triangle; the outer face must be one of
    // the triangle's own faces.
    gt.createPlanarization(new PlanarInformation(OrthogonalLayoutTest.graph(OrthogonalLayoutTest.NESTED, OrthogonalLayoutTest.PRISM)));
    PlanarInformation planar = new PlanarInformation(OrthogonalLayoutTest.graph(new double[]{0, 0, 100, 0, 50, 80}, new int[]{0, 1, 1, 2, 2, 0}));
    gt.createPlanarization(planar);
    boolean own = false;
    for (YCursor c = planar.faces(); c.ok(); c.next()) {
      own |= c.current() == planar.getOuterFace();
    }
    assertTrue(own);
  }
}
