package y.view.hierarchy;

import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YDimension;
import y.view.Graph2D;
import y.view.HotSpotMode;
import y.view.NodeRealizer;
import y.view.Selections;
import y.view.SizeConstraintProvider;
import y.view.ViewContainer;

/**
 * A ViewMode that supports hotspot editing of nodes in a grouped graph.
 * This ViewMode recognizes group and folder nodes and ensures that these
 * nodes cannot be resized to contain too few elements.
 * <br>
 * Usually this ViewMode is applied using {@link HierarchyEditMode}
 *
 * @see y.view.hierarchy.HierarchyEditMode
 */
public class HierarchyHotSpotMode extends HotSpotMode {
  Graph2D graph2D;
  double savedX;
  double savedY;
  byte savedPolicy;
  double savedWidth;
  double savedHeight;
  boolean snapToGrid;
  boolean resizing;
  Node hotSpotNode;
  byte groupBoundsPolicy = FIXED_MINIMUM_GROUP_BOUNDS;
  private Map boundsSnapshot;
  
  /**
   * Specifies that the whitespace insets of the group nodes should be unchanged
   * when resizing. 
   */
  public static final byte FIXED_AUTOBOUNDS_INSETS = 0;

  /**
   * Specifies that the group nodes should be resized such that the inner
   * nodes stay as much inside the group as possible. In effect, the
   * whitespace insets of the group nodes will change. 
   */
  public static final byte FIXED_MINIMUM_GROUP_BOUNDS = 1;
  
  /**
   * Creates and initializes a  new <code>HierarchyHotSpotMode</code>
   *
   * @param view the viewcontainer into that the resizing occurs
   */
  public HierarchyHotSpotMode(ViewContainer view) {
    super(view);
  }

  public HierarchyHotSpotMode() {
    super();
  }

  public void mousePressedLeft(double x, double y) {
    super.mousePressedLeft(x, y);
    Graph2D graph = getGraph2D();
    NodeList nl = new NodeList();
    Selections.findExtendedGroupingSelection(getGraph2D(), nl, nl, null);
    for (NodeCursor nc = nl.nodes(); nc.ok(); nc.next()) {
      graph.getRealizer(nc.node()).setLayer((byte) 0);
    }
    if(groupBoundsPolicy == FIXED_MINIMUM_GROUP_BOUNDS) {
      boundsSnapshot = new HashMap();
      HierarchyManager manager = HierarchyManager.getInstance(graph);
      if (manager != null) {
        for (NodeCursor nc2 = graph.nodes(); nc2.ok(); nc2.next()) {
          Node n = nc2.node();
          if (manager.isGroupNode(n)) {
            NodeRealizer nr = graph.getRealizer(n);
            boundsSnapshot.put(n, nr.getBoundingBox());
          }
        }
      }
    }
  }
  
  public void mouseReleased(MouseEvent e) {
    super.mouseReleased(e);
    boundsSnapshot = null;
  }

  protected void updateNodeRealizerBounds(NodeRealizer nr, double newX, double newY, double newWidth, double newHeight) {
    if (nr.getSizeConstraintProvider() != null) {
      SizeConstraintProvider mcp = nr.getSizeConstraintProvider();
      YDimension dim = mcp.getMinimumSize();
      if (newWidth < dim.getWidth()) {
        newWidth = dim.getWidth();
        if (newX != nr.getX()) {
          newX = nr.getX() + nr.getWidth() - newWidth;
        }
      }
      if (newHeight < dim.getHeight()) {
        newHeight = dim.getHeight();
        if (newY != nr.getY()) {
          newY = nr.getY() + nr.getHeight() - newHeight;
        }
      }
      dim = mcp.getMaximumSize();
      if (newWidth > dim.getWidth()) {
        newWidth = dim.getWidth();
        if (newX != nr.getX()) {
          newX = nr.getX() + nr.getWidth() - newWidth;
        }
      }
      if (newHeight > dim.getHeight()) {
        newHeight = dim.getHeight();
        if (newY != nr.getY()) {
          newY = nr.getY() + nr.getHeight() - newHeight;
        }
      }
    }

    if (nr.getAutoBoundsFeature() != null) {
      AutoBoundsFeature af = nr.getAutoBoundsFeature();
      if (af.isAutoBoundsEnabled()) {
        Rectangle2D autoBounds = af.getMinimalAutoBounds();
        double left = Math.max(0, autoBounds.getX() - newX);
        double top = Math.max(0, autoBounds.getY() - newY);
        double right = Math.max(0, newX + newWidth - autoBounds.getMaxX());
        double bottom = Math.max(0, newY + newHeight - autoBounds.getMaxY());
        af.setAutoBoundsInsets(new Insets((int)Math.rint(top), (int)Math.rint(left), (int)Math.rint(bottom), (int)Math.rint(right)));
      } else {
        super.updateNodeRealizerBounds(nr, newX, newY, newWidth, newHeight);
      }
    } else {
      super.updateNodeRealizerBounds(nr, newX, newY, newWidth, newHeight);
    }

    // Keep the enclosing group nodes at the bounds they had when the mouse was pressed
    // by adjusting their auto bounds insets.
    if(groupBoundsPolicy == FIXED_MINIMUM_GROUP_BOUNDS) {
      Node child = nr.getNode();
      Graph2D graph = getGraph2D();
      Node n;
      HierarchyManager manager = HierarchyManager.getInstance(graph);
      if(manager != null) {
        while((n = manager.getParentNode(child)) != null && graph.contains(n)) {
          NodeRealizer parentNR = graph.getRealizer(n);
          AutoBoundsFeature af = parentNR.getAutoBoundsFeature();
          if(af != null) {
            Rectangle2D oldBounds = (Rectangle2D) boundsSnapshot.get(n);
            Rectangle2D autoBounds = af.getMinimalAutoBounds();
            double left = Math.max(0, autoBounds.getX() - oldBounds.getX());
            double top = Math.max(0, autoBounds.getY() - oldBounds.getY());
            double right = Math.max(0, oldBounds.getMaxX() - autoBounds.getMaxX());
            double bottom = Math.max(0, oldBounds.getMaxY() - autoBounds.getMaxY());
            af.setAutoBoundsInsets(new Insets((int)Math.rint(top), (int)Math.rint(left), (int)Math.rint(bottom), (int)Math.rint(right)));
          }
          child = n;
        }
      }
    }
  }

  /**
   * Returns the policy for resizing the group nodes.
   * <br>
   * The default value is {@link #FIXED_MINIMUM_GROUP_BOUNDS}.
   *
   * @see #setGroupBoundsPolicy(byte)
   */
  public byte getGroupBoundsPolicy() {
    return groupBoundsPolicy;
  }

  /**
   * Sets the policy for resizing group nodes including their parent group nodes.
   * The two possible values are {@link #FIXED_AUTOBOUNDS_INSETS} and {@link #FIXED_MINIMUM_GROUP_BOUNDS}.
   *
   * @param groupBoundsPolicy the new policy
   * @see #getGroupBoundsPolicy()
   */
  public void setGroupBoundsPolicy(byte groupBoundsPolicy) {
    this.groupBoundsPolicy = groupBoundsPolicy;
  }
}
