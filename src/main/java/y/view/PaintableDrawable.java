package y.view;

import java.awt.Graphics2D;

/**
 * A {@link Drawable} that also offers a fast, less detailed rendering
 * used when the view is zoomed out below its paint detail threshold.
 */
public interface PaintableDrawable extends Drawable {
  /** Paints this drawable quickly with reduced detail. */
  public void paintSloppy(Graphics2D g);
}
