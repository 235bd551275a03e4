package y.view;

import static org.junit.Assert.*;

import org.junit.Test;

public class SelectionsTest {
  private final Graph2D g = new Graph2D();

  @Test
  public void observerUpdatesOnceTheOutermostBlockEnds() {
    final int[] updates = new int[1];
    g.addGraphListener(new Selections.SelectionStateObserver() {
      protected void updateSelectionState(Graph2D graph) {
        updates[0]++;
      }
    });
    g.firePreEvent();
    g.firePreEvent();
    g.createNode(0, 0);
    g.firePostEvent();
    assertEquals(0, updates[0]);
    g.firePostEvent();
    assertEquals(1, updates[0]);
  }
}
