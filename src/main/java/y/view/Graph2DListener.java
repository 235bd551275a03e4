package y.view;

import java.util.EventListener;

/**
 * A listener for property changes of the elements of a {@link Graph2D},
 * e.g. a replaced realizer or a changed label text.
 */
public interface Graph2DListener extends EventListener {
  /** Called when a property of an element of the graph has changed. */
  public void onGraph2DEvent(Graph2DEvent e);
}
