package y.view;

import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Resizes a selected node by dragging one of its hot spots, the handles at its
 * corners and side centers. The sides next to the pressed hot spot follow the
 * mouse, the other sides stay.
 */
public class HotSpotMode extends ViewMode
{
  private NodeRealizer realizer;
  /** -1 the left (top) side moves, 1 the right (bottom) side moves, 0 none. */
  private int sideX;
  private int sideY;

  public HotSpotMode()
  {
  }

  public HotSpotMode(ViewContainer vc)
  {
    super(vc);
  }

  /**
   * Finds the selected node whose hot spot was pressed; without one, gives
   * control back to the parent mode.
   */
  public void mousePressedLeft(double x, double y)
  {
    Graph2D graph = getGraph2D();
    realizer = null;
    for (NodeCursor nc = graph.selectedNodes(); nc.ok() && realizer == null; nc.next()) {
      NodeRealizer nr = graph.getRealizer(nc.node());
      if (nr.hotSpotHit(x, y) != 0) {
        realizer = nr;
      }
    }
    if (realizer == null) {
      reactivateParent();
      return;
    }
    double w4 = realizer.getWidth() / 4;
    double h4 = realizer.getHeight() / 4;
    sideX = x < realizer.getX() + w4 ? -1 : x > realizer.getX() + realizer.getWidth() - w4 ? 1 : 0;
    sideY = y < realizer.getY() + h4 ? -1 : y > realizer.getY() + realizer.getHeight() - h4 ? 1 : 0;
    graph.backupRealizers(new NodeList(realizer.getNode()).nodes());
    realizer = graph.getRealizer(realizer.getNode());
    setEditing(true);
  }

  public void mouseDraggedLeft(double x, double y)
  {
    if (realizer != null) {
      resize(getGridX(x), getGridY(y));
      view.updateView();
    }
  }

  public void mouseReleasedLeft(double x, double y)
  {
    if (realizer != null) {
      resize(getGridX(x), getGridY(y));
      realizer = null;
      setEditing(false);
      view.updateWorldRect();
      getGraph2D().updateViews();
      reactivateParent();
    }
  }

  private void resize(double x, double y)
  {
    double minX = realizer.getX();
    double minY = realizer.getY();
    double maxX = minX + realizer.getWidth();
    double maxY = minY + realizer.getHeight();
    if (sideX < 0) {
      minX = Math.min(x, maxX - 1);
    } else if (sideX > 0) {
      maxX = Math.max(x, minX + 1);
    }
    if (sideY < 0) {
      minY = Math.min(y, maxY - 1);
    } else if (sideY > 0) {
      maxY = Math.max(y, minY + 1);
    }
    updateNodeRealizerBounds(realizer, minX, minY, maxX - minX, maxY - minY);
  }

  /**
   * Gives the realizer its new bounds; subclasses may restrict them.
   */
  protected void updateNodeRealizerBounds(NodeRealizer nr, double x, double y, double width, double height)
  {
    nr.setFrame(x, y, width, height);
  }
}
