package y.view;

import java.awt.geom.Rectangle2D;

/**
 * Drags a rubber band box; on release the nodes and bends inside the box are
 * selected. Without Shift the previous selection is cleared first.
 */
public class SelectionBoxMode extends ViewMode
{
  private double startX;
  private double startY;
  private final Rectangle2D.Double box = new Rectangle2D.Double();

  public SelectionBoxMode()
  {
  }

  public SelectionBoxMode(ViewContainer vc)
  {
    super(vc);
  }

  public void mousePressedLeft(double x, double y)
  {
    startX = x;
    startY = y;
    box.setRect(x, y, 0, 0);
    view.setDrawingMode(2);
    view.getCanvas().setSelectionBoxBounds2D(box);
    setEditing(true);
  }

  public void mouseDraggedLeft(double x, double y)
  {
    if (isEditing()) {
      box.setFrameFromDiagonal(startX, startY, x, y);
      view.getCanvas().setSelectionBoxBounds2D(box);
      view.updateView();
    }
  }

  public void mouseReleasedLeft(double x, double y)
  {
    release(x, y, false);
  }

  public void mouseShiftReleasedLeft(double x, double y)
  {
    release(x, y, true);
  }

  private void release(double x, double y, boolean shift)
  {
    if (isEditing()) {
      box.setFrameFromDiagonal(startX, startY, x, y);
      view.setDrawingMode(0);
      setEditing(false);
      selectionBoxAction(new Rectangle2D.Double(box.x, box.y, box.width, box.height), shift);
      view.updateView();
      reactivateParent();
    }
  }

  /**
   * Selects the content of the box, after clearing the selection unless
   * <code>shiftMode</code> is set.
   */
  protected void selectionBoxAction(Rectangle2D.Double box, boolean shiftMode)
  {
    Graph2D graph = getGraph2D();
    graph.firePreEvent();
    if (!shiftMode) {
      graph.unselectAll();
    }
    graph.selectBoxContent(box.x, box.y, box.width, box.height);
    graph.firePostEvent();
  }
}
