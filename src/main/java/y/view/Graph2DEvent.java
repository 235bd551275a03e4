package y.view;

import java.beans.PropertyChangeEvent;

/**
 * Tells that a property of an element of a {@link Graph2D} has changed.
 * The source of the event is the graph; the subject is the element whose
 * property changed.
 */
public class Graph2DEvent extends PropertyChangeEvent {
  private final Object subject;

  public Graph2DEvent(Graph2D graph, Object subject, String propertyName, Object oldValue, Object newValue) {
    super(graph, propertyName, oldValue, newValue);
    this.subject = subject;
  }

  /** Returns the element whose property changed. */
  public Object getSubject() {
    return subject;
  }
}
