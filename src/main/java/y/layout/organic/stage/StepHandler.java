package y.layout.organic.stage;

/**
 * Computes the step of a node from the forces on it and moves the node.
 */
public interface StepHandler
{
  /**
   * Adds a force that acts on every node.
   */
  void addForce(NodeStyle force);

  /**
   * Computes the force on the given node into <code>step</code>.
   */
  void computeStep(LayoutContext context, LayoutGraphState.NodeState node, NodeForce step);

  /**
   * Moves the node by the given force as far as its temperature allows.
   * @return the distance moved
   */
  double applyStep(LayoutContext context, LayoutGraphState.NodeState node, NodeForce step);
}
