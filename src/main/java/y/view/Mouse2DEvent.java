package y.view;

import java.awt.event.MouseEvent;
import java.util.EventObject;

/**
 * A mouse event in world coordinates of a view.
 */
public class Mouse2DEvent extends EventObject {
  private final double x;
  private final double y;
  private final MouseEvent event;

  /**
   * Creates an event at the world location (x, y) for the given Swing event.
   */
  public Mouse2DEvent(Object source, double x, double y, MouseEvent event) {
    super(source);
    this.x = x;
    this.y = y;
    this.event = event;
  }

  /** Returns the world x coordinate. */
  public double getX() {
    return x;
  }

  /** Returns the world y coordinate. */
  public double getY() {
    return y;
  }

  /** Returns the id of the Swing event, e.g. {@link MouseEvent#MOUSE_CLICKED}. */
  public int getId() {
    return event.getID();
  }
}
