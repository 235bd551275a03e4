package y.layout.organic.stage;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;

/**
 * The default forces of an {@link OrganicMultiStageLayouter}: every node repels every other with
 * L * (L / gap)^r, every edge pulls its ends together with l * (gap / l)^a, where gap is the
 * distance between the node borders, L the edge length of the layouter and l the preferred length
 * of the edge, so that a lone edge rests at its preferred length. Nodes closer than the node
 * spacing are pushed apart in addition.
 */
public class DefaultPlugins implements LayouterPlugin, NodeStyle
{
  private double attractionExponent = 2.0;
  private double repulsionExponent = 2.0;

  public void install(OrganicMultiStageLayouter layouter)
  {
    layouter.getStepHandler().addForce(this);
  }

  /** Sets the exponent a of the edge springs. Default is 2. */
  public void setAttractionExponent(double attractionExponent)
  {
    this.attractionExponent = attractionExponent;
  }

  /** Sets the exponent r of the repulsion; a larger one makes it act closer. Default is 2. */
  public void setRepulsionExponent(double repulsionExponent)
  {
    this.repulsionExponent = repulsionExponent;
  }

  public NodeStyle computeForce(NodeInfo info, LayoutContext context, NodeForce result)
  {
    LayoutGraphState state = context.getGraphState();
    double length = context.getLayouter().getEdgeLength();
    LayoutGraphState.NodeState[] nodes = state.getNodeStates();
    for (int i = 0; i < nodes.length; i++) {
      NodeInfo other = nodes[i];
      double dx = info.getX() - other.getX();
      double dy = info.getY() - other.getY();
      double d = Math.sqrt(dx * dx + dy * dy);
      if (other == info) {
        continue;
      } else if (d == 0) {
        // nodes on the same spot part in a random direction
        double angle = context.getRandom().nextDouble(0, 2 * Math.PI);
        result.add(Math.cos(angle) * length, Math.sin(angle) * length);
        continue;
      }
      double gap = Math.max(d - info.getRadius() - other.getRadius(), 0.01 * length);
      double force = length * Math.pow(length / gap, repulsionExponent);
      result.add(dx / d * force, dy / d * force);
    }
    DistanceModel.separate(info, state, context.getLayouter().getNodeSpacing(), result);

    Node node = info.getNode();
    for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      NodeInfo other = state.getNodeInfo(edge.opposite(node));
      double dx = other.getX() - info.getX();
      double dy = other.getY() - info.getY();
      double d = Math.sqrt(dx * dx + dy * dy);
      if (d > 0) {
        double preferred = state.getEdgeData(edge).getLength() > 0 ? state.getEdgeData(edge).getLength() : length;
        double gap = Math.max(d - info.getRadius() - other.getRadius(), 0);
        double force = preferred * Math.pow(gap / preferred, attractionExponent);
        result.add(dx / d * force, dy / d * force);
      }
    }
    return result;
  }
}
