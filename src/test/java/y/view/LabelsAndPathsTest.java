/*
 * Tests how node and edge labels are placed by their label models, how edge paths are clipped at
 * node borders and arrows, and how shapes, shadows and a shape drawable are painted into an image.
 * Each test builds its scene in the shared graph g and checks coordinates or pixel colors that
 * follow from the node sizes it gives. Label placement is checked again after nodes move, because
 * label boxes follow their owner. The first test also writes a label to an object stream and reads
 * it back.
 */
package y.view;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.io.BadVersionException;
import y.layout.IntersectionCalculator;
import y.layout.LabelCandidate;

/** Labels with their models, edge paths, ports, shapes and painters. */
public class LabelsAndPathsTest {
  /**
   * JUnit makes a new instance for each test method, so every test starts with an empty graph.
   */
  private final Graph2D g = new Graph2D();

  @Test
  public void nodeLabelsArePlacedByTheirModels() throws Exception {
    // The node is 60 x 40 centered at (100, 100), so its upper-left corner is (70, 80) and its top
    // edge is at y = 80.
    Node n = g.createNode(100, 100, 60, 40, "label");
    NodeLabel l = g.getRealizer(n).getLabel();
    YRectangle box = l.getBox();
    assertEquals(100, box.x + box.width / 2, 1e-9);
    assertEquals(100, box.y + box.height / 2, 1e-9);
    l.setModel(NodeLabel.SIDES);
    l.setPosition(NodeLabel.N);
    // With the N side position the label's bottom sits 4 above the node's top edge at 80.
    assertEquals(80 - 4, l.getBox().y + l.getBox().height, 1e-9);
    l.setModel(NodeLabel.FREE);
    // The free offset counts from the node's upper-left corner: (70 − 10, 80 + 50) = (60, 130).
    l.setFreeOffset(-10, 50);
    assertEquals(new YPoint(60, 130), l.getBox().getLocation());
    g.setCenter(n, 0, 0);
    // After centering at the origin the corner is (−30, −20), and the same offset gives (−40, 30).
    assertEquals(new YPoint(-40, 30), l.getBox().getLocation());
    Node right = g.createNode(200, 0);
    g.createEdge(n, right);
    // The only edge leaves to the right, so the opposite side is the left: the box ends left of
    // the node's left edge at −30 and is centered on y = 0.
    l.setModel(NodeLabel.EDGE_OPPOSITE);
    assertTrue(l.getBox().x + l.getBox().width < -30);
    assertEquals(0, l.getBox().y + l.getBox().height / 2, 1e-9);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    l.setModel(NodeLabel.CORNERS);
    l.setPosition(NodeLabel.SE);
    l.write(out);
    // A stray byte is written after the label, so the second read starts at it and must fail with
    // BadVersionException.
    out.writeByte(9);
    out.close();
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    NodeLabel copy = new NodeLabel();
    copy.read(in);
    assertEquals("label", copy.getText());
    assertEquals(NodeLabel.SE, copy.getPosition());
    try {
      copy.read(in);
      fail();
    } catch (BadVersionException expected) {
    }
  }

  @Test
  public void autoRotationModelPlacesAndTurnsLabelsAlongTheEdge() {
    Edge e = g.createEdge(g.createNode(0, 0), g.createNode(200, 0));
    EdgeLabel l = g.getRealizer(e).getLabel();
    l.setText("edge");
    AutoRotationSliderEdgeLabelModel model = new AutoRotationSliderEdgeLabelModel();
    l.setLabelModel(model);
    YRectangle box = l.getBox();
    assertEquals(100, box.x + box.width / 2, 1e-9);
    assertEquals(0, box.y + box.height / 2, 1e-9);
    assertEquals(0, model.getRotationAngle(l), 1e-9);
    // Moving the target to (0, 200) turns the edge vertical; the label turns by π/2, so its box
    // height becomes the label width and its center is the edge midpoint y = 100.
    g.setCenter(e.target(), 0, 200);
    assertEquals(Math.PI / 2, model.getRotationAngle(l), 1e-9);
    assertEquals(l.getWidth(), l.getBox().height, 1e-9);
    assertEquals(100, l.getBox().y + l.getBox().height / 2, 1e-9);
  }

