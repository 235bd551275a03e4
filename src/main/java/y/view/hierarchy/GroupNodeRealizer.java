package y.view.hierarchy;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

import y.base.Node;
import y.base.NodeCursor;
import y.view.Graph2D;
import y.view.NodeLabel;
import y.view.NodeRealizer;
import y.view.ProxyShapeNodeRealizer;
import y.view.ShapeNodeRealizer;

/**
 * A shape node realizer for group and folder nodes. While the group is open and
 * has children, its bounds follow them: they hold the bounds of the children,
 * enlarged by the auto bounds insets (the minimal insets plus room for an inner
 * label at a side) and then by the border insets. The bounds are fitted whenever
 * they are asked for through {@link #getBoundingBox()} or {@link #calcUnionRect(Rectangle2D)}.
 * A closed group has a size of its own. An icon in the upper left corner shows
 * whether the group is open or closed.
 */
public class GroupNodeRealizer extends ShapeNodeRealizer implements GroupFeature, AutoBoundsFeature {
  /** The icon of a closed group: a box with a plus sign. */
  public static Icon defaultClosedGroupIcon = new StateIcon(true);
  /** The icon of an open group: a box with a minus sign. */
  public static Icon defaultOpenGroupIcon = new StateIcon(false);

  private boolean groupClosed;
  private boolean autoBoundsEnabled = true;
  private boolean considerNodeLabelSize;
  private double closedWidth = 100;
  private double closedHeight = 60;
  private Insets minimalInsets = new Insets(15, 15, 15, 15);
  private Insets borderInsets = new Insets(0, 0, 0, 0);

  public GroupNodeRealizer() {
  }

  /** Creates a realizer with the values of the given one. */
  public GroupNodeRealizer(NodeRealizer r) {
    super(r);
    if (r instanceof GroupNodeRealizer) {
      GroupNodeRealizer g = (GroupNodeRealizer) r;
      groupClosed = g.groupClosed;
      autoBoundsEnabled = g.autoBoundsEnabled;
      considerNodeLabelSize = g.considerNodeLabelSize;
      closedWidth = g.closedWidth;
      closedHeight = g.closedHeight;
      minimalInsets = g.getMinimalInsets();
      borderInsets = g.getBorderInsets();
    }
  }

  public NodeRealizer createCopy(NodeRealizer r) {
    return new GroupNodeRealizer(r);
  }

  public boolean isGroupClosed() {
    return groupClosed;
  }

  /**
   * Closes or opens the group. Closing gives the node its closed size, keeping
   * its upper left corner; opening remembers the current size as closed size,
   * and the bounds follow the children again.
   */
  public void setGroupClosed(boolean closed) {
    if (groupClosed != closed) {
      groupClosed = closed;
      if (closed) {
        setSize(closedWidth, closedHeight);
      } else {
        closedWidth = width;
        closedHeight = height;
        fitBounds();
      }
    }
  }

  public Insets getMinimalInsets() {
    return (Insets) minimalInsets.clone();
  }

  /** Sets the least space between the children and the border. */
  public void setMinimalInsets(Insets insets) {
    minimalInsets = (Insets) insets.clone();
    fitBounds();
  }

  public Insets getBorderInsets() {
    return (Insets) borderInsets.clone();
  }

  /** Sets the space kept beyond the minimal auto bounds. */
  public void setBorderInsets(Insets insets) {
    borderInsets = (Insets) insets.clone();
    fitBounds();
  }

  public boolean isConsiderNodeLabelSize() {
    return considerNodeLabelSize;
  }

  /** Sets whether an open group is kept at least as wide and high as its first label. */
  public void setConsiderNodeLabelSize(boolean consider) {
    considerNodeLabelSize = consider;
    fitBounds();
  }

  public AutoBoundsFeature getAutoBoundsFeature() {
    return this;
  }

  /** Returns whether the bounds follow the children: the feature is on and the group is open and has children. */
  public boolean isAutoBoundsEnabled() {
    return autoBoundsEnabled && !groupClosed && hasChildren();
  }

  /**
   * Switches the following of the children on or off. Switching it on keeps the
   * current bounds: the border insets become the space between them and the
   * minimal auto bounds.
   */
  public void setAutoBoundsEnabled(boolean enabled) {
    if (enabled && !autoBoundsEnabled && !groupClosed && hasChildren()) {
      Rectangle2D r = getMinimalAutoBounds();
      borderInsets = new Insets(gap(r.getY() - y), gap(r.getX() - x), gap(y + height - r.getMaxY()),
          gap(x + width - r.getMaxX()));
    }
    autoBoundsEnabled = enabled;
    fitBounds();
  }

  private static int gap(double d) {
    return (int) Math.max(0, Math.rint(d));
  }

  /**
   * Returns the bounds of the children enlarged by the auto bounds insets, or
   * the bounds of the node if it has no children.
   */
  public Rectangle2D getMinimalAutoBounds() {
    if (!hasChildren()) {
      return new Rectangle2D.Double(x, y, width, height);
    }
    Graph2D graph = (Graph2D) getNode().getGraph();
    Rectangle2D r = new Rectangle2D.Double(0, 0, -1, -1);
    for (NodeCursor nc = HierarchyManager.getInstance(graph).getChildren(getNode()); nc.ok(); nc.next()) {
      graph.getRealizer(nc.node()).calcUnionRect(r);
    }
    Insets i = getAutoBoundsInsets();
    double w = r.getWidth() + i.left + i.right;
    double h = r.getHeight() + i.top + i.bottom;
    if (considerNodeLabelSize && labelCount() > 0) {
      w = Math.max(w, getLabel(0).getWidth());
      h = Math.max(h, getLabel(0).getHeight());
    }
    return new Rectangle2D.Double(r.getX() - i.left, r.getY() - i.top, w, h);
  }

