/*
 * Tests the YModule lifecycle as seen through ModuleListener. A successful run, whether by start
 * or on its own thread, reports init, start, finish and dispose in that order. A run that throws
 * reports init, start and exception, and nothing after that. With no listener registered, the
 * exception reaches the caller of start instead. Recorder logs the phase names and releases a
 * latch on dispose so that the threaded test can wait for it.
 */
package y.module;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import y.view.Graph2D;

/** Module listeners hear each phase; a module that throws reports it. */
public class YModuleTest {
  /** Records the phases it hears. */
  static class Recorder implements ModuleListener {
    final StringBuffer log = new StringBuffer();
    /**
     * Counts down once, on dispose, so the test can block until the module thread has finished.
     */
    final CountDownLatch disposed = new CountDownLatch(1);
    Throwable thrown;

    public void moduleInitializing(YModule m) { log.append("init "); }
    public void moduleMainRunStarting(YModule m) { log.append("start "); }
    public void moduleMainRunFinished(YModule m) { log.append("finish "); }
    public void moduleDisposed(YModule m) { log.append("dispose "); disposed.countDown(); }
    public void exceptionThrown(YModule m, Throwable t) { log.append("exception "); thrown = t; }
  }

  /** A module that adds a node, or throws if told to. */
  static class NodeModule extends YModule {
    final RuntimeException failure;

    NodeModule(RuntimeException failure) {
      super("NODE", "test", "adds a node");
      this.failure = failure;
    }

    protected void mainrun() {
      // The node is created before any throw, so node counts show that mainrun ran.
      getGraph2D().createNode();
      if (failure != null) {
        throw failure;
      }
    }
  }

  @Test
  public void listenersHearEachPhase() throws Exception {
    Graph2D g = new Graph2D();
    NodeModule m = new NodeModule(null);
    Recorder r = new Recorder();
    m.addModuleListener(r);
    m.start(g);
    assertEquals("init start finish dispose ", r.log.toString());
    assertEquals(1, g.nodeCount());
    assertEquals(YModule.SUCCESS, m.getExitStatus());

    m.removeModuleListener(r);
    Recorder r2 = new Recorder();
    m.addModuleListener(r2);
    m.startAsThread(g);
    // Waits up to five seconds; without this wait the checks below could run before the module
    // thread ends.
    assertTrue(r2.disposed.await(5, TimeUnit.SECONDS));
    assertEquals(2, g.nodeCount());
    assertEquals("init start finish dispose ", r2.log.toString());
    // r was removed before the threaded run, so its log still holds only the first run.
    assertEquals("init start finish dispose ", r.log.toString());
  }

  @Test
  public void throwingModuleReportsToListenersOrRethrows() {
    RuntimeException failure = new IllegalStateException("broken");
    NodeModule m = new NodeModule(failure);
    Recorder r = new Recorder();
    m.addModuleListener(r);
    m.start(new Graph2D());
    // Neither finish nor dispose is reported after the exception.
    assertEquals("init start exception ", r.log.toString());
    assertSame(failure, r.thrown);

    m.removeModuleListener(r);
    try {
      m.start(new Graph2D());
      fail("without listeners the exception must reach the caller");
    } catch (IllegalStateException e) {
      // The very exception thrown in mainrun arrives, not a wrapper.
      assertSame(failure, e);
    }
  }
}