  @Test
  public void autoRotationModelHandlesTouchingNodesAndSpreadsCandidates() {
    AutoRotationSliderEdgeLabelModel model = new AutoRotationSliderEdgeLabelModel();
    // Two 30 x 30 nodes centered at x = 0 and x = 30 touch at x = 15, so the label centers on that
    // touching point even though no edge part is visible.
    Edge touching = g.createEdge(g.createNode(0, 0, 30, 30, ""), g.createNode(30, 0, 30, 30, ""));
    EdgeLabel l = g.getRealizer(touching).getLabel();
    l.setText("edge");
    l.setLabelModel(model);
    assertEquals(15, l.getBox().x + l.getBox().width / 2, 1e-9);

    Edge e = g.createEdge(g.createNode(0, 100), g.createNode(200, 100));
    EdgeLabel l2 = g.getRealizer(e).getLabel();
    l2.setText("edge");
    l2.setLabelModel(model);
    // Between the borders at x = 15 and x = 185 the 170-long visible part holds six candidates
    // spaced 170 / 5 = 34 apart, centered at 15, 49, 83, 117, 151 and 185.
    YList candidates = model.getLabelCandidates(l2, g.getEdgeLayout(e),
        g.getNodeLayout(e.source()), g.getNodeLayout(e.target()));
    assertEquals(6, candidates.size());
    for (int i = 0; i < candidates.size(); i++) {
      YRectangle box = ((LabelCandidate) candidates.get(i)).getBoundingBox();
      assertEquals(15 + i * 34, box.x + box.width / 2, 1e-9);
    }
  }

  @Test
  public void pathsEndAtNodeBordersAndArrows() {
    Node a = g.createNode(0, 0);
    Edge e = g.createEdge(a, g.createNode(100, 0));
    EdgeRealizer er = g.getRealizer(e);
    er.setTargetArrow(Arrow.STANDARD);
    GeneralPath path = new GeneralPath();
    Point2D src = new Point2D.Double();
    Point2D tgt = new Point2D.Double();
    // Default nodes are 30 wide, so the clipped path runs from the source border at 15 to the
    // target border at 85. It ends a further arrow length short, leaving room for the target
    // arrow.
    byte clip = new PolyLinePathCalculator().calculatePath(er, er.bends, path, src, tgt);
    assertEquals(8, clip);
    assertEquals(0, src.distance(15, 0), 1e-6);
    assertEquals(0, tgt.distance(85, 0), 1e-6);
    assertEquals(85 - Arrow.STANDARD.getArrowLength(), path.getCurrentPoint().getX(), 1e-3);
    // containsSeg reports 1 for a point 2 away from the segment and 0 for one 20 away.
    assertEquals(1, er.containsSeg(50, 2));
    assertEquals(0, er.containsSeg(50, 20));

    Edge loop = g.createEdge(a, a);
    EdgeRealizer lr = g.getRealizer(loop);
    // For a self-loop the calculator adds one bend at y = −40 above the node, and the path reaches
    // up to it.
    new PolyLinePathCalculator().calculatePath(lr, lr.bends, path, src, tgt);
    assertEquals(1, lr.bendCount());
    assertEquals(-40, lr.getBend(0).getY(), 0);
    assertTrue(path.getBounds2D().getMinY() < -39);

    Port p = er.getSourcePort();
    p.setOffsets(5, -5);
    assertEquals(5, p.getX(g.getRealizer(a)), 0);
    // The source port now sits at (5, −5). The line from it to the target center (100, 0) climbs 5
    // over 95, so at the border x = 15 it has y = −5 + 5·10/95.
    assertEquals(0, er.getSourceIntersection().distance(15, -5 + 5 * 10 / 95.0), 1e-6);
  }

