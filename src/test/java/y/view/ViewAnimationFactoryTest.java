/*
 * Tests the animations that ViewAnimationFactory creates for nodes, edges, drawables, the camera
 * and the whole graph, and the repaint manager they share. Instead of running a timer, each test
 * drives an AnimationObject by hand through initAnimation, calcFrame with a fraction from 0 to 1,
 * and disposeAnimation, in that order, then checks the values at mid-frame and at the end. The
 * structural effects reset, simulate and apply decide whether an animation's change is undone,
 * only shown, or kept in the graph afterwards. Helper graphs and shard drawables that an animation
 * adds to the graph's drawables are inspected directly.
 */
package y.view;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import y.anim.AnimationFactory;
import y.anim.AnimationListener;
import y.anim.AnimationObject;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.layout.DefaultEdgeLayout;
import y.layout.DefaultGraphLayout;
import y.layout.DefaultNodeLayout;
import y.util.DefaultMutableValue2D;

/** The animations of ViewAnimationFactory, frame values checked through calcFrame. */
public class ViewAnimationFactoryTest {
  final Graph2DView view = Graph2DViewTest.view();
  final Graph2D g = view.getGraph2D();
  /**
   * Every factory animation reports its repaint regions to this manager on the view.
   */
  final ViewAnimationFactory f = new ViewAnimationFactory(new Graph2DViewRepaintManager(view));
  final ViewAnimationFactory.StructuralEffect reset = ViewAnimationFactory.RESET_EFFECT,
      simulate = ViewAnimationFactory.SIMULATE_EFFECT, apply = ViewAnimationFactory.APPLY_EFFECT;

  static void begin(AnimationObject ao, double time) {
    ao.initAnimation();
    ao.calcFrame(time);
  }

  /**
   * The final frame is computed before dispose, so the state at fraction 1 is what dispose keeps
   * or resets.
   */
  static void end(AnimationObject ao) {
    ao.calcFrame(1);
    ao.disposeAnimation();
  }

  static void assertXY(double x, double y, double actualX, double actualY) {
    assertEquals(x, actualX, 1e-6);
    assertEquals(y, actualY, 1e-6);
  }

  static void assertAt(double x, double y, NodeRealizer nr) {
    assertXY(x, y, nr.getCenterX(), nr.getCenterY());
  }

  /** Plays ao by hand; while it runs the graph shows one more drawable, afterwards no longer. */
  void playWithDrawable(AnimationObject ao) {
    // The drawable count is taken before start, so the check holds whatever drawables the graph
    // already has.
    int before = g.drawables().size();
    begin(ao, 0.5);
    assertEquals(before + 1, g.drawables().size());
    end(ao);
    assertEquals(before, g.drawables().size());
  }

