package y.module;

import java.util.MissingResourceException;

import javax.swing.SwingUtilities;

import app.option.OptionHandler;
import app.option.ResourceBundleGuiFactory;
import y.util.Timer;
import y.view.Graph2D;
import y.view.Graph2DView;
import y.view.View;

/**
 * Abstract base class for all y.* modules.
 * Developers should subclass YModule in order to define a module
 * of their own.
 * A module is an implementation that operates on a yFiles Graph2D object.
 * It takes the current Graph2D as input parameter and modifies the Graph2D's layout,
 * derives information, or creates a completely new Graph2D that resembles the current one.
 * <br/>
 * To create a module, you simply have to subclass YModule and
 * override the following methods:
 * <ul>
 * <li>{@link YModule#mainrun}</li>
 * </ul>
 * and optionally the methods
 * <ul>
 * <li>{@link YModule#init}</li>
 * <li>{@link YModule#dispose}</li>
 * <li>{@link YModule#isAbortable}</li>
 *</ul>
 * <br/>
 * Basic module lifecycle:
 * <ol>
 * <li>YModule.start(graph) or YModule.startAsThread(graph) for asynchronous execution
 *     after backupRealizers will be called on the Graph2D on which the YModule runs.</li>
 * <li>{@link YModule#init()} will be called and can be used by the module to perform
 *     initialization tasks.</li>
 * <li>{@link YModule#mainrun()} will be called and has to be overridden by
 *     implementations of specific modules.</li>
 * <li>{@link YModule#dispose()} will be called and can be used by the module to
 *     perform clean up tasks.</li>
 * </ol>
 * <br/>
 * Modules can be abortable or not. A module that wants to be abortable must
 * override the method isAbortable() to return true.
 */
public abstract class YModule
{

  /** The return code of the module operation was successful. */
  public static final short SUCCESS = 0;

  /** The return code of the module operation was not successful. */
  public static final short FAILED = 1;

  /** The return code of the module operation was not successful.
   * This means that precondition checking was done and the expectation
   * was violated.
   */
  public static final short PRECONDITION_VIOLATED = 2;

  /** Flag stores exit status of module. */
  private short exitStatus;

  /** Store the name of the module just in case it is needed. */
  private String moduleName;

  /** Store the author of the YModule just in case it is needed. */
  private String author;

  /** Store the short description of the YModule just in case it is needed. */
  private String description;

  private Timer timer = new Timer();
  
  /**
   * Default instance of the graph that the layout operates on.
   */
  private Graph2D graph2D;

  /** Stores options of this module. */
  private OptionHandler optionHandler;

  /** Stores if this module wants to take care of the Graph2D's realizers. */
  private boolean backupRealizersEnabled;

  /** Internal support controlling ModuleListeners. */
  protected final ModuleListenerSupport moduleListenerSupport;

  /**
   * Constructs a YModule instance for further use.
   * This constructor is the suggested creation mechanism.
   * @param moduleName a user friendly name that describes a specific YModule
   *        instance
   * @param author the author of the YModule where applicable
   * @param description a short description of the YModule
   */
  public YModule(String moduleName, String author, String description)
  {
    this.moduleName = moduleName;
    this.author = author;
    this.description = description;
    moduleListenerSupport = new ModuleListenerSupport(this);
    backupRealizersEnabled = true;
  }

  /**
   * Returns the user friendly name that has been specified for this module.
   * @return the user friendly name that has been specified for this module
   * or <code>null</code> if the name has not been specified.
   */
  public String getModuleName()
  {
    return moduleName;
  }

  /**
   * Allows to set a user friendly name that describes a specific YModule
   * instance.
   * In general, this name should be defined unmodifiable during creation
   * of the YModule instance. However, it may be necessary to change
   * it afterwards.
   * @param moduleName the user friendly name that describes a specific YModule
   * instance.
   */
  public void setModuleName(String moduleName)
  {
    this.moduleName = moduleName;
  }

  /**
   * Returns the author of the YModule where applicable.
   * @return the author of the YModule where applicable
   */
  public String getAuthor()
  {
    return author;
  }

  /**
   * Returns a description of the YModule.
   * @return a description of the YModule
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * Returns the profiling timer for the algorithm run.
   * The caller must ensure that timer.start() and timer.stop() methods
   * are called.
   */
  protected Timer getTimer()
  {
    return timer;
  }

  /**
   * Associates this module with a Graph2D object.
   * This method should be called before start (or startAsThread) are invoked.
   * @param G the Graph2D object to be associated with this YModule.
   */
  public void setGraph2D(Graph2D G)
  {
    graph2D = G;
  }

  /**
   * Returns the Graph2D that is associated with this module.
   * This is the Graph2D that will be layouted by this YModule.
   * @return the Graph2D that is associated with this module.
   */
  protected Graph2D getGraph2D()
  {
    return graph2D;
  }