  /** Sets the border insets: the space kept beyond the minimal auto bounds. */
  public void setAutoBoundsInsets(Insets insets) {
    setBorderInsets(insets);
  }

  /**
   * Returns the minimal insets, enlarged by the height of a visible inner first
   * label at the top or bottom, or by its width at the left or right.
   */
  public Insets getAutoBoundsInsets() {
    Insets i = getMinimalInsets();
    NodeLabel l = labelCount() > 0 ? getLabel(0) : null;
    if (l != null && l.isVisible() && l.getModel() == NodeLabel.INTERNAL) {
      int h = (int) Math.ceil(l.getHeight());
      int w = (int) Math.ceil(l.getWidth());
      switch (l.getPosition()) {
        case NodeLabel.TOP:
        case NodeLabel.TOP_LEFT:
        case NodeLabel.TOP_RIGHT:
          i.top += h;
          break;
        case NodeLabel.BOTTOM:
        case NodeLabel.BOTTOM_LEFT:
        case NodeLabel.BOTTOM_RIGHT:
          i.bottom += h;
          break;
        case NodeLabel.LEFT:
          i.left += w;
          break;
        case NodeLabel.RIGHT:
          i.right += w;
          break;
      }
    }
    return i;
  }

  /** Fits the bounds to the children if they follow them. */
  private void fitBounds() {
    if (isAutoBoundsEnabled()) {
      Rectangle2D r = getMinimalAutoBounds();
      Insets b = borderInsets;
      double nx = r.getX() - b.left;
      double ny = r.getY() - b.top;
      double nw = r.getWidth() + b.left + b.right;
      double nh = r.getHeight() + b.top + b.bottom;
      if (nx != x || ny != y || nw != width || nh != height) {
        setFrame(nx, ny, nw, nh);
      }
    }
  }

  private boolean hasChildren() {
    Node n = getNode();
    HierarchyManager hm = n != null ? HierarchyManager.getInstance(n.getGraph()) : null;
    return hm != null && hm.isGroupNode(n) && hm.getChildren(n).ok();
  }

  /** Fits the bounds to the children first. */
  public void calcUnionRect(Rectangle2D r) {
    fitBounds();
    super.calcUnionRect(r);
  }

  /** Fits the bounds to the children first. */
  public Rectangle2D.Double getBoundingBox() {
    fitBounds();
    return super.getBoundingBox();
  }

  /** Paints the shape and the state icon. */
  protected void paintNode(Graphics2D gfx) {
    super.paintNode(gfx);
    (groupClosed ? defaultClosedGroupIcon : defaultOpenGroupIcon).paintIcon(null, gfx, (int) x + 3, (int) y + 3);
  }

  /** A box with a plus sign (closed) or minus sign (open). */
  static final class StateIcon implements Icon {
    private final boolean closed;

    StateIcon(boolean closed) {
      this.closed = closed;
    }

    public int getIconWidth() {
      return 11;
    }

    public int getIconHeight() {
      return 11;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
      g.setColor(Color.white);
      g.fillRect(x, y, 10, 10);
      g.setColor(Color.black);
      g.drawRect(x, y, 10, 10);
      g.drawLine(x + 2, y + 5, x + 8, y + 5);
      if (closed) {
        g.drawLine(x + 5, y + 2, x + 5, y + 8);
      }
    }
  }

  /**
   * A hierarchy listener that keeps the realizers of group and folder nodes in
   * the state of their nodes: after a node became a folder its realizer is
   * closed, after it became a group it is opened. A {@link ProxyShapeNodeRealizer}
   * is first switched to one of its realizers that is in that state.
   */
  public static class StateChangeListener implements HierarchyListener {
    public void hierarchyChange(HierarchyEvent ev) {
      HierarchyManager hm = (HierarchyManager) ev.getSource();
      if (ev.getType() != HierarchyEvent.NODE_TYPE_CONVERTED || hm.isNormalNode((Node) ev.getData())) {
        return;
      }
      Node n = (Node) ev.getData();
      boolean closed = hm.isFolderNode(n);
      NodeRealizer r = ((Graph2D) n.getGraph()).getRealizer(n);
      if (r instanceof ProxyShapeNodeRealizer) {
        ProxyShapeNodeRealizer proxy = (ProxyShapeNodeRealizer) r;
        for (int i = 0; i < proxy.realizerCount(); i++) {
          NodeRealizer d = proxy.getRealizer(i);
          if (d instanceof GroupFeature && ((GroupFeature) d).isGroupClosed() == closed) {
            proxy.setRealizerDelegate(d);
            break;
          }
        }
        r = proxy.getRealizerDelegate();
      }
      if (r instanceof GroupFeature) {
        ((GroupFeature) r).setGroupClosed(closed);
      }
    }
  }
}
