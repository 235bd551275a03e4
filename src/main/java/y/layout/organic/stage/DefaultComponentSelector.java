package y.layout.organic.stage;

import y.util.YRandom;

/**
 * Selects all nodes, in a random order that changes from iteration to iteration.
 */
public class DefaultComponentSelector implements ComponentSelector
{
  public LayoutGraphState.NodeState[] select(LayoutContext context)
  {
    LayoutGraphState.NodeState[] nodes = (LayoutGraphState.NodeState[]) context.getGraphState().getNodeStates().clone();
    YRandom random = context.getRandom();
    for (int i = nodes.length - 1; i > 0; i--) {
      int j = random.nextInt(i + 1);
      LayoutGraphState.NodeState swap = nodes[i];
      nodes[i] = nodes[j];
      nodes[j] = swap;
    }
    return nodes;
  }
}