  /**
   * Registers a {@link y.module.ModuleListener} that listens to
   * the standard module initialization, dispose, and various synchronization
   * events.
   * Those listeners can be used to implement live progress bars.
   */
  public void addModuleListener(ModuleListener l)
  {
    moduleListenerSupport.addModuleListener(l);
  }

  /**
   * Removes a registered {@link y.module.ModuleListener}.
   */
  public void removeModuleListener(ModuleListener l)
  {
    moduleListenerSupport.removeModuleListener(l);
  }

  /**
   * Returns the {@link y.view.View} of the associated Graph2D.
   *
   * @return the current <code>View</code> of the associated Graph2D.
   */
  protected View getView()
  {
    return getGraph2D().getCurrentView();
  }

  /**
   * Returns the {@link y.view.Graph2DView} of the associated Graph2D.
   * @return the current <code>Graph2DView</code> of the associated Graph2D or
   * <code>null</code> if the current View of the Graph2D is not a Graph2DView.
   */
  protected Graph2DView getGraph2DView()
  {
    View v = getGraph2D().getCurrentView();
    return (v != null && v instanceof Graph2DView) ? (Graph2DView) v : null;
  }

  /**
   * If the current view of the underlying Graph2D is a Graph2DView, it is
   * redesigned to fit the visible contents of the Graph2D.
   */
  protected void fitGraph2DView() {
    View v = getGraph2D().getCurrentView();
    if (v != null && v instanceof Graph2DView) {
      ((Graph2DView) v).fitContent();
    }
  }

  /**
   * Returns the current option handler for this module. If no option handler
   * has been defined yet (see {@link #setOptionHandler}), this method invokes
   * {@link #createOptionHandler} to retrieve a default option handler for this
   * module.
   */
  public OptionHandler getOptionHandler()
  {
    if (optionHandler == null) {
      optionHandler = createOptionHandler();
    }

    if (optionHandler != null && optionHandler.getGuiFactory() == null) {
      try {
        ResourceBundleGuiFactory factory = new ResourceBundleGuiFactory();
        factory.addBundle(getClass().getName());
        optionHandler.setGuiFactory(factory);
      } catch (MissingResourceException mre) {
      }
    }

    return optionHandler;
  }

  /**
   * Creates an option handler for this module.
   * This method should be overridden by modules that provide customization
   * options for their run() method.
   *
   * @return a default <code>OptionHandler</code> for this module instance or
   *         <code>null</code>, if this module has no customizable options.
   */
  protected OptionHandler createOptionHandler()
  {
    return null;
  }

  /**
   * Sets the option handler for this module that should be used after this
   * method is called. The option handler provided by a previous call to this
   * method or the one created by {@link #createOptionHandler} will not be used
   * by the module anymore.
   */
  public void setOptionHandler(OptionHandler optionHandler)
  {
    this.optionHandler = optionHandler;
  }

    /**
     * Invokes the module for the associated Graph2D in the current thread.
     * If {@link #isBackupRealizersEnabled} yields <code>true</code>,
     * the graph's state will be backed up before calling <code>run</code>.
     * Any GUI should be disabled in order to prevent concurrent modification.
     */
  public void start(Graph2D g)
  {
    startRun(g, false);
  }

    /**
     * Invokes the module for the associated Graph2D in a thread other than current.
     * If {@link #isBackupRealizersEnabled} yields <code>true</code>,
     * the graph's state will be backed up before calling <code>run</code>.
     * The AWT thread is then free to further work on the graph, but it MUST NOT modify
     * the graph or its realizers.
     * If the current thread is the AWT event dispatch thread, the
     * necessary calls to {@link y.view.Graph2D#firePreEvent} and {@link y.view.Graph2D#firePostEvent}
     * will be enqueued and should be executed as soon as possible to leave the GUI active.
     */
  public void startAsThread(Graph2D g)
  {
    startRun(g, true);
  }

  private void startRun(final Graph2D g, final boolean asThread )
  {
    setGraph2D( g );
    exitStatus = SUCCESS;

    if (asThread) {
      createThread(new EventRunnable(isBackupRealizersEnabled(), SwingUtilities.isEventDispatchThread())).start();
    } else {
      getGraph2D().firePreEvent();
      try {
        if (isBackupRealizersEnabled()) {
          getGraph2D().backupRealizers();
        }
        run();
      } finally {
        getGraph2D().firePostEvent();
      }
    }
  }

  class EventRunnable implements Runnable {
    private final boolean backupRealizers;
    private final boolean onEventThread;
    private final Graph2D graph;

    public EventRunnable(boolean backupRealizers, boolean onEventThread)
    {
      this.backupRealizers = backupRealizers;
      this.onEventThread = onEventThread;
      graph = getGraph2D();
    }

