package y.view.hierarchy;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;

/**
 * The ability of a group node realizer to keep its bounds around the bounds of
 * the group's children, enlarged by insets.
 */
public interface AutoBoundsFeature {
  /** Returns whether the bounds currently follow the children. */
  boolean isAutoBoundsEnabled();

  /** Switches the following of the children on or off. */
  void setAutoBoundsEnabled(boolean enabled);

  /** Returns the smallest bounds that hold the children and the auto bounds insets. */
  Rectangle2D getMinimalAutoBounds();

  /** Sets the space kept beyond the minimal auto bounds; the bounds follow at once. */
  void setAutoBoundsInsets(Insets insets);

  /** Returns the insets between the children and the border of the group. */
  Insets getAutoBoundsInsets();
}
