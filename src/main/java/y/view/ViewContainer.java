package y.view;

/**
 * Something that holds a {@link Graph2DView}, e.g. the view itself. View modes
 * and the undo manager find their view through it.
 */
public interface ViewContainer
{
  /**
   * Returns the view that is currently active in this container.
   */
  public Graph2DView getCurrentView();
}
