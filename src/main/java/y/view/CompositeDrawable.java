package y.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A {@link Drawable} made of other drawables, painted in the order they were added.
 */
public class CompositeDrawable implements Drawable
{
  private final DrawableList drawables = new DrawableList();

  /**
   * Adds a drawable; <code>null</code> is ignored.
   */
  public void addDrawable(Drawable drawable)
  {
    if (drawable != null) {
      drawables.addLast(drawable);
    }
  }

  public void paint(Graphics2D gfx)
  {
    drawables.paint(gfx);
  }

  public Rectangle getBounds()
  {
    return drawables.getBounds();
  }
}
