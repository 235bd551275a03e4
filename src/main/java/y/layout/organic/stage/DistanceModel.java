package y.layout.organic.stage;

/**
 * A model that keeps a node at a distance from the other nodes: each node whose border is closer
 * than the distance pushes it away by half of the shortfall. The strength is the largest
 * shortfall relative to the distance.
 */
public class DistanceModel implements NodeStyle
{
  private double distance;

  /** Sets the distance to keep between the borders of nodes. */
  public void setDistance(double distance)
  {
    this.distance = distance;
  }

  public NodeStyle computeForce(NodeInfo info, LayoutContext context, NodeForce result)
  {
    result.setStrength(separate(info, context.getGraphState(), distance, result));
    return result;
  }

  /**
   * Adds the pushes that move the node away from the nodes closer than the distance.
   * @return the largest shortfall relative to the distance, or 0
   */
  static double separate(NodeInfo info, LayoutGraphState state, double distance, NodeForce result)
  {
    double worst = 0;
    LayoutGraphState.NodeState[] nodes = state.getNodeStates();
    for (int i = 0; i < nodes.length; i++) {
      NodeInfo other = nodes[i];
      double dx = info.getX() - other.getX();
      double dy = info.getY() - other.getY();
      double d = Math.sqrt(dx * dx + dy * dy);
      double shortfall = distance - (d - info.getRadius() - other.getRadius());
      if (other != info && d > 0 && shortfall > 0) {
        result.add(dx / d * shortfall / 2, dy / d * shortfall / 2);
        worst = Math.max(worst, distance > 0 ? shortfall / distance : 1);
      }
    }
    return worst;
  }
}
