package y.view.hierarchy;

import java.awt.event.MouseEvent;

import y.base.YCursor;
import y.view.EditMode;
import y.view.Graph2D;
import y.view.HitInfo;
import y.view.NodeLabel;
import y.view.NodeRealizer;
import y.view.ViewMode;

/**
 * An edit mdoe that allows the creation of new edges and new bends inside
 * group nodes. Usually this EditMode is used in the context of management of
 * hierarchical graphs.
 * <br>
 * This HierarchyEditMode allows the creation
 * of new edges inside a group node if
 * <ul>
 *   <li>
 *     the edge starts OR ends on the borders of a group node.
 *	   </li>
 *   <li>
 *     the new edge starts OR ends on the node label of a group node.
 *   </li>
 * </ul>
 * Note that normal edit modes do not support the creation of edges starting or ending
 * inside a group node.
 * 
 * @see y.view.hierarchy.HierarchyCreateEdgeMode
 * @see y.view.hierarchy.HierarchyMoveSelectionMode
 */
public class HierarchyEditMode extends EditMode {
  private int groupBorderWidth = 10;
  private boolean createEdgeOnGroupNodeLabelEnabled = true;

  protected ViewMode createHotSpotMode() {
    return new HierarchyHotSpotMode();
  }

  protected ViewMode createCreateEdgeMode() {
    return new HierarchyCreateEdgeMode();
  }

  protected ViewMode createSelectionBoxMode() {
    return new HierarchySelectionBoxMode();
  }

  protected ViewMode createMoveSelectionMode() {
    return new HierarchyMoveSelectionMode();
  }

  protected boolean isCreateEdgeGesture(MouseEvent evPress, MouseEvent evDrag) {
    boolean result = super.isCreateEdgeGesture(evPress, evDrag);
    if (result) {
      Graph2D graph2D = getGraph2D();
      int gbw = getGroupBorderWidth();
      HierarchyManager hierarchyManager = HierarchyManager.getInstance(graph2D);
      if (hierarchyManager != null) {
        if (hierarchyManager.isGroupNode(pressedNode)) {
          NodeRealizer nr = graph2D.getRealizer(pressedNode);
          double x = translateX(evPress.getX());
          double y = translateY(evPress.getY());
          if (isCreateEdgeOnGroupNodeLabelEnabled()) {
            // iterate over all labels that hit the given coordinates.
            YCursor hitLabels = createLabelHitInfo(x, y).hitNodeLabels();

            while (hitLabels.ok()) {
              NodeLabel hb = (NodeLabel)hitLabels.current();
              if (hb.getNode() == pressedNode && nr.getLabel(0) == hb) {
                return true;
              }
              hitLabels.next();
            }
          }

          if (x < (nr.getX() + gbw) ||
              x > (nr.getX() + nr.getWidth() - gbw) ||
              y < (nr.getY() + gbw) ||
              y > (nr.getY() + nr.getHeight() - gbw)) {
            result = true;
          } else {
            result = false;
          }
        }
      }
    }
    return result;
  }

  /**
   * Creates a new HitInfo for handling the edge creation.
   * This method is called to obtain a HitInfo if a user initiates an edge creation.
   * A HitInfo object provides additional information (flags) about a position in the view coordinate system.
   * Subclasses may overwrite this method and return a HitInfo object other
   * than the default object to customize this mode in special cases.
   *
   * @param  x the x-coordinate of a position within the view coordinate system.
   * @param  y the y-coordinate of a position within the view coordinate system.
   * @return a HitInfo object that is calculated by using the given parameters.
   * @see    y.view.HitInfo
   */
  protected HitInfo createLabelHitInfo(double x, double y) {
    return new HitInfo(view, x, y, false, 5);
  }

  /**
   * Specifies the width of the border of a group node that allows creating an edge to or from this group node.
   * If the edge starts or ends inside resp. outside the border the edge is attached to or from children of the group node.
   * In the default case, the border has a width of 10 pixels.
   * @param gbw the new width of the border of the group node
   */
  public void setGroupBorderWidth(int gbw) {
    groupBorderWidth = gbw;
  }

  /**
   * Returns the width of the border of a group node.
   * If the edge starts or ends inside resp. outside the border the edge is attached to or from
   * children of the group node.
   */
  public int getGroupBorderWidth() {
    return groupBorderWidth;
  }

  /**
   * Specifies whether a new edge is allowed to start or end on a
   * group node's label.
   * @see #setCreateEdgeOnGroupNodeLabelEnabled
   */
  public boolean isCreateEdgeOnGroupNodeLabelEnabled() {
    return createEdgeOnGroupNodeLabelEnabled;
  }

  /**
   * Specifies whether a new edge is allowed to start or end on a
   * group node's label.
   * The default value is true. In this case, a created edge will always
   * be added to the group node e.g. when a new edge is started on the
   * label of a collapsed group node. If this property is set to false it will be
   * possible to create edges to children of a group node even if they originate
   * from the group nodes label.
   *
   */
  public void setCreateEdgeOnGroupNodeLabelEnabled(boolean enabled) {
    createEdgeOnGroupNodeLabelEnabled = enabled;
  }
}
