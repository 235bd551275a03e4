package y.layout.organic.stage;

import y.base.Edge;
import y.base.Node;

/**
 * A source of changes to a running layout: tasks and new node and edge values that are applied
 * at the start of an iteration. It finds the state that stands for a node or edge it was given.
 */
public interface LayoutUpdateSource
{
  /** Returns whether tasks are waiting. */
  boolean hasPendingTasks();

  /** Runs the waiting tasks. */
  void runTasks(LayoutContext context);

  /** Returns whether new values are waiting. */
  boolean hasPendingChanges();

  /** Writes the waiting values to the graph state. */
  void applyPendingChanges(LayoutContext context);

  /** Returns the state that stands for the given node, or <code>null</code>. */
  LayoutGraphState.NodeState getNodeState(LayoutGraphState graphState, Node node);

  /** Returns the state that stands for the given edge, or <code>null</code>. */
  LayoutGraphState.EdgeState getEdgeState(LayoutGraphState graphState, Edge edge);
}