  @Test
  public void nodeAnimations() {
    NodeRealizer nr = g.getRealizer(g.createNode(0, 0, 40, 40, ""));
    // With reset the node is halfway, at (50, 25), during the run and back at (0, 0) after it.
    AnimationObject ao = f.move(nr, DefaultMutableValue2D.create(100, 50), reset, 100);
    begin(ao, 0.5);
    assertAt(50, 25, nr);
    end(ao);
    assertAt(0, 0, nr);
    end(f.move(nr, DefaultMutableValue2D.create(100, 50), apply, 100));
    assertAt(100, 50, nr);
    // Scaling 40 x 40 by 2 gives 60 x 60 halfway, and apply keeps 80 x 80.
    ao = f.scale(nr, DefaultMutableValue2D.create(2, 2), apply, 100);
    begin(ao, 0.5);
    assertXY(60, 60, nr.getWidth(), nr.getHeight());
    end(ao);
    // Halfway from 80 x 80 to 20 x 40 is 50 x 60; reset then restores 80 x 80.
    ao = f.resize(nr, DefaultMutableValue2D.create(20, 40), reset, 100);
    begin(ao, 0.5);
    assertXY(50, 60, nr.getWidth(), nr.getHeight());
    end(ao);
    assertXY(80, 80, nr.getWidth(), nr.getHeight());
    nr.setCenter(100, 50);
    NodeRealizer target = nr.createCopy();
    target.setSize(80, 40);
    target.setCenter(200, 150);
    target.setFillColor(Color.blue);
    nr.setFillColor(Color.red);
    // Halfway from (100, 50) to (200, 150) is (150, 100). From red to blue each channel is halved
    // to 127 from 255 and 0.
    ao = f.morph(nr, target, apply, 100);
    begin(ao, 0.5);
    assertAt(150, 100, nr);
    assertEquals(new Color(127, 0, 127), nr.getFillColor());
    end(ao);
    assertAt(200, 150, nr);
    assertEquals(Color.blue, nr.getFillColor());
    target.setSize(80, 60);
    // Only the size differs from the current state; reset restores the start, and the center stays
    // at (200, 150).
    ao = f.morph(nr, target, reset, 100);
    begin(ao, 1);
    ao.disposeAnimation();
    assertAt(200, 150, nr);
    nr.setFillColor(new Color(200, 50, 200));
    // Halfway through the blink the fill reads (150, 100, 150) and the width 85; after the end
    // both are back to (200, 50, 200) and 80.
    ao = f.blink(nr, 100);
    begin(ao, 0.5);
    assertEquals(new Color(150, 100, 150), nr.getFillColor());
    assertEquals(85, nr.getWidth(), 1e-9);
    end(ao);
    assertEquals(new Color(200, 50, 200), nr.getFillColor());
    assertEquals(80, nr.getWidth(), 1e-9);
  }

  @Test
  public void repaintManagerRepaintsWhereItemsAreAndWere() {
    final Rectangle2D[] repainted = new Rectangle2D[1];
    // The overridden updateView records the last region the manager asks to repaint.
    Graph2DView v = new Graph2DView() {
      public void updateView(double x, double y, double w, double h) {
        repainted[0] = new Rectangle2D.Double(x, y, w, h);
      }
    };
    Graph2DViewRepaintManager m = new Graph2DViewRepaintManager(v);
    NodeRealizer nr = v.getGraph2D().getRealizer(v.getGraph2D().createNode(0, 0));
    AnimationObject ao = new ViewAnimationFactory(m).move(nr, DefaultMutableValue2D.create(100, 0), apply, 100);
    begin(ao, 0.5);
    m.animationPerformed(AnimationListener.FRAME);
    // At the first frame the region covers the node at 50 but not its start at 0.
    assertTrue(repainted[0].contains(50, 0) && !repainted[0].contains(0, 0));
    ao.calcFrame(1);
    m.animationPerformed(AnimationListener.FRAME);
    // At the second frame the region covers both the node's last place at 50 and its current one
    // at 100.
    assertTrue(repainted[0].contains(50, 0) && repainted[0].contains(100, 0));
    ao.disposeAnimation();
    // a removed item is repainted once more where it was
    begin(new ViewAnimationFactory(m).move(nr, DefaultMutableValue2D.create(100, 20), apply, 100), 1);
    m.animationPerformed(AnimationListener.FRAME);
    assertTrue(repainted[0].contains(100, 20) && repainted[0].contains(100, 0) && !repainted[0].contains(50, 0));
  }

  @Test
  public void camera() {
    view.setZoom(1);
    AnimationObject ao = f.zoom(4, apply, 100);
    begin(ao, 0.5);
    // Zoom is interpolated geometrically: halfway from 1 to 4 gives √(1·4) = 2, not the arithmetic
    // 2.5.
    assertEquals(2, view.getZoom(), 1e-9);
    end(ao);
    assertEquals(4, view.getZoom(), 0);
    // A reset zoom ends where it began, at 4.
    end(f.zoom(1, reset, 100));
    assertEquals(4, view.getZoom(), 0);
    double x = view.getCenter().getX(), y = view.getCenter().getY();
    ao = f.moveCamera(DefaultMutableValue2D.create(x + 100, y + 50), 100);
    begin(ao, 0.5);
    assertXY(x + 50, y + 25, view.getCenter().getX(), view.getCenter().getY());
    end(ao);
    assertXY(x + 100, y + 50, view.getCenter().getX(), view.getCenter().getY());
  }

