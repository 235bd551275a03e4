/*
 * Checks GraphTransformer's rotate, mirror and scale operations, the static translate, and
 * GraphZoomer's radial and rectangular zooms. Each test starts from two 20 by 20 nodes a at (0, 0)
 * and b at (100, 0) joined by e, and compares centers, bends and port points after one operation.
 */
package y.layout.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;

public class TransformerTest {
  private DefaultLayoutGraph g = new DefaultLayoutGraph();
  /**
   * Field initializers run in textual order, so g exists before node() uses it.
   */
  private Node a = node(0, 0);
  private Node b = node(100, 0);
  private Edge e = g.createEdge(a, b);

  private Node node(double cx, double cy) {
    Node v = g.createNode();
    g.setSize(v, 20, 20);
    g.setCenter(v, cx, cy);
    return v;
  }

  private void run(int operation) {
    // Both the angle and the factor are set each time, so one helper serves every operation.
    GraphTransformer t = new GraphTransformer();
    t.setOperation(operation);
    t.setRotationAngle(90);
    t.setScaleFactor(2);
    t.doLayout(g);
  }

  @Test
  public void rotatesNodesAndBends() {
    YList bends = new YList();
    bends.add(new YPoint(50, 40));
    g.setPoints(e, bends);
    run(GraphTransformer.ROTATE);
    // A 90-degree turn makes the horizontal pair vertical: same x, still 100 apart.
    assertEquals(g.getCenterX(a), g.getCenterX(b), 1e-6);
    assertEquals(100, Math.abs(g.getCenterY(a) - g.getCenterY(b)), 1e-6);
    YPoint bend = g.getLayout(e).getPoint(0);
    // The bend (50, 40) sat 40 off the a–b line and halfway along it, so after the turn it is 40
    // off in x and at the midpoint's y.
    assertEquals(40, Math.abs(bend.x - g.getCenterX(a)), 1e-6);
    assertEquals((g.getCenterY(a) + g.getCenterY(b)) / 2, bend.y, 1e-6);
  }

  @Test
  public void mirrorsNodesBendsAndPorts() {
    g.setCenter(b, 100, 60);
    g.setSourcePointRel(e, new YPoint(0, 10));
    run(GraphTransformer.MIRROR_XAXIS);
    // The y values 0 and 60 swap, and the source port's relative y 10 becomes -10.
    assertEquals(60, g.getCenterY(a), 1e-6);
    assertEquals(0, g.getCenterY(b), 1e-6);
    assertEquals(-10, g.getSourcePointRel(e).y, 1e-6);
  }

  @Test
  public void scalesAndTranslates() {
    run(GraphTransformer.SCALE);
    assertEquals(200, g.getCenterX(b) - g.getCenterX(a), 1e-6);
    double x = g.getCenterX(a);
    GraphTransformer.translate(g, 5, 7);
    assertEquals(x + 5, g.getCenterX(a), 1e-6);
    assertEquals(7, g.getCenterY(a), 1e-6);
  }

  @Test
  public void zoomSpreadsNodesNearTheFocus() {
    Node far = node(1000, 0);
    GraphZoomer zoomer = new GraphZoomer();
    zoomer.addRadialZoom(new YPoint(0, 0), 150, 300, 2);
    zoomer.doLayout(g);
    // b, 100 from the focus, moves to 200, twice its distance; a at the focus stays, and far is
    // still pushed outward.
    assertEquals(200, g.getCenterX(b), 1e-6);
    assertEquals(0, g.getCenterX(a), 1e-6);
    assertTrue(g.getCenterX(far) > 1000);
  }

  @Test
  public void rectangularZoomMovesNodesInYToo() {
    Node above = node(0, 50);
    Node aside = node(50, 25);
    GraphZoomer.zoomRectangular(g, 0, 0, 150, 300, 2, 2);
    // Both coordinates are doubled from the focus (0, 0): (0, 50) goes to (0, 100), and (50, 25)
    // goes to (100, 50).
    assertEquals(100, g.getCenterY(above), 1e-6);
    assertEquals(100, g.getCenterX(aside), 1e-6);
    assertEquals(50, g.getCenterY(aside), 1e-6);
  }
}
