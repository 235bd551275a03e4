package y.view.hierarchy;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YPoint;
import y.layout.LayoutTool;
import y.view.AbstractMouseInputEditor;
import y.view.DefaultGraph2DRenderer;
import y.view.GenericNodeRealizer;
import y.view.Graph2D;
import y.view.Graph2DView;
import y.view.HitInfo;
import y.view.Mouse2DEvent;
import y.view.MouseInputEditor;
import y.view.NodeLabel;
import y.view.NodeRealizer;
import y.view.ShapeNodePainter;
import y.view.YRenderingHints;

/**
 * A NodePainter that displays group nodes and makes it possible to
 * open and close these nodes. This painter uses a separate icon to indicate
 * whether the group is open or closed. To enable default mouse handling for
 * folding and unfolding the group, it does not use the HotSpot feature trivially.
 * Instead, it ensures that a state label is created for the group
 * node that implements the folding/unfolding gesture by default.
 * In addition, this painter can display the inner graph of a group node
 * if the node is closed, which is useful for interactive graph browsing.
 * <br>
 * Here is a quick table displaying the various modes of action of this painter:
 * <table border="1">
 * <tr><th></th><th align="center"><b>Open Group</b></th><th><b>Closed Group</b></th></tr>
 * <tr><th><b>default</b></th><td align="center">a normal GroupNode</td><td align="center">a normal GroupNode</td></tr>
 * <tr><th><b>setInnerGraphDisplayEnabled(true)</b></th><td align="center">a normal GroupNode</td><td align="center">
 * a GroupNode that displays its inner graph</td></tr>
 * <table>
 *
 * @see GroupNodeRealizer
 */
