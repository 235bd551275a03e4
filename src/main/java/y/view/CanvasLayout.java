package y.view;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

/**
 * Lays out the children of a {@link Graph2DCanvas}: the overlay panel covers
 * the whole canvas, every other child (the label editor) gets its preferred
 * size at the editor location.
 */
class CanvasLayout implements LayoutManager
{
  private int editorX;
  private int editorY;

  /**
   * Sets the location of the label editor in view coordinates.
   */
  void setEditorLocation(int x, int y)
  {
    editorX = x;
    editorY = y;
  }

  public void layoutContainer(Container parent)
  {
    for (int i = 0; i < parent.getComponentCount(); i++) {
      Component c = parent.getComponent(i);
      if (c instanceof Graph2DCanvas.OverlayPanel) {
        c.setBounds(0, 0, parent.getWidth(), parent.getHeight());
      } else {
        Dimension d = c.getPreferredSize();
        c.setBounds(editorX, editorY, d.width, d.height);
      }
    }
  }

  public Dimension preferredLayoutSize(Container parent)
  {
    return parent.getSize();
  }

  public Dimension minimumLayoutSize(Container parent)
  {
    return new Dimension(0, 0);
  }

  public void addLayoutComponent(String name, Component comp)
  {
  }

  public void removeLayoutComponent(Component comp)
  {
  }
}
