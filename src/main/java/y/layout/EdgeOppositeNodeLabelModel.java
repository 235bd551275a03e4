package y.layout;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.YList;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * A node label model for one node of a graph that puts the label outside the
 * node on the side facing away from the node's edges: opposite to the mean
 * direction in which the edges leave the node, or above the node if there is
 * no such direction. It has one position; its parameter carries no information.
 */
public class EdgeOppositeNodeLabelModel implements NodeLabelModel
{
  private static final Object PARAMETER = new Object();
  private static final double DISTANCE = 4;

  private final LayoutGraph graph;
  private final Node node;

  /**
   * Creates the model for the given node of the given graph.
   */
  public EdgeOppositeNodeLabelModel(LayoutGraph graph, Node node)
  {
    this.graph = graph;
    this.node = node;
  }

  public Object getDefaultParameter()
  {
    return PARAMETER;
  }

  public YPoint getLabelPlacement(YDimension labelSize, NodeLayout nodeLayout, Object param)
  {
    double cx = nodeLayout.getX() + nodeLayout.getWidth() / 2;
    double cy = nodeLayout.getY() + nodeLayout.getHeight() / 2;
    double vx = 0;
    double vy = 0;
    for (EdgeCursor ec = node.edges(); graph != null && node.getGraph() == graph && ec.ok(); ec.next()) {
      Edge e = ec.edge();
      YList path = graph.getPathList(e);
      YPoint p = (YPoint) (e.source() == node ? path.elementAt(1) : path.elementAt(path.size() - 2));
      double length = p.distanceTo(cx, cy);
      if (length > 0) {
        vx -= (p.x - cx) / length;
        vy -= (p.y - cy) / length;
      }
    }
    double length = Math.sqrt(vx * vx + vy * vy);
    if (length < 1e-6) {
      vx = 0;
      vy = -1;
    } else {
      vx /= length;
      vy /= length;
    }
    // move the label center along (vx, vy) until the label just clears the node
    double tx = vx == 0 ? Double.MAX_VALUE : (nodeLayout.getWidth() + labelSize.getWidth()) / 2 / Math.abs(vx);
    double ty = vy == 0 ? Double.MAX_VALUE : (nodeLayout.getHeight() + labelSize.getHeight()) / 2 / Math.abs(vy);
    double t = Math.min(tx, ty) + DISTANCE;
    return new YPoint(cx + vx * t - labelSize.getWidth() / 2, cy + vy * t - labelSize.getHeight() / 2);
  }

  /** Returns the one candidate of the model. */
  public YList getLabelCandidates(NodeLabelLayout label, NodeLayout nodeLayout)
  {
    YList candidates = new YList();
    candidates.add(new NodeLabelCandidate(getLabelPlacement(label.getBox(), nodeLayout, PARAMETER),
                                          label.getBox(), PARAMETER, label));
    return candidates;
  }

  public Object createModelParameter(YRectangle labelBounds, NodeLayout nodeLayout)
  {
    return PARAMETER;
  }
}
