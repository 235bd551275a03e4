package y.view;

import java.awt.Graphics2D;

/**
 * Paints the background of a view below the graph.
 */
public interface BackgroundRenderer
{
  /**
   * Paints the background of the given world rectangle.
   */
  public void paint(Graphics2D gfx, int x, int y, int w, int h);
}
