package y.layout.organic.stage;

/**
 * Something that exerts a force on a node: a force of the layouter, a model of a
 * {@link ModelStage}, or the style assigned to a single node.
 */
public interface NodeStyle
{
  /**
   * Adds the force this style exerts on the given node to <code>result</code>.
   * The force is the displacement the node is asked to make.
   * @return the force holder, that is <code>result</code>
   */
  NodeStyle computeForce(NodeInfo info, LayoutContext context, NodeForce result);
}
