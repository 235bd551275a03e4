package y.view;

import java.awt.Graphics2D;

/**
 * Paints the elements of a {@link Graph2D}.
 */
public interface Graph2DRenderer
{
  /**
   * Paints the graph in full detail.
   */
  public void paint(Graphics2D gfx, Graph2D graph);

  /**
   * Paints the graph in a fast, less detailed way; used at small zoom levels.
   */
  public void paintSloppy(Graphics2D gfx, Graph2D graph);
}
