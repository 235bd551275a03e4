package y.layout.organic.stage;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * The state of a node in the interactive engine {@link InteractiveOrganicEngine}. Its stress is its temperature: how far
 * it may still move. Its inertia, between 0 and 1, damps the forces on it; 1 keeps it in place.
 */
public class InteractiveNodeState extends LayoutGraphState.NodeState
{
  double inertia;

  InteractiveNodeState(LayoutGraph graph, Node node)
  {
    super(graph, node);
  }

  /** Returns the stress of the node. */
  public double getStress()
  {
    return getTemperature();
  }
}
