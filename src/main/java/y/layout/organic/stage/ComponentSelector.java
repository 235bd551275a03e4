package y.layout.organic.stage;

/**
 * Chooses the nodes that move in an iteration, in the order in which they move.
 */
public interface ComponentSelector
{
  /**
   * Returns the states of the nodes that move in the coming iteration.
   */
  LayoutGraphState.NodeState[] select(LayoutContext context);
}
