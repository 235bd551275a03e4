package y.module;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the {@link ModuleListener}s of a {@link YModule} and tells them of its phases.
 */
public class ModuleListenerSupport
{
  private static final int INITIALIZING = 0;
  private static final int MAIN_RUN_STARTING = 1;
  private static final int MAIN_RUN_FINISHED = 2;
  private static final int DISPOSED = 3;
  private static final int EXCEPTION = 4;

  private final YModule module;
  private final List listeners = new ArrayList();

  /** Creates the support for the given module, the source of all events. */
  public ModuleListenerSupport(YModule module)
  {
    this.module = module;
  }

  public synchronized void addModuleListener(ModuleListener l)
  {
    listeners.add(l);
  }

  public synchronized void removeModuleListener(ModuleListener l)
  {
    listeners.remove(l);
  }

  /** Returns whether any listener is registered. */
  public synchronized boolean hasListeners()
  {
    return !listeners.isEmpty();
  }

  public void fireModuleInitializing()
  {
    fire(INITIALIZING, null);
  }

  public void fireModuleMainRunStarting()
  {
    fire(MAIN_RUN_STARTING, null);
  }

  public void fireModuleMainRunFinished()
  {
    fire(MAIN_RUN_FINISHED, null);
  }

  public void fireModuleDisposed()
  {
    fire(DISPOSED, null);
  }

  /** Tells all listeners that the module's run threw <code>t</code>. */
  public void fireExceptionThrown(Throwable t)
  {
    fire(EXCEPTION, t);
  }

  private void fire(int phase, Throwable t)
  {
    ModuleListener[] ls;
    synchronized (this) {
      ls = (ModuleListener[]) listeners.toArray(new ModuleListener[listeners.size()]);
    }
    for (int i = 0; i < ls.length; i++) {
      switch (phase) {
        case INITIALIZING:
          ls[i].moduleInitializing(module);
          break;
        case MAIN_RUN_STARTING:
          ls[i].moduleMainRunStarting(module);
          break;
        case MAIN_RUN_FINISHED:
          ls[i].moduleMainRunFinished(module);
          break;
        case DISPOSED:
          ls[i].moduleDisposed(module);
          break;
        default:
          ls[i].exceptionThrown(module, t);
      }
    }
  }
}
