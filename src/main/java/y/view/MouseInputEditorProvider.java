package y.view;

/**
 * Finds a {@link MouseInputEditor} for a location in a view.
 */
public interface MouseInputEditorProvider {
  /**
   * Returns the editor for the world location (x, y), or <code>null</code>.
   * @param hitInfo what lies at the location
   */
  public MouseInputEditor findMouseInputEditor(Graph2DView view, double x, double y, HitInfo hitInfo);
}
