package y.layout.organic.stage;

/**
 * The forces of the interactive engine {@link InteractiveOrganicEngine}: the default forces, damped at each node by
 * its inertia.
 */
public class DampedPlugins extends DefaultPlugins
{
  private final NodeForce own = new NodeForce();

  public NodeStyle computeForce(NodeInfo info, LayoutContext context, NodeForce result)
  {
    own.reset();
    super.computeForce(info, context, own);
    double share = info instanceof InteractiveNodeState ? 1 - ((InteractiveNodeState) info).inertia : 1;
    result.add(own.getX() * share, own.getY() * share);
    return result;
  }
}