    public void run()
    {
      if (backupRealizers) {
        if (onEventThread) {
          try {
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                graph.firePreEvent();
                graph.backupRealizers();
              }
            });
          } catch (Exception e) {
            // ignored
          }
        } else {
          graph.firePreEvent();
          graph.backupRealizers();
        }
      }
      try {
        YModule.this.run();
      } finally {
        if (backupRealizers) {
          if (onEventThread) {
            try {
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run()
                {
                  graph.firePostEvent();
                }
              });
            } catch (Exception e) {
              // ignored
            }
          } else {
            graph.firePostEvent();
          }
        }
      }
    }
  };


  /**
   * Creates a work thread that is fully configured.
   * This method may be overridden by a module in order to change
   * the default behavior of the work thread.
   * @param r the task for the created work thread.
   * @return a thread to execute the program logic.
   */
  protected Thread createThread(Runnable r)
  {
    Thread t = new Thread(r);
    t.setPriority(Thread.MIN_PRIORITY);
    return t;
  }

  /**
   * Returns true if this module instance is abortable.
   * Note that this method must be overriden in order to activate the
   * abort part of the module's functionality.
   * @return true if this module instance is abortable.
   */
  public boolean isAbortable()
  {
    return false;
  }

  /**
   * Returns the exit status of the previously run module run.
   * @return the exit status of this module.
   */
  public short getExitStatus()
  {
    return exitStatus;
  }

  /**
   * Sets the exit status of this module.
   * Intended for internal purpose. However, it can be used by module
   * implementations that don't use library facilities.
   * @param exitStatus the exit status of the called module.
   */
  protected void setExitStatus(short exitStatus)
  {
    this.exitStatus = exitStatus;
  }

  /**
   * This method may be overridden to initialize resources used by the module.
   * The default implementation is empty.
   */
  protected void init()
  {
  }

  /**
   * This is the module's main method. It contains the code of the actual calculations.
   * It will be called after {@link #init()}. Afterwards, {@link #dispose} will
   * be called to clean up resources used by the graph layout module.
   */
  protected abstract void mainrun();

  /**
   * This method is called after {@link #mainrun()}. It may be overridden to
   * clean up resources allocated in {@link #init()}.
   * The default implementation is empty.
   */
  protected void dispose()
  {
  }

  /**
   * This method is called internally by {@link #start} and {@link #startAsThread}.
   */
  protected void run()
  {
    try {
      moduleListenerSupport.fireModuleInitializing();
      init();

      moduleListenerSupport.fireModuleMainRunStarting();
      mainrun();
      moduleListenerSupport.fireModuleMainRunFinished();

      try {
        dispose();
      } finally {
        moduleListenerSupport.fireModuleDisposed();
      }
    } catch (RuntimeException e) {
      if (exceptionHappened(e)) {
        throw e;
      }
    } catch (Error e) {
      if (exceptionHappened(e)) {
        throw e;
      }
    } catch (Throwable t) {
      exceptionHappened(t);
    }
  }

  /**
   * Is called from {@link #run} whenever an exception was raised during the
   * execution of the module.
   * Subclasses may override this method in order to implement a different
   * error handling strategy.
   * 
   * @return <code>true</code> indicating that the given exception should be rethrown,
   *         <code>false</code> indicating that the given exception should be ignored
   * @see ModuleListenerSupport#fireExceptionThrown
   * @see ModuleListenerSupport#hasListeners
   */
  protected boolean exceptionHappened(Throwable t) {
    moduleListenerSupport.fireExceptionThrown(t);
    return !moduleListenerSupport.hasListeners();
  }

  /**
   * Returns whether this module wants to back up the Graph2D's realizers
   * or not. The default is <code>true</code>.
   * @return <code>true</code> if this module wants to back up the Graph2D's realizers
   * automatically or not.
   */
  public boolean isBackupRealizersEnabled()
  {
    return backupRealizersEnabled;
  }

  /**
   * Specifies whether, in {@link #start} and {@link #startAsThread}, the Graph2D's
   * realizer instances should be backed up.
   * Call this method with <code>false</code> as parameter in order to disable
   * automatic backup. Usually, this method need not be called. Then,
   * the default is to always back up Graph2D's realizer instances. To gain
   * performance for multiple subsequent module runs, code of the following scheme
   * can be used:
   * <pre>
   * Graph2D graph;
   * // initialization code ...
   * // prepare module
   * YModule module = ... create your YModule
   * module.setBackupRealizersEnabled(false);
   * graph.backupRealizers();
   * try {
   *   // run module as often as necessary
   *   module.start(graph);
   *   // run another module, or do other manipulation of graph
   *   AnotherModule m = new AnotherModule();
   *   m.start(graph);
   *   // etc.
   * } finally {
   *   graph.restoreRealizers();
   * }
   * </pre>
   */
  public void setBackupRealizersEnabled(boolean backupRealizersEnabled)
  {
    this.backupRealizersEnabled = backupRealizersEnabled;
  }
}
