package y.layout.organic.stage;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Writes the positions the interactive engine {@link InteractiveOrganicEngine} has computed so far to the graph it lays
 * out: all at once ({@link Immediate}) or a part of the way at each call ({@link Smooth}).
 */
public abstract class PositionCommitter
{
  final InteractiveOrganicEngine engine;
  final LayoutGraph graph;

  PositionCommitter(InteractiveOrganicEngine engine, LayoutGraph graph)
  {
    this.engine = engine;
    this.graph = graph;
  }

  /**
   * Moves the nodes to the engine's positions.
   */
  public static class Immediate extends PositionCommitter
  {
    public Immediate(InteractiveOrganicEngine engine, LayoutGraph graph)
    {
      super(engine, graph);
    }

    /** Moves every node to the engine's position. */
    public void commit()
    {
      LayoutGraphState state = engine.getGraphStateObject();
      if (state != null) {
        state.applyTo(graph);
      }
    }
  }

  /**
   * Moves the nodes towards the engine's positions, for an animation.
   */
  public static class Smooth extends PositionCommitter
  {
    public Smooth(InteractiveOrganicEngine engine, LayoutGraph graph)
    {
      super(engine, graph);
    }

    /**
     * Moves every node the share currentTime / totalTime of its way to the engine's position,
     * all the way once the time is up.
     * @return the longest move
     */
    public double commit(double currentTime, double totalTime)
    {
      LayoutGraphState state = engine.getGraphStateObject();
      if (state == null) {
        return 0;
      }
      double share = totalTime > 0 ? Math.min(1, currentTime / totalTime) : 1;
      double longest = 0;
      LayoutGraphState.NodeState[] nodes = state.getNodeStates();
      for (int i = 0; i < nodes.length; i++) {
        Node node = nodes[i].getNode();
        if (graph.contains(node)) {
          double dx = (nodes[i].getX() - graph.getCenterX(node)) * share;
          double dy = (nodes[i].getY() - graph.getCenterY(node)) * share;
          graph.setCenter(node, graph.getCenterX(node) + dx, graph.getCenterY(node) + dy);
          longest = Math.max(longest, Math.sqrt(dx * dx + dy * dy));
        }
      }
      return longest;
    }
  }
}
