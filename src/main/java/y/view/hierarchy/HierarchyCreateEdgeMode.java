package y.view.hierarchy;

import y.base.Node;
import y.base.YCursor;
import y.view.CreateEdgeMode;
import y.view.HitInfo;
import y.view.NodeLabel;
import y.view.NodeRealizer;

/**
 * A simple ViewMode that creates new edges for editing. This ViewMode
 * supports the creation of new edges inside a group node if
 * <ul>
 * <li>the new edge starts or ends on the borders of the group node</li> or
 * <li>the new edge starts or ends on the node label of the group node</li>
 * </ul>
 * Note that default CreateEdgeMode does not support the creation of edges
 * starting or ending inside a group node.
 * <p>
 * Usually this ViewMode is applied using {@link HierarchyEditMode}
 *
 * @see y.view.hierarchy.HierarchyEditMode
 */
public class HierarchyCreateEdgeMode extends CreateEdgeMode {
  private int groupBorderWidth = 10;
  private boolean connectOnGroupNodeLabelEnabled = true;

  /**
   * Creates and initializes <code>HierarchyCreateEdgeMode</code>
   */
  public HierarchyCreateEdgeMode() {
    super();
  }


  /**
   * Decides whether the new point is accepted as a bend of the new edge.
   * If the superclass rejects the point and the new target is a group node,
   * the point is accepted if it lies inside the group node at least the group border width
   * away from its border and not on the group node's first label.
   *
   * @param m the node for that the edge is created
   * @param n the new target node
   * @param newX the x value of the new point
   * @param newY the y value of the new point
   */
  protected boolean acceptBend(Node m, Node n, double newX, double newY) {
    boolean result = super.acceptBend(m, n, newX, newY);
    if (!result) {
      HierarchyManager manager =
        HierarchyManager.getInstance(getGraph2D());
      if (manager != null) {
        NodeRealizer nr = getGraph2D().getRealizer(n);
        if (manager.isGroupNode(n)) {
          if (isConnectOnGroupNodeLabelEnabled()) {
            YCursor hitLabels = createLabelHitInfo(newX, newY).hitNodeLabels();

            while (hitLabels.ok()) {
              NodeLabel hb = (NodeLabel)hitLabels.current();
              if (hb.getNode() == n && nr.getLabel(0) == hb) {
                return false;
              }
              hitLabels.next();
            }
          }
          
          if (!(newX < (nr.getX() + groupBorderWidth)) &&
              !(newX > (nr.getX() + nr.getWidth() - groupBorderWidth)) &&
              !(newY < (nr.getY() + groupBorderWidth)) &&
              !(newY > (nr.getY() + nr.getHeight() - groupBorderWidth))) {
            return true;
          }
        }
      }
    }
    return result;
  }

  /**
   * Sets the width of the border of a group node that allows creating an edge to or from this group node.
   * If the edge starts or ends inside resp. outside the border the edge is attached to or from children of the
   * group node. In the default case, the border has a width of 10 pixels.
   *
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
   * @see #setConnectOnGroupNodeLabelEnabled(boolean)
   */
  public boolean isConnectOnGroupNodeLabelEnabled() {
    return connectOnGroupNodeLabelEnabled;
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
   * @param enabled whether to enable or disable edge creation starting or ending in a node's label.
   * @see #isConnectOnGroupNodeLabelEnabled
   */
  public void setConnectOnGroupNodeLabelEnabled(boolean enabled) {
    connectOnGroupNodeLabelEnabled = enabled;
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
}
