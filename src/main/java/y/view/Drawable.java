package y.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * An object that paints itself into a graphics context and knows the
 * world-coordinate bounds it paints into.
 */
public interface Drawable {
  /** Paints this drawable. */
  public void paint(Graphics2D g);

  /** Returns the bounds this drawable paints into. */
  public Rectangle getBounds();
}