  @Test
  public void appearAndDisappear() {
    NodeRealizer nr = g.getRealizer(g.createNode(50, 50));
    Edge e = g.createEdge(nr.getNode(), g.createNode(150, 50));
    EdgeRealizer er = g.getRealizer(e);
    Drawable d = new ShapeDrawable(new Rectangle(0, 0, 20, 20), Color.red);
    // Entries 0–3 animate the node, 4–5 the edge and 6–9 the drawable d; the assertion below
    // checks the node for the first four and the edge for the next two.
    AnimationObject[] ins = {f.fadeIn(nr, 10), f.blurIn(nr, 10), f.implode(nr, 10), f.whirlIn(nr, 10),
        f.blurIn(er, 10), f.implode(er, 10), f.fadeIn(d, 10), f.blurIn(d, 10), f.implode(d, 10), f.whirlIn(d, 10)};
    for (int i = 0; i < ins.length; i++) {
      nr.setVisible(false);
      er.setVisible(false);
      playWithDrawable(ins[i]);
      assertTrue(i < 4 ? nr.isVisible() : i >= 6 || er.isVisible());
    }
    // With simulate, node and edge end hidden but stay in the graph; the same 0–3, 4–5, 6–9 split
    // as above applies.
    AnimationObject[] outs = {f.fadeOut(nr, simulate, 10), f.blurOut(nr, simulate, 10),
        f.explode(nr, simulate, 10), f.whirlOut(nr, simulate, 10), f.blurOut(er, simulate, 10),
        f.explode(er, simulate, 10), f.fadeOut(d, 10), f.blurOut(d, 10), f.explode(d, 10), f.whirlOut(d, 10)};
    for (int i = 0; i < outs.length; i++) {
      nr.setVisible(true);
      er.setVisible(true);
      playWithDrawable(outs[i]);
      assertFalse(i < 4 ? nr.isVisible() : i < 6 && er.isVisible());
    }
    playWithDrawable(f.fadeOut(nr, reset, 10));
    assertTrue(nr.isVisible());
    // an edge fades in through the alpha of its line color
    AnimationObject ao = f.fadeIn(er, 10);
    begin(ao, 0.5);
    assertEquals(127, er.getLineColor().getAlpha(), 1);
    end(ao);
    assertTrue(er.isVisible() && er.getLineColor().equals(Color.black));
    // With apply the exploded edge and the faded-out node are removed from the graph.
    playWithDrawable(f.explode(er, apply, 10));
    assertFalse(g.contains(e));
    playWithDrawable(f.fadeOut(nr, apply, 10));
    assertFalse(g.contains(nr.getNode()));
  }

  /** The moving middle node of the helper graph that an edge traversal shows in the graph. */
  double traversedX() {
    // The helper graph is the drawable the animation added; its node at index 2 is the one that
    // moves.
    Graph2D helper = (Graph2D) g.drawables().current();
    return helper.getRealizer(helper.getNodeArray()[2]).getCenterX();
  }

