package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;

import y.base.Edge;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;

/**
 * Creates an edge interactively. The gesture starts with a press on the source
 * node; a rubber band line follows the mouse. Releasing (or clicking) on
 * another node creates the edge. Releasing on a point that
 * {@link #acceptBend(Node, Node, double, double)} accepts adds a bend there
 * and the gesture goes on. A right click cancels it, as does a release on the
 * source node before any bend was placed.
 */
public class CreateEdgeMode extends ViewMode
{
  private Node source;
  private final YList bends = new YList();
  private double mouseX;
  private double mouseY;
  private final Drawable rubberBand = new Drawable() {
    public void paint(Graphics2D gfx) {
      gfx.setColor(Color.black);
      gfx.draw(createPath());
    }
    public Rectangle getBounds() {
      return createPath().getBounds();
    }
  };

  public CreateEdgeMode()
  {
  }

  public CreateEdgeMode(ViewContainer vc)
  {
    super(vc);
  }

  public void mousePressedLeft(double x, double y)
  {
    if (source == null) {
      source = getHitInfo(x, y).getHitNode();
      if (source == null) {
        reactivateParent();
        return;
      }
      bends.clear();
      mouseX = x;
      mouseY = y;
      view.addDrawable(rubberBand);
      setEditing(true);
    }
  }

  public void mousePressedRight(double x, double y)
  {
    finish(null);
  }

  public void mouseDraggedLeft(double x, double y)
  {
    mouseMoved(x, y);
  }

  public void mouseMoved(double x, double y)
  {
    if (source != null) {
      mouseX = getGridX(x);
      mouseY = getGridY(y);
      view.updateView();
    }
  }

  public void mouseReleasedLeft(double x, double y)
  {
    if (source == null) {
      return;
    }
    Node target = getHitInfo(x, y).getHitNode();
    if (acceptBend(source, target, x, y)) {
      bends.addLast(new YPoint(getGridX(x), getGridY(y)));
      view.updateView();
    } else if (target == source && bends.isEmpty()) {
      finish(null);
    } else {
      finish(target);
    }
  }

  /**
   * Decides whether a release at (newX, newY) over node <code>n</code> (or
   * <code>null</code>) adds a bend to the edge from <code>m</code> instead of
   * ending it. Accepts points over no node.
   */
  protected boolean acceptBend(Node m, Node n, double newX, double newY)
  {
    return n == null;
  }

  /**
   * Creates the edge from the source to <code>target</code> with the placed
   * bends, unless <code>target</code> is <code>null</code>; then ends the gesture.
   */
  private void finish(Node target)
  {
    Graph2D graph = getGraph2D();
    view.removeDrawable(rubberBand);
    if (target != null) {
      graph.firePreEvent();
      Edge e = graph.createEdge(source, target);
      EdgeRealizer er = graph.getRealizer(e);
      for (YCursor c = bends.cursor(); c.ok(); c.next()) {
        YPoint p = (YPoint) c.current();
        er.appendBend(p.x, p.y);
      }
      graph.firePostEvent();
    }
    source = null;
    bends.clear();
    setEditing(false);
    graph.updateViews();
    reactivateParent();
  }

  private GeneralPath createPath()
  {
    GeneralPath path = new GeneralPath();
    NodeRealizer nr = getGraph2D().getRealizer(source);
    path.moveTo((float) nr.getCenterX(), (float) nr.getCenterY());
    for (YCursor c = bends.cursor(); c.ok(); c.next()) {
      YPoint p = (YPoint) c.current();
      path.lineTo((float) p.x, (float) p.y);
    }
    path.lineTo((float) mouseX, (float) mouseY);
    return path;
  }
}
