/*
 * Tests Graph2DView painting, zooming, centring and fitting, panning through an Overview drag, and
 * scrolling with Scroller and AutoDragViewMode. Its static helpers are shared with other view
 * tests: view makes a 400x300 view, mouse turns a world point into canvas pixels and dispatches
 * one event, and drag builds a press, two drag steps and a release. paint renders a component into
 * an RGB image, and white tests one pixel with alpha ignored.
 */
package y.view;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.Test;

import y.base.Node;

/** A Graph2DView shows its graph, zooms, scrolls; Overview, Scroller, AutoDragViewMode. */
public class Graph2DViewTest {
  /** A 400x300 view of a new graph. */
  public static Graph2DView view() {
    Graph2DView view = new Graph2DView();
    view.setSize(400, 300);
    return view;
  }

  /** Sends a mouse event at world point (x, y) with the given button (1 left, 3 right) to the canvas. */
  public static void mouse(Graph2DView view, int id, double x, double y, int button, int clicks) {
    JComponent c = view.getCanvasComponent();
    // Only button 1 gets the BUTTON1 mask; any other value is sent as button 3.
    int down = button == 1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
    // Only presses and drags carry the held-button modifier; releases and clicks carry none.
    int mods = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED ? down : 0;
    c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods,
        view.toViewCoordX(x), view.toViewCoordY(y), clicks, false,
        id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : button));
  }

  /** Press at (x1, y1), drag to (x2, y2) in two steps, release there. */
  public static void drag(Graph2DView view, double x1, double y1, double x2, double y2) {
    mouse(view, MouseEvent.MOUSE_PRESSED, x1, y1, 1, 1);
    mouse(view, MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, 1, 1);
    mouse(view, MouseEvent.MOUSE_DRAGGED, x2, y2, 1, 1);
    mouse(view, MouseEvent.MOUSE_RELEASED, x2, y2, 1, 1);
  }

  static BufferedImage paint(JComponent c) {
    BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
    c.paint(img.getGraphics());
    return img;
  }

  static boolean white(BufferedImage img, int x, int y) {
    // The alpha byte is masked off, so only the colour channels are compared with white.
    return (img.getRGB(x, y) & 0xffffff) == 0xffffff;
  }

  @Test
  public void paintsZoomsCentersAndFits() {
    Graph2DView view = view();
    Graph2D g = view.getGraph2D();
    Node n = g.createNode(100, 80);
    Node far = g.createNode(900, 700);
    BufferedImage img = paint(view);
    assertFalse(white(img, view.toViewCoordX(100), view.toViewCoordY(80)));
    // World point (200,200) holds no node, so the background shows there.
    assertTrue(white(img, view.toViewCoordX(200), view.toViewCoordY(200)));

    view.setZoom(2);
    view.setCenter(100, 80);
    assertEquals(2, view.getZoom(), 0);
    assertEquals(100, view.getCenter().getX(), 1e-9);
    int vx = view.toViewCoordX(100);
    // After centring on (100,100), world x 100 is expected at the canvas midpoint, within one
    // pixel.
    assertEquals(view.getCanvasComponent().getWidth() / 2, vx, 1);
    assertEquals(100, view.toWorldCoordX(vx), 1);
    assertEquals(80, view.toWorldCoordY(view.toViewCoordY(80)), 1);
    img = paint(view);
    assertFalse(white(img, vx, view.toViewCoordY(80)));
    // At zoom 2 the 400-pixel view spans only about 200 world units, so (900,700) is out of sight.
    assertFalse(view.getVisibleRect().contains(900, 700));

    view.fitContent();
    assertTrue(view.getZoom() < 1);
    Rectangle visible = view.getVisibleRect();
    assertTrue(visible.contains(g.getRealizer(n).getCenterX(), g.getRealizer(n).getCenterY()));
    assertTrue(visible.contains(g.getRealizer(far).getCenterX(), g.getRealizer(far).getCenterY()));
  }

  @Test
  public void overviewDragPansMainView() {
    Graph2DView view = view();
    Graph2D g = view.getGraph2D();
    g.createNode(0, 0);
    g.createNode(1000, 800);
    view.setCenter(200, 150);
    Overview overview = new Overview(view);
    overview.setSize(200, 160);
    // The overview is painted once before its visible rectangle is read.
    paint(overview);
    Rectangle all = g.getBoundingBox();
    assertTrue(overview.getVisibleRect().contains(all));
    Point2D c = view.getCenter();
    // A drag of (300,100) in the overview's world coordinates must move the main view's centre by
    // the same amount, within 10 units.
    drag(overview, c.getX(), c.getY(), c.getX() + 300, c.getY() + 100);
    assertEquals(c.getX() + 300, view.getCenter().getX(), 10);
    assertEquals(c.getY() + 100, view.getCenter().getY(), 10);
  }

  @Test
  public void scrollerAndAutoDragScroll() throws Exception {
    Graph2DView view = view();
    Scroller scroller = new Scroller(view, 0, 0);
    scroller.setDirection(30, 40);
    Point2D c = view.getCenter();
    scroller.actionPerformed(null);
    // The direction (30,40) has length 50 and unit vector (0.6,0.8); one tick is expected to move
    // the centre sqrt(50) along it.
    assertEquals(c.getX() + 0.6 * Math.sqrt(50), view.getCenter().getX(), 1e-6);
    assertEquals(c.getY() + 0.8 * Math.sqrt(50), view.getCenter().getY(), 1e-6);

    final AutoDragViewMode mode = new AutoDragViewMode();
    view.addViewMode(mode);
    double x0 = view.getViewPoint2D().getX();
    JComponent canvas = view.getCanvasComponent();
    // A drag with button 1 held at the canvas's rightmost pixel is expected to start automatic
    // scrolling to the right.
    canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK,
        canvas.getWidth() - 1, 150, 1, false, MouseEvent.NOBUTTON));
    // Polls at most 50 times, 50 ms apart (2.5 s in all), until the view point's x changes.
    for (int i = 0; i < 50 && view.getViewPoint2D().getX() == x0; i++) {
      Thread.sleep(50);
    }
    // the mode's timer ticks on the event thread: dispose it there
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        mode.dispose();
      }
    });
    // A larger x means the view scrolled right.
    assertTrue(view.getViewPoint2D().getX() > x0);
  }
}
