package y.view;

import y.geom.YDimension;

/**
 * Tells the size limits of a node realizer, e.g. for interactive resizing and
 * for group layouts.
 */
public interface SizeConstraintProvider {
  /** Returns the minimum size, or <code>null</code> for none. */
  public YDimension getMinimumSize();

  /** Returns the maximum size. */
  public YDimension getMaximumSize();
}
