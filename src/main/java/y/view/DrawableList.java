package y.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import y.base.YCursor;
import y.base.YList;

/**
 * A list of {@link Drawable}s that are painted in list order.
 */
class DrawableList extends YList
{
  /**
   * Paints all drawables, the first one first.
   */
  void paint(Graphics2D gfx)
  {
    for (YCursor c = cursor(); c.ok(); c.next()) {
      ((Drawable) c.current()).paint(gfx);
    }
  }

  /**
   * Returns the union of the bounds of all drawables; an empty rectangle if
   * there are none.
   */
  Rectangle getBounds()
  {
    Rectangle bounds = new Rectangle();
    for (YCursor c = cursor(); c.ok(); c.next()) {
      Rectangle r = ((Drawable) c.current()).getBounds();
      if (bounds.isEmpty()) {
        bounds.setBounds(r);
      } else if (!r.isEmpty()) {
        bounds.add(r);
      }
    }
    return bounds;
  }
}
