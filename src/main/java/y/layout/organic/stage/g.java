package y.layout.organic.stage;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * The state of a node in the interactive engine {@link ic}. Its stress is its temperature: how far
 * it may still move. Its inertia, between 0 and 1, damps the forces on it; 1 keeps it in place.
 */
public class g extends LayoutGraphState.NodeState
{
  double inertia;

  g(LayoutGraph graph, Node node)
  {
    super(graph, node);
  }

  /** Returns the stress of the node. */
  public double t()
  {
    return getTemperature();
  }
}
