package y.view;

import java.util.EventListener;

/**
 * A listener for changes of the selection state of nodes, edges, bends and labels.
 */
public interface Graph2DSelectionListener extends EventListener {
  /** Called when the selection state of an element has changed. */
  public void onGraph2DSelectionEvent(Graph2DSelectionEvent e);
}
