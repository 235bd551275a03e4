package y.view;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

/**
 * Base class of the interaction modes of a {@link Graph2DView}.
 * A view mode listens to the mouse events of the view's canvas and passes them
 * on, translated to world coordinates, to hooks like
 * {@link #mousePressedLeft(double, double)} that subclasses override.
 * A mode can hand the current gesture over to a child mode
 * ({@link #setChild(ViewMode, MouseEvent, MouseEvent)}); the child gives it back
 * with {@link #reactivateParent()}.
 */
public class ViewMode implements MouseListener, MouseMotionListener
{
  /** The view this mode is working on. */
  protected Graph2DView view;
  /** The last mouse press and drag events received. */
  protected MouseEvent lastPressEvent;
  protected MouseEvent lastDragEvent;

  private ViewMode parent;
  private boolean editing;
  private boolean grabFocusEnabled = true;

  public ViewMode()
  {
  }

  /**
   * Creates a mode working on the current view of the given container.
   */
  public ViewMode(ViewContainer container)
  {
    this.view = container.getCurrentView();
  }

  /**
   * Sets the view this mode works on; called when the mode is added to a view.
   */
  public void setActiveView(Graph2DView view)
  {
    this.view = view;
  }

  /**
   * Called when this mode is added to (<code>true</code>) or removed from a view.
   * Removal forgets the events of the last gesture.
   */
  public void activate(boolean activate)
  {
    if (!activate) {
      lastPressEvent = null;
      lastDragEvent = null;
    }
  }

  /**
   * Returns the graph of the view.
   */
  public Graph2D getGraph2D()
  {
    return view.getGraph2D();
  }

  /**
   * Returns what lies at the given world coordinates.
   */
  public HitInfo getHitInfo(double x, double y)
  {
    return getGraph2D().getHitInfo(x, y);
  }

  /** Translates a view x-coordinate to a world x-coordinate. */
  public double translateX(int x)
  {
    return view.toWorldCoordX(x);
  }

  /** Translates a view y-coordinate to a world y-coordinate. */
  public double translateY(int y)
  {
    return view.toWorldCoordY(y);
  }

  /** Whether the view snaps coordinates to its grid. */
  public boolean isGridMode()
  {
    return view.getGridMode();
  }

  /** Returns x snapped to the grid if grid mode is on. */
  public double getGridX(double x)
  {
    return isGridMode() ? snap(x) : x;
  }

  /** Returns y snapped to the grid if grid mode is on. */
  public double getGridY(double y)
  {
    return isGridMode() ? snap(y) : y;
  }

  private double snap(double v)
  {
    double res = view.getGridResolution();
    return Math.floor(v / res + 0.5) * res;
  }

  /**
   * Whether the modifier key that changes the meaning of a gesture (Shift) was down.
   */
  protected boolean isModifierPressed(MouseEvent e)
  {
    return e != null && e.isShiftDown();
  }

  public void setEditing(boolean editing)
  {
    this.editing = editing;
  }

  /** Whether this mode is in the middle of an edit. */
  public boolean isEditing()
  {
    return editing;
  }

  /**
   * Ends the current edit and gives control back to the parent mode.
   */
  public void cancelEditing() throws UnsupportedOperationException
  {
    if (isEditing()) {
      setEditing(false);
      reactivateParent();
    }
  }

  /** Whether a mouse press gives the canvas the keyboard focus. */
  public boolean isGrabFocusEnabled()
  {
    return grabFocusEnabled;
  }

  public void setGrabFocusEnabled(boolean enabled)
  {
    this.grabFocusEnabled = enabled;
  }

  public void setParent(ViewMode parent)
  {
    this.parent = parent;
  }

