package y.view;

/**
 * A view of a {@link Graph2D}. A Graph2D keeps its registered views and asks
 * them to repaint whenever it calls <code>updateViews</code>.
 */
public interface View
{
  /**
   * Repaints the whole view.
   */
  public void updateView();

  /**
   * Repaints the part of the view that shows the given world rectangle.
   */
  public void updateView(double x, double y, double w, double h);
}
