package y.view;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import y.anim.AnimationListener;

/**
 * Repaints only the parts of a {@link Graph2DView} that animated node realizers,
 * edge realizers and drawables cover. Animations add their items while they run and
 * remove them when they end; registered with an {@link y.anim.AnimationPlayer} as its
 * listener, the manager repaints after each step where the items are and where they
 * were at the step before.
 */
public class Graph2DViewRepaintManager implements AnimationListener {
  private final Graph2DView view;
  /** The animated items; one entry per add. */
  private final List items = new ArrayList();
  /** Where the items were painted at the last step, and where removed items were. */
  private Rectangle2D dirty = new Rectangle2D.Double(0, 0, -1, -1);
  private boolean invalid;

  /**
   * Creates a manager for the given view.
   */
  public Graph2DViewRepaintManager(Graph2DView view) {
    this.view = view;
  }

  /**
   * Returns the view this manager repaints.
   */
  public Graph2DView getView() {
    return view;
  }

  /** Adds a node realizer whose area is repainted at each step. */
  public void add(NodeRealizer nr) {
    items.add(nr);
  }

  /** Adds an edge realizer whose area is repainted at each step. */
  public void add(EdgeRealizer er) {
    items.add(er);
  }

  /** Adds a drawable whose area is repainted at each step. */
  public void add(Drawable d) {
    items.add(d);
  }

  /** Removes a node realizer; its area is repainted once more at the next step. */
  public void remove(NodeRealizer nr) {
    removeItem(nr);
  }

  /** Removes an edge realizer; its area is repainted once more at the next step. */
  public void remove(EdgeRealizer er) {
    removeItem(er);
  }

  /** Removes a drawable; its area is repainted once more at the next step. */
  public void remove(Drawable d) {
    removeItem(d);
  }

  /**
   * Makes the next step repaint the whole view, as after a change of zoom or center.
   */
  public void invalidate() {
    invalid = true;
  }

  /**
   * Repaints the whole view if invalidated or at the end of an animation (items may
   * be restored to their start when removed), else the area of the items now and at
   * the step before.
   */
  public void animationPerformed(int type) {
    final Rectangle2D r = new Rectangle2D.Double(0, 0, -1, -1);
    for (int i = 0; i < items.size(); i++) {
      addBounds(items.get(i), r);
    }
    if (invalid || type == END) {
      invalid = false;
      view.updateView();
    } else {
      union(dirty, r);
      if (!dirty.isEmpty()) {
        view.updateView(dirty.getX() - 1, dirty.getY() - 1, dirty.getWidth() + 2, dirty.getHeight() + 2);
      }
    }
    dirty = r;
  }

  private void removeItem(Object item) {
    if (items.remove(item)) {
      addBounds(item, dirty);
    }
  }

  private static void addBounds(Object item, Rectangle2D r) {
    if (item instanceof NodeRealizer) {
      ((NodeRealizer) item).calcUnionRect(r);
    } else if (item instanceof EdgeRealizer) {
      ((EdgeRealizer) item).calcUnionRect(r);
    } else {
      union(r, ((Drawable) item).getBounds());
    }
  }

  private static void union(Rectangle2D r, Rectangle2D add) {
    if (add.isEmpty()) {
      return;
    }
    if (r.isEmpty()) {
      r.setRect(add);
    } else {
      r.add(add);
    }
  }
}
