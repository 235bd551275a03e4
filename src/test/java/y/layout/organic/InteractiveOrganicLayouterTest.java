/*
 * Checks the interactive organic layouter while its doLayout runs on a second thread. Each test
 * starts a run with start and then drives the layouter from the test thread through setCenter,
 * setPreferredEdgeLength, addStructureUpdate or the commit calls. It polls the graph until the
 * expected effect shows and ends with stop. Every polling loop has a fixed upper bound, so a run
 * that never settles fails an assert rather than hanging the test.
 */
package y.layout.organic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static y.layout.organic.OrganicGraphs.cycle;
import static y.layout.organic.OrganicGraphs.meanEdgeGap;

import org.junit.Test;

import y.base.Node;
import y.layout.CopiedLayoutGraph;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;

public class InteractiveOrganicLayouterTest {
  /**
   * JUnit makes a new test object for each test method, so only assertCommitsSpread shares one
   * layouter across several runs.
   */
  private final InteractiveOrganicLayouter layouter = new InteractiveOrganicLayouter();

  /**
   * Runs doLayout on its own thread, leaving the test thread free to change the layout while it
   * runs.
   */
  private Thread start(final LayoutGraph graph) throws InterruptedException {
    Thread thread = new Thread(new Runnable() {
      public void run() {
        layouter.doLayout(graph);
      }
    });
    thread.start();
    // Polls at most 500 times, 10 ms apart, so a run that never reports itself running fails the
    // assert after about 5 s.
    for (int i = 0; i < 500 && !layouter.isRunning(); i++) {
      Thread.sleep(10);
    }
    assertTrue(layouter.isRunning());
    return thread;
  }

  private void stop(Thread thread) throws InterruptedException {
    // join waits at most 10 s for doLayout to return before checking that no run is reported any
    // more.
    layouter.stop();
    thread.join(10000);
    assertFalse(layouter.isRunning());
  }

  @Test
  public void changesWhileRunningReachTheGraph() throws InterruptedException {
    LayoutGraph graph = cycle(6);
    Node first = graph.firstNode();
    Thread thread = start(graph);
    layouter.setCenter(first, 1000, 1000);
    layouter.setPreferredEdgeLength(150);
    // the engine sleeps again once the drawing has settled
    for (int i = 0; i < 1000 && !(layouter.isSleeping() && meanEdgeGap(graph) > 120); i++) {
      Thread.sleep(20);
      layouter.commitPositions();
    }
    assertTrue("x=" + graph.getCenterX(first) + " gap=" + meanEdgeGap(graph), graph.getCenterX(first) > 150);
    // The gap must end within 30 of the preferred length of 150 that was set during the run.
    assertEquals(150, meanEdgeGap(graph), 30);
    stop(thread);
    // After stop, the layouter's x for the node and the graph's must agree to 1e-9.
    assertEquals(graph.getCenterX(first), layouter.getCenterX(first), 1e-9);
  }

  @Test
  public void copiedGraphFollowsTheOriginal() throws InterruptedException {
    DefaultLayoutGraph original = cycle(5);
    CopiedLayoutGraph copy = new CopiedLayoutGraph(original);
    layouter.setAutomaticStructureUpdateEnabled(true);
    Thread thread = start(copy);
    Node added = original.createNode();
    original.createEdge(original.firstNode(), added);
    // nodes are named as the original knows them
    layouter.setCenter(original.firstNode(), -2000, 0);
    for (int i = 0; i < 1000 && (copy.N() < 6 || layouter.getCenterX(original.firstNode()) > -500); i++) {
      Thread.sleep(20);
    }
    stop(thread);
    assertEquals(6, copy.N());
    assertTrue(copy.getCenterX(copy.getCopiedNode(original.firstNode())) < -500);
    assertEquals(copy.getCenterX(copy.getCopiedNode(added)), layouter.getCenterX(added), 1e-9);
  }

  @Test
  public void structureUpdateCanPlaceTheNodeItAdds() throws InterruptedException {
    final DefaultLayoutGraph original = cycle(5);
    CopiedLayoutGraph copy = new CopiedLayoutGraph(original);
    layouter.setAutomaticStructureUpdateEnabled(true);
    Thread thread = start(copy);
    final Node[] added = new Node[1];
    // added is a one-element array so the anonymous Runnable can hand the node it creates back to
    // the test thread.
    layouter.addStructureUpdate(new Runnable() {
      public void run() {
        added[0] = original.createNode();
        layouter.setCenter(added[0], -2000, 0);
      }
    });
    // The || short-circuits while the copy has fewer than 6 nodes, so getCenterX(added[0]) is only
    // asked once the sixth node has reached the copy.
    for (int i = 0; i < 1000 && (copy.N() < 6 || layouter.getCenterX(added[0]) > -500); i++) {
      Thread.sleep(20);
    }
    // The structure update must not have ended the run.
    assertTrue(layouter.isRunning());
    stop(thread);
    assertEquals(6, copy.N());
    assertTrue(copy.getCenterX(copy.getCopiedNode(added[0])) < -500);
  }

  /** Lays out a new cycle until the commits have spread it. */
  private void assertCommitsSpread(boolean smoothly) throws InterruptedException {
    LayoutGraph graph = cycle(6);
    // Baseline gap of the fresh, tightly packed cycle; a rise of more than 20 counts as spread.
    double gap = meanEdgeGap(graph);
    Thread thread = start(graph);
    for (int i = 0; i < 500 && meanEdgeGap(graph) < gap + 20; i++) {
      Thread.sleep(20);
      if (smoothly) {
        layouter.commitPositionsSmoothly(1, 1);
      } else {
        layouter.commitPositions();
      }
    }
    assertTrue("gap=" + meanEdgeGap(graph), meanEdgeGap(graph) > gap + 20);
    stop(thread);
  }

  @Test
  public void commitsReachTheGraphOfTheCurrentRun() throws InterruptedException {
    // Alternates plain and smooth commits over four runs of the same layouter, so each later run
    // must commit into its own new graph.
    assertCommitsSpread(false);
    assertCommitsSpread(true);
    assertCommitsSpread(false);
    assertCommitsSpread(true);
  }
}
