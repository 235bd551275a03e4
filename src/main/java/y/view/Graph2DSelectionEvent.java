package y.view;

import java.util.EventObject;

/**
 * Tells that the selection state of a node, edge, bend or label of a
 * {@link Graph2D} has changed. The source of the event is the graph.
 */
public class Graph2DSelectionEvent extends EventObject {
  private final Object subject;

  public Graph2DSelectionEvent(Graph2D graph, Object subject) {
    super(graph);
    this.subject = subject;
  }

  /** Returns the element whose selection state changed. */
  public Object getSubject() {
    return subject;
  }

  /** Returns the graph of the element. */
  public Graph2D getGraph2D() {
    return (Graph2D) getSource();
  }
}