  @Test
  public void edgesAndPaths() {
    Edge e = g.createEdge(g.createNode(50, 50), g.createNode(150, 50));
    EdgeRealizer er = g.getRealizer(e);
    Rectangle b = er.getPath().getBounds();
    AnimationObject ao = f.extract(er, 100);
    begin(ao, 0.25);
    // A quarter of the way, the moving node has covered a quarter of the path's width from its
    // left side, while the real edge is hidden.
    assertEquals(b.getMinX() + 0.25 * b.getWidth(), traversedX(), 1);
    assertFalse(er.isVisible());
    end(ao);
    assertTrue(er.isVisible() && g.drawables().size() == 0);
    EdgeRealizer red = er.createCopy();
    red.setLineColor(Color.red);
    // Traversing with apply leaves the edge with the red copy's line color.
    playWithDrawable(f.traverseEdge(er, red, apply, 100));
    assertEquals(Color.red, er.getLineColor());
    ao = f.retract(er, apply, 100);
    begin(ao, 0.25);
    // Retract runs the other way, from the path's right side, and apply then removes the edge.
    assertEquals(b.getMaxX() - 0.25 * b.getWidth(), traversedX(), 1);
    end(ao);
    assertFalse(g.contains(e));
    NodeRealizer nr = g.getRealizer(g.createNode(0, 0));
    GeneralPath path = new GeneralPath();
    path.moveTo(0, 0);
    path.lineTo(30, 0);
    path.lineTo(30, 40);
    // The path is 30 + 40 = 70 long; halfway, 35 along it, is 5 down the second segment at (30,
    // 5).
    ao = f.traversePath(path, false, nr, 100);
    begin(ao, 0.5);
    assertAt(30, 5, nr);
    end(ao);
    assertAt(30, 40, nr);
  }

  @Test
  public void wholeGraphAppearsInOrder() {
    Node[] n = {g.createNode(0, 0), g.createNode(100, 0), g.createNode(200, 0)};
    EdgeRealizer er = g.getRealizer(g.createEdge(n[0], n[2]));
    AnimationObject ao = f.fadeIn(g, ViewAnimationFactory.LEFT_TO_RIGHT, false, 0.5, 1000);
    // Building the animation already hides nodes and edge, so they appear only as it runs.
    assertFalse(g.getRealizer(n[0]).isVisible() || er.isVisible());
    ao.initAnimation();
    double d = ao.preferredDuration();
    double[] times = {100, 300, 500};
    for (int t = 0; t < times.length; t++) {
      // Times are in milliseconds, divided by preferredDuration into fractions. Left to right,
      // node i must be visible exactly once t has reached its index.
      ao.calcFrame(times[t] / d);
      for (int i = 0; i < n.length; i++) {
        assertEquals(i <= t, g.getRealizer(n[i]).isVisible());
      }
    }
    end(ao);
    assertTrue(er.isVisible());
    // After the animation the node is back at its 30 width.
    assertEquals(30, g.getRealizer(n[2]).getWidth(), 0);
  }

  @Test
  public void layoutMorpherEndsAtTargetLayout() {
    Node a = g.createNode(0, 0), b = g.createNode(100, 0);
    Edge e = g.createEdge(a, b);
    g.getRealizer(e).appendBend(50, 50);
    DefaultGraphLayout layout = new DefaultGraphLayout();
    DefaultNodeLayout na = new DefaultNodeLayout(g.getRealizer(a)), nb = new DefaultNodeLayout(g.getRealizer(b));
    // Node a keeps its 30 x 30 size, so moving its corner to (185, 385) puts its center at (200,
    // 400), and halfway at (100, 200).
    na.setLocation(185, 385);
    nb.setSize(60, 40);
    layout.setNodeLayout(a, na);
    layout.setNodeLayout(b, nb);
    DefaultEdgeLayout el = new DefaultEdgeLayout();
    el.addPoint(0, 100);
    el.addPoint(100, 100);
    layout.setEdgeLayout(e, el);
    AnimationObject morpher = AnimationFactory.createEasedAnimation(new LayoutMorpher(view, layout));
    begin(morpher, 0.5);
    assertAt(100, 200, g.getRealizer(a));
    // b widens from 30 to 60, so 45 halfway.
    assertEquals(45, g.getRealizer(b).getWidth(), 1e-9);
    end(morpher);
    assertAt(200, 400, g.getRealizer(a));
    assertXY(60, 40, g.getRealizer(b).getWidth(), g.getRealizer(b).getHeight());
    // The one bend is replaced by the two points of the edge layout.
    assertEquals(2, g.getRealizer(e).bendCount());
    assertXY(100, 100, g.getRealizer(e).getBend(1).getX(), g.getRealizer(e).getBend(1).getY());
    // the view has followed the graph
    assertTrue(view.getVisibleRect().contains(g.getBoundingBox()));
  }

