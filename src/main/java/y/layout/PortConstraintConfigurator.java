package y.layout;

import y.base.Edge;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;

/**
 * Derives port constraints from an existing drawing.
 */
public class PortConstraintConfigurator
{
  /**
   * Returns a constraint for the side of the node at which the given end of the
   * edge leaves the node in the current drawing: the side that the first path
   * point outside the node faces, measured relative to the node's size.
   */
  public PortConstraint createPortConstraintFromSketch(LayoutGraph graph, Edge e, boolean source, boolean strong)
  {
    Node node = source ? e.source() : e.target();
    NodeLayout nl = graph.getLayout(node);
    YList path = graph.getPathList(e);
    if (!source) {
      path.reverse();
    }
    YPoint p = (YPoint) path.first();
    for (int i = 1; i < path.size(); i++) {
      YPoint q = (YPoint) path.elementAt(i);
      if (q.x < nl.getX() || q.y < nl.getY() || q.x > nl.getX() + nl.getWidth() || q.y > nl.getY() + nl.getHeight()) {
        p = q;
        break;
      }
    }
    double dx = (p.x - graph.getCenterX(node)) / Math.max(1, nl.getWidth());
    double dy = (p.y - graph.getCenterY(node)) / Math.max(1, nl.getHeight());
    byte side;
    if (dx == 0 && dy == 0) {
      side = PortConstraint.ANY_SIDE;
    } else if (Math.abs(dx) > Math.abs(dy)) {
      side = dx > 0 ? PortConstraint.EAST : PortConstraint.WEST;
    } else {
      side = dy > 0 ? PortConstraint.SOUTH : PortConstraint.NORTH;
    }
    return PortConstraint.create(side, strong);
  }
}