public class GroupNodePainter implements GenericNodeRealizer.Painter,
                                         GenericNodeRealizer.GenericMouseInputEditorProvider,
                                         GenericNodeRealizer.Initializer,
                                         GenericNodeRealizer.ContainsTest {

  private boolean innerGraphDisplayEnabled;

  private NodeLabel stateLabel;
  private boolean groupDepthFillColorEnabled = true;
  private Icon closedGroupIcon = GroupNodeRealizer.defaultClosedGroupIcon;
  private Icon openGroupIcon = GroupNodeRealizer.defaultOpenGroupIcon;
  private final GenericNodeRealizer.Painter delegatePainter;

  public GroupNodePainter() {
    this(new ShapeNodePainter());
  }

  public GroupNodePainter(GenericNodeRealizer.Painter delegate) {
    this.delegatePainter = delegate;
  }

  public void paint(NodeRealizer context, Graphics2D gfx) {
    if (context instanceof GenericGroupNodeRealizer) {
      GenericGroupNodeRealizer gnr = (GenericGroupNodeRealizer)context;
      delegatePainter.paint(gnr, gfx);
      if (gnr.isGroupClosed() && innerGraphDisplayEnabled) {
        paintInnerGraph(context, gfx);
      }
    }
    getStateLabel(context).paint(gfx);
  }

  public void paintSloppy(NodeRealizer context, Graphics2D gfx) {
    delegatePainter.paintSloppy(context, gfx);
    getStateLabel(context).paint(gfx);
  }

  /*
   * Paints the inner graph of a folder node scaled into the node's content area.
   */
  protected void paintInnerGraph(NodeRealizer context, Graphics2D gfx) {
    if (context instanceof GenericGroupNodeRealizer) {
      GenericGroupNodeRealizer gr = (GenericGroupNodeRealizer)context;
      Node node = gr.getNode();
      HierarchyManager hierarchy = getHierarchyManager(node.getGraph());
      if (hierarchy == null) {
        return;
      }
      if (!hierarchy.isFolderNode(node)) {
        return;
      }
      Graph2D inner = (Graph2D)hierarchy.getInnerGraph(node);
      Insets insets = gr.getMinimalInsets();
      double height = gr.getHeight() - insets.top - insets.bottom;
      double width = gr.getWidth() - insets.left - insets.right;
      double cx = gr.getX() + insets.left + 0.5d * width; // center of content area
      double cy = gr.getY() + insets.top + 0.5d * height;
      if (gr.labelCount() > 0) {
        NodeLabel label = gr.getLabel();
        if (label.isVisible()) {
          // leave room for a visible label of model 1 at the given positions
          switch (label.getModel()) {
            case 1:
              switch (label.getPosition()) {
                case 101:
                case 119:
                case 120:
                  height -= label.getHeight();
                  cy -= label.getHeight() / 2;
                  break;
                case 102:
                case 117:
                case 118:
                  height -= label.getHeight();
                  cy += label.getHeight() / 2;
                  break;
                case 115:
                  width -= label.getWidth();
                  cx += label.getWidth() / 2;
                  break;
                case 116:
                  width -= label.getWidth();
                  cx -= label.getWidth() / 2;
                  break;
              }
          }
        }
      }
      if (width <= 5 || height <= 5) {
        return;
      } else {
        double px = 1.0d;
        double py = 1.0d;
        double pz = 1.0d;
        AffineTransform at = gfx.getTransform();
        gfx.translate(cx, cy);
        Rectangle bb = inner.getBoundingBox();
        double fx = width / bb.getWidth();
        double fy = height / bb.getHeight();
        double f = Math.min(fx, fy);
        gfx.scale(f, f);
        gfx.translate(-bb.getCenterX(), -bb.getCenterY());
        double sx = f * at.getScaleX();
        Double t = (Double)gfx.getRenderingHint(YRenderingHints.PAINT_DETAIL_THRESHOLD_KEY);
        DefaultGraph2DRenderer renderer = new DefaultGraph2DRenderer();
        if (t == null || sx > t) {
          renderer.paint(gfx, inner);
        } else {
          if (4 * sx > t) {
            renderer.paintSloppy(gfx, inner);
          }
        }
        gfx.setTransform(at);
      }
    }
  }

  /*
   * Returns the Icon that is used to indicate a closed group node.
   */
  public Icon getClosedGroupIcon() {
    return closedGroupIcon;
  }

  /*
   * Sets the Icon to use to indicate a closed group node.
   * The default is GroupNodeRealizer.defaultClosedGroupIcon.
   */
  public void setClosedGroupIcon(Icon closedGroupIcon) {
    this.closedGroupIcon = closedGroupIcon;
  }

  /*
   * Returns the Icon that is used to indicate an open group node.
   */
  public Icon getOpenGroupIcon() {
    return openGroupIcon;
  }

  /*
   * Sets the Icon to use to indicate an open group node.
   * The default is GroupNodeRealizer.defaultOpenGroupIcon.
   */
  public void setOpenGroupIcon(Icon openGroupIcon) {
    this.openGroupIcon = openGroupIcon;
  }

  /**
   * Specifies whether or not the fill color of group nodes can
   * depend on nesting depth.
   */
  public void setGroupDepthFillColorEnabled(boolean enabled) {
    groupDepthFillColorEnabled = enabled;
  }

  /**
   * Returns whether or not the fill color of group nodes
   * can depend on nesting depth.
   */
  public boolean isGroupDepthFillColorEnabled() {
    return groupDepthFillColorEnabled;
  }

  protected NodeLabel getStateLabel(NodeRealizer context) {
    if (stateLabel == null) {
      stateLabel = new NodeLabel();
      stateLabel.setPosition((byte) 117);
      stateLabel.setDistance(1);
    }
    if (context instanceof GenericGroupNodeRealizer) {
      if (((GenericGroupNodeRealizer)context).isGroupClosed()) {
        stateLabel.setIcon(closedGroupIcon);
      } else {
        stateLabel.setIcon(openGroupIcon);
      }
      stateLabel.bindRealizer(context);
    }
    return stateLabel;
  }

  protected HierarchyManager getHierarchyManager(Graph graph) {
    return HierarchyManager.getInstance(graph);
  }

  public boolean isInnerGraphDisplayEnabled() {
    return innerGraphDisplayEnabled;
  }

  public void setInnerGraphDisplayEnabled(boolean innerGraphDisplayEnabled) {
    this.innerGraphDisplayEnabled = innerGraphDisplayEnabled;
  }

  public MouseInputEditor findMouseInputEditor(final NodeRealizer context,
                                               final Graph2DView view,
                                               double x,
                                               double y,
                                               HitInfo info) {
    if (getStateLabel(context).contains(x, y)) {
      if (context instanceof GenericGroupNodeRealizer) {
        return new AbstractMouseInputEditor() {
          protected void openFolders(Node folder, HierarchyManager hierarchy) {
            // caches
            Graph2D graph = view.getGraph2D();
            double w = graph.getWidth(folder);
            double h = graph.getHeight(folder);
            NodeList folders = new NodeList();
            if (folder == null) {
              for (NodeCursor nc = graph.selectedNodes(); nc.ok();
                   nc.next()) {
                Node tmp = nc.node();
                if (hierarchy.isFolderNode(tmp))
                  folders.add(tmp);
              }
            } else {
              folders.add(folder);
            }
            graph.firePreEvent();
            NodeCursor nc = folders.nodes();
            while (nc.ok()) {
              Graph2D inner = (Graph2D)hierarchy.getInnerGraph(nc.node());
              // determine the position of the group node
              YPoint targetPos = graph.getLocation(nc.node());
              NodeList innerNodes = new NodeList(inner.nodes());
              // unfold the group
              hierarchy.openFolder(nc.node());

              NodeRealizer realizer = graph.getRealizer(nc.node());
              Rectangle2D.Double bb = realizer.getBoundingBox();
              LayoutTool.moveSubgraph(graph,
                                      innerNodes.nodes(),
                                      targetPos.x - bb.x, targetPos.y - bb.y);
              nc.next();
            }
            graph.firePostEvent();

            // select the processed nodes
            graph.unselectAll();
            for (nc = folders.nodes(); nc.ok(); nc.next()) {
              graph.setSelected(nc.node(), true);
            }

            // if the size of the node has changed, anchor all ports at the center
            if (folder != null && (w != graph.getWidth(folder) || h != graph.getHeight(folder))) {
              for (EdgeCursor ec = folder.outEdges(); ec.ok(); ec.next()) {
                graph.setSourcePointRel(ec.edge(), YPoint.ORIGIN);
              }
              for (EdgeCursor ec = folder.inEdges(); ec.ok(); ec.next()) {
                graph.setTargetPointRel(ec.edge(), YPoint.ORIGIN);
              }
            }
            graph.updateViews();
          }

          protected void closeGroups(Node folder, HierarchyManager hierarchy) {
            // caches
            Graph2D graph = view.getGraph2D();
            double w = graph.getWidth(folder);
            double h = graph.getHeight(folder);
            NodeList folders = new NodeList();
            if (folder == null) {
              for (NodeCursor nc = graph.selectedNodes(); nc.ok();
                   nc.next()) {
                Node tmp = nc.node();
                if (hierarchy.isGroupNode(tmp) &&
                    hierarchy.getLocalGroupDepth(tmp) == 0)
                  folders.add(tmp);
              }
            } else {
              folders.add(folder);
            }
            graph.firePreEvent();
            NodeCursor nc = folders.nodes();
            while (nc.ok()) {
              hierarchy.closeGroup(nc.node());
              nc.next();
            }
            graph.firePostEvent();

            // select the processed nodes
            graph.unselectAll();
            for (nc = folders.nodes(); nc.ok(); nc.next()) {
              graph.setSelected(nc.node(), true);
            }

            // if the size of the node has changed, anchor all ports at the center
            if (folder != null && (w != graph.getWidth(folder) || h != graph.getHeight(folder))) {
              for (EdgeCursor ec = folder.outEdges(); ec.ok(); ec.next()) {
                graph.setSourcePointRel(ec.edge(), YPoint.ORIGIN);
              }
              for (EdgeCursor ec = folder.inEdges(); ec.ok(); ec.next()) {
                graph.setTargetPointRel(ec.edge(), YPoint.ORIGIN);
              }
            }
            graph.updateViews();
          }

          public boolean startsEditing(Mouse2DEvent me) {
            if (getStateLabel(context).contains(me.getX(), me.getY())) {
              return true;
            }
            return false;
          }

          public void mouse2DEventHappened(Mouse2DEvent me) {
            if (!getStateLabel(context).contains(me.getX(), me.getY())) {
              stopEditing();
              return;
            }
            if (me.getId() == MouseEvent.MOUSE_CLICKED) {
              HierarchyManager hierarchy =
                  HierarchyManager.getInstance(view.getGraph2D());
              if (hierarchy != null) {
                Node node = context.getNode();
                if (hierarchy.isFolderNode(node)) {
                  openFolders(node, hierarchy);
                } else {
                  closeGroups(node, hierarchy);
                }
              }
            }
          }
        };
      } else {
        return null;
      }
    }
    return null;
  }

  public void initialize(NodeRealizer nr) {
    if (nr instanceof GenericGroupNodeRealizer) {
      NodeLabel label = ((GenericGroupNodeRealizer)nr).getLabel();
      if (label != null) {
        label.setPosition((byte) 102);
        label.setFontSize(16);
        label.setBackgroundColor(Color.darkGray);
        label.setTextColor(Color.white);
        label.setAlignment((byte) 2);
        label.setAutoSizePolicy((byte) 1);
        label.setDistance(0d);
      }
    }
  }

  public boolean contains(NodeRealizer context, double x, double y) {
    if (delegatePainter instanceof GenericNodeRealizer.ContainsTest) {
      if (((GenericNodeRealizer.ContainsTest)delegatePainter).contains(context, x, y)) {
        return true;
      }
    } else {
      if (x >= context.getX() && x <= context.getX() + context.getWidth()
          && y >= context.getY() && y <= context.getY() + context.getHeight()) {
        return true;
      }
    }
    if (context.getLabel().contains(x, y)) {
      return true;
    }
    return false;
  }
}
