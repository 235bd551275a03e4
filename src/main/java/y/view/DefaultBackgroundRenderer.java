package y.view;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Fills the background of a {@link Graph2DView} with the view's background color.
 */
public class DefaultBackgroundRenderer implements BackgroundRenderer
{
  private Graph2DView view;

  public DefaultBackgroundRenderer(Graph2DView view)
  {
    this.view = view;
  }

  /**
   * Sets the view whose background color is painted.
   */
  public void setGraph2DView(Graph2DView view)
  {
    this.view = view;
  }

  public void paint(Graphics2D gfx, int x, int y, int w, int h)
  {
    Color c = view != null ? view.getBackground() : null;
    gfx.setColor(c != null ? c : Color.white);
    gfx.fillRect(x, y, w, h);
  }
}