  @Test
  public void circularOrderFitsTheRequestedDuration() {
    g.createNode(0, 0);
    g.createNode(50, -50);
    g.createNode(100, 0);
    g.createNode(50, 50);
    AnimationObject ao = f.fadeIn(g, ViewAnimationFactory.CLOCKWISE, false, 0.5, 1000);
    // each node's sequence ends with a pause of 1 ms
    assertTrue(ao.preferredDuration() <= 1000 + 1);
  }

  /** One opaque 10 x 10 piece whose center rests at (100, 100). */
  static ViewAnimationSupport.ImplodeAnimation.ShardDrawable shard(boolean fadeIn, double threshold) {
    BufferedImage piece = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
    Graphics2D pg = piece.createGraphics();
    pg.setColor(Color.red);
    pg.fillRect(0, 0, 10, 10);
    pg.dispose();
    return new ViewAnimationSupport.ImplodeAnimation.ShardDrawable(new Rectangle(90, 90, 20, 20),
        new BufferedImage[]{piece}, new double[][]{{-5, -5, 0, 0, threshold}}, fadeIn);
  }

  static BufferedImage paint(Drawable d) {
    BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
    Graphics2D gfx = img.createGraphics();
    d.paint(gfx);
    gfx.dispose();
    return img;
  }

  @Test
  public void shardsFadeGradually() {
    ViewAnimationSupport.ImplodeAnimation.ShardDrawable d = shard(false, 0.5);
    d.setProgress(0.75);
    // The alpha is read from the top byte of the ARGB pixel at the piece's center.
    assertEquals(127, paint(d).getRGB(100, 100) >>> 24, 2);
    d = shard(true, 0.5);
    d.setProgress(0.25);
    assertEquals(127, paint(d).getRGB(100, 100) >>> 24, 2);
  }

  @Test
  public void shardBoundsFitThePaintedPiece() {
    ViewAnimationSupport.ImplodeAnimation.ShardDrawable d = shard(false, 1);
    d.setProgress(0.5);
    BufferedImage img = paint(d);
    Rectangle painted = null;
    // Every pixel with nonzero alpha is added to painted, giving the smallest rectangle around the
    // drawn piece.
    for (int y = 0; y < img.getHeight(); y++) {
      for (int x = 0; x < img.getWidth(); x++) {
        if (img.getRGB(x, y) >>> 24 != 0) {
          if (painted == null) {
            painted = new Rectangle(x, y, 1, 1);
          } else {
            painted.add(new Rectangle(x, y, 1, 1));
          }
        }
      }
    }
    Rectangle b = d.getBounds();
    assertTrue(b.contains(painted));
    // Growing by 2 checks that the reported bounds exceed the painted area by at most 2 pixels on
    // each side.
    painted.grow(2, 2);
    assertTrue(painted.contains(b));
  }

  /** Plays ao once and returns the arrows of the helper edges shown halfway. */
  List helperArrows(AnimationObject ao) {
    begin(ao, 0.5);
    Graph2D helper = (Graph2D) g.drawables().current();
    List arrows = new ArrayList();
    for (EdgeCursor ec = helper.edges(); ec.ok(); ec.next()) {
      arrows.add(helper.getRealizer(ec.edge()).getSourceArrow());
      arrows.add(helper.getRealizer(ec.edge()).getTargetArrow());
    }
    end(ao);
    return arrows;
  }

  @Test
  public void retractShowsTheSameArrowsOnEveryRun() {
    EdgeRealizer er = g.getRealizer(g.createEdge(g.createNode(50, 50), g.createNode(150, 50)));
    er.setTargetArrow(Arrow.STANDARD);
    AnimationObject ao = f.retract(er, reset, 100);
    List first = helperArrows(ao);
    assertTrue(first.contains(Arrow.STANDARD));
    // Playing the same retract object a second time must show the same helper arrows, including
    // the original STANDARD target arrow.
    assertEquals(first, helperArrows(ao));
  }
}