  @Test
  public void intersectionCalculatorFindsTheBorderOfTheNodeShape() {
    ShapeNodeRealizer ellipse = new ShapeNodeRealizer(ShapeNodeRealizer.ELLIPSE);
    ellipse.setSize(100, 100);
    Node a = g.createNode(ellipse);
    g.setCenter(a, 0, 0);
    Edge e = g.createEdge(a, g.createNode(300, 300));
    IntersectionCalculator ic = (IntersectionCalculator) new NodeRealizerIntersectionCalculator(g, true).get(e);
    // Moving from (50, 50) toward the center of the radius-50 circle, the border is met at 50·√½ ≈
    // 35.36 on both axes.
    YPoint p = ic.calculateIntersectionPoint(ellipse, 50, 50, -Math.sqrt(.5), -Math.sqrt(.5));
    assertEquals(50 * Math.sqrt(.5), p.x, 0.5);
    assertEquals(p.x, p.y, 0.5);
  }

  @Test
  public void mutableGeneralPathIsAnEditableShape() {
    MutableGeneralPath path = new MutableGeneralPath();
    path.moveTo(0, 0);
    MutableGeneralPath.Segment corner = path.lineTo(100, 0);
    path.lineTo(100, 100);
    path.close();
    assertTrue(path.contains(90, 10));
    assertFalse(path.contains(10, 90));
    // Adding a segment to (100, 50) at corner and then removing corner leaves (0, 0), (100, 50),
    // (100, 100). (90, 10) lies above the new first side, which passes y = 45 at x = 90, so it is
    // now outside.
    path.lineTo(corner, 100, 50);
    path.remove(corner);
    assertEquals(new Rectangle2D.Double(0, 0, 100, 100), path.getBounds2D());
    assertFalse(path.contains(90, 10));
  }

  @Test
  public void shapesAndShadowsArePainted() {
    BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
    Graphics2D gfx = img.createGraphics();
    new ShapeDrawable(new Rectangle2D.Double(0, 0, 20, 20), Color.red).paint(gfx);
    GenericNodeRealizer nr = new GenericNodeRealizer();
    nr.setFrame(40, 40, 30, 30);
    nr.setFillColor(Color.blue);
    ShadowNodePainter shadow = new ShadowNodePainter(new ShapeNodePainter());
    // The node fills 40..70 on both axes. The shadow, shifted by 8, covers 48..78, so (74, 74)
    // shows only the dark, partly opaque shadow, and (90, 20) stays fully transparent.
    shadow.setShadowDistance(8, 8);
    shadow.paint(nr, gfx);
    gfx.dispose();
    assertEquals(Color.red.getRGB(), img.getRGB(10, 10));
    assertEquals(Color.blue.getRGB(), img.getRGB(55, 55));
    Color shade = new Color(img.getRGB(74, 74), true);
    assertTrue(shade.getAlpha() > 20 && shade.getBlue() < 50);
    assertEquals(0, img.getRGB(90, 20) >>> 24);
  }

  @Test
  public void shapeDrawableFillsWithItsPaintAndGivesTheCallersPaintBack() {
    BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
    Graphics2D gfx = img.createGraphics();
    GradientPaint callers = new GradientPaint(0, 0, Color.green, 100, 0, Color.yellow);
    gfx.setPaint(callers);
    new ShapeDrawable(new Rectangle2D.Double(0, 0, 20, 20), Color.red, Color.blue, null, null).paint(gfx);
    // While painting the drawable uses its own fill, which shows as blue, and afterwards the
    // graphics hold the caller's gradient object again.
    assertSame(callers, gfx.getPaint());
    gfx.dispose();
    assertEquals(Color.blue.getRGB(), img.getRGB(10, 10));
  }
}