  /**
   * Hands the current gesture to <code>child</code>: this mode leaves the view,
   * the child joins it and receives the given press and drag events (either may
   * be <code>null</code>).
   */
  public void setChild(ViewMode child, MouseEvent pressEvent, MouseEvent dragEvent)
  {
    child.setParent(this);
    view.removeViewMode(this);
    view.addViewMode(child);
    if (pressEvent != null) {
      child.mousePressed(pressEvent);
    }
    if (dragEvent != null) {
      child.mouseDragged(dragEvent);
    }
  }

  /**
   * Gives the view back to the parent mode, if this mode is active on its view
   * and has a parent.
   */
  public void reactivateParent()
  {
    if (parent != null && view != null && view.getViewModes().contains(this)) {
      Graph2DView v = view;
      v.removeViewMode(this);
      v.addViewMode(parent);
    }
  }

  //
  // mouse dispatch
  //

  public void mousePressed(MouseEvent e)
  {
    lastPressEvent = e;
    lastDragEvent = null;
    if (grabFocusEnabled) {
      view.getCanvasComponent().requestFocus();
    }
    double x = translateX(e.getX());
    double y = translateY(e.getY());
    if (SwingUtilities.isLeftMouseButton(e)) {
      if (e.isShiftDown()) {
        mouseShiftPressedLeft(x, y);
      } else {
        mousePressedLeft(x, y);
      }
    } else if (SwingUtilities.isRightMouseButton(e)) {
      mousePressedRight(x, y);
    }
  }

  public void mouseReleased(MouseEvent e)
  {
    double x = translateX(e.getX());
    double y = translateY(e.getY());
    if (SwingUtilities.isLeftMouseButton(e)) {
      if (e.isShiftDown()) {
        mouseShiftReleasedLeft(x, y);
      } else {
        mouseReleasedLeft(x, y);
      }
    } else if (SwingUtilities.isRightMouseButton(e)) {
      mouseReleasedRight(x, y);
    }
  }

  public void mouseDragged(MouseEvent e)
  {
    lastDragEvent = e;
    double x = translateX(e.getX());
    double y = translateY(e.getY());
    if (SwingUtilities.isLeftMouseButton(e)) {
      mouseDraggedLeft(x, y);
    } else if (SwingUtilities.isRightMouseButton(e)) {
      mouseDraggedRight(x, y);
    }
  }

  public void mouseClicked(MouseEvent e)
  {
    if (SwingUtilities.isLeftMouseButton(e)) {
      mouseClicked(translateX(e.getX()), translateY(e.getY()));
    }
  }

  public void mouseMoved(MouseEvent e)
  {
    mouseMoved(translateX(e.getX()), translateY(e.getY()));
  }

  public void mouseEntered(MouseEvent e)
  {
  }

  public void mouseExited(MouseEvent e)
  {
  }

  //
  // hooks in world coordinates, for subclasses
  //

  /** Left button pressed at (x, y). */
  public void mousePressedLeft(double x, double y)
  {
  }

  /** Left button pressed with Shift; by default the same as without. */
  public void mouseShiftPressedLeft(double x, double y)
  {
    mousePressedLeft(x, y);
  }

  /** Right button pressed at (x, y). */
  public void mousePressedRight(double x, double y)
  {
  }

  /** Left button released at (x, y). */
  public void mouseReleasedLeft(double x, double y)
  {
  }

  /** Left button released with Shift; by default the same as without. */
  public void mouseShiftReleasedLeft(double x, double y)
  {
    mouseReleasedLeft(x, y);
  }

  /** Right button released at (x, y). */
  public void mouseReleasedRight(double x, double y)
  {
  }

  /** Mouse dragged to (x, y) with the left button down. */
  public void mouseDraggedLeft(double x, double y)
  {
  }

  /** Mouse dragged to (x, y) with the right button down. */
  public void mouseDraggedRight(double x, double y)
  {
  }

  /** Left button clicked at (x, y). */
  public void mouseClicked(double x, double y)
  {
  }

  /** Mouse moved to (x, y) with no button down. */
  public void mouseMoved(double x, double y)
  {
  }
}
