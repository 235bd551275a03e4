package y.view.hierarchy;

import java.awt.Insets;

/**
 * A feature of group node realizers that provides the closed state of the
 * group as well as its minimal insets and border insets.
 */
public interface GroupFeature
{

  /**
   * Return whether the group is closed or not.
   */
  public boolean isGroupClosed();

  /**
   * Set whether the group is closed or not.
   */
  public void setGroupClosed(boolean closed);

  /**
   * Updates the minimal insets.
   */
  public void setMinimalInsets(Insets insets);

  /**
   * Returns the minimal insets.
   */
  public Insets getMinimalInsets();

  /**
   * Updates the border insets.
   */
  public void setBorderInsets(Insets insets);

  /**
   * Returns the border insets.
   */
  public Insets getBorderInsets();
}
