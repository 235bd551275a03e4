package y.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Iterator;

import y.base.Edge;
import y.base.Node;

/**
 * Paints a {@link Graph2D} by asking the realizers of its nodes and edges to
 * paint themselves. Elements not in layer 0 are painted first, then those in
 * layer 0, so that the elements being edited appear on top. Within a layer the
 * order is that of a {@link DefaultGraph2DTraversal}: nodes before edges (or edges
 * first), group nodes before their children. Elements outside the clip are skipped.
 */
public class DefaultGraph2DRenderer implements Graph2DRenderer
{
  private final DefaultGraph2DTraversal traversal = new DefaultGraph2DTraversal();
  private boolean drawEdgesFirst;
  private boolean sloppyNestedEdgeDrawingOrder;

  /**
   * Sets whether edges are painted before (below) nodes. Default is <code>false</code>.
   */
  public void setDrawEdgesFirst(boolean edgesFirst)
  {
    this.drawEdgesFirst = edgesFirst;
  }

  /**
   * Sets whether sloppy painting interleaves nodes and edges along the group
   * hierarchy, so that edges inside a group are painted above the group node.
   */
  public void setSloppyNestedEdgeDrawingOrderEnabled(boolean enabled)
  {
    this.sloppyNestedEdgeDrawingOrder = enabled;
  }

  /**
   * Returns the number of world units by which bounds are enlarged before they
   * are compared with the clip and when a region around them is repainted,
   * room for arrows and selection marks.
   */
  public int getClipEnlargementValue()
  {
    return 10;
  }

  public void paint(Graphics2D gfx, Graph2D graph)
  {
    paint(gfx, graph, false);
  }

  public void paintSloppy(Graphics2D gfx, Graph2D graph)
  {
    paint(gfx, graph, true);
  }

  private void paint(Graphics2D gfx, Graph2D graph, boolean sloppy)
  {
    traversal.setEdgesFirst(drawEdgesFirst);
    traversal.setNestedEdgeOrder(sloppy && sloppyNestedEdgeDrawingOrder);
    Rectangle clip = gfx.getClipBounds();
    Rectangle r = new Rectangle();
    int add = getClipEnlargementValue();
    for (int pass = 0; pass < 2; pass++) {
      for (Iterator it = traversal.firstToLast(graph, Graph2DTraversal.NODES | Graph2DTraversal.EDGES); it.hasNext();) {
        Object o = it.next();
        if (o instanceof Node) {
          NodeRealizer nr = graph.getRealizer((Node) o);
          if ((nr.getLayer() == 0) == (pass == 1) && isInClip(nr, null, clip, r, add)) {
            if (sloppy) {
              nr.paintSloppy(gfx);
            } else {
              nr.paint(gfx);
            }
          }
        } else {
          EdgeRealizer er = graph.getRealizer((Edge) o);
          if ((er.getLayer() == 0) == (pass == 1) && isInClip(null, er, clip, r, add)) {
            if (sloppy) {
              er.paintSloppy(gfx);
            } else {
              er.paint(gfx);
            }
          }
        }
      }
    }
  }

  private static boolean isInClip(NodeRealizer nr, EdgeRealizer er, Rectangle clip, Rectangle r, int add)
  {
    if (clip == null) {
      return true;
    }
    r.setBounds(0, 0, -1, -1);
    if (nr != null) {
      nr.calcUnionRect(r);
    } else {
      er.calcUnionRect(r);
    }
    r.grow(add, add);
    return r.intersects(clip);
  }
}
