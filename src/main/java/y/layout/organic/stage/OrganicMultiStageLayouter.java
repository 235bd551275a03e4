package y.layout.organic.stage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import y.algo.AlgorithmAbortedException;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.organic.OrganicLayouter;

/**
 * A multi-stage organic layouter that runs configurable init, pre, iteration and post stages
 * until its termination criterion is met.
 * <p>
 * Default Values: <br>
 * edgeLength: 50 <b>nodeSpacing: 50</b>
 */
public class OrganicMultiStageLayouter extends CanonicMultiStageLayouter
{
  /**
   * Key to register an edge property whose value can be used to specify the edge length for an edge.
   */
  public static final Object PREFERRED_EDGE_LENGTH_KEY = OrganicLayouter.PREFERRED_EDGE_LENGTH_DATA;

  /**
   * default edge length.
   */
  public static final double DEFAULT_EDGE_LENGTH = 50.0;

  /**
   * default space between nodes.
   */
  public final static double DEFAULT_NODE_SPACING = 50.0;

  private List initStages = new ArrayList();
  private List listeners = new ArrayList();
  private ComponentSelector selector = new DefaultComponentSelector();
  private StepHandler stepHandler = new DefaultStepHandler();
  private TerminationCriterion terminationCriterion = new DefaultTerminationCriterion();
  private Scheduler scheduler = new DefaultScheduler(false);
  private List preStages = new ArrayList();
  private List postStages = new ArrayList();
  private List iterationStages = new ArrayList();
  private boolean incremental = true;
  protected LayoutContext context;
  private LayoutGraphState graphState;
  private double edgeLength = DEFAULT_EDGE_LENGTH;
  private double nodeSpacing = DEFAULT_NODE_SPACING;
  private boolean running;
  private List plugins = new ArrayList();

  /**
   * Creates a new intance of OrganicMultiStageLayouter.
   */
  public OrganicMultiStageLayouter()
  {
    this(true);
  }

  /**
   * Ctor that allows subclasses to suppress the registration of the default plugins.
   * @param addDefaults whether the default plugins are registered.
   */
  public OrganicMultiStageLayouter(boolean addDefaults)
  {
    setComponentLayouterEnabled(false);
    setGroupNodeHidingEnabled(true);

    if (addDefaults) {
      addDefaultPlugins();
    }
    addInitStage(new EdgeLengthInitializer(this));

    addDefaultStages();
  }

  /**
   * Internal method that is overridden to register a default set of plugins to this layouter.
   * This method is called by the ctor unless addDefaults is specified with false.
   */
  protected void addDefaultPlugins()
  {
    addPlugin(new DefaultPlugins());
  }

  /**
   * Internal method that is overridden to register a default set of stages to this layouter.
   * This is overridden by subclasses to register a different set of defaults.
   * This method is called by the ctor.
   */
  protected void addDefaultStages()
  {
    addPlugin(new CoreStages());
  }

  /**
   * Adds a plugin to this layouter. This method calls the plugin's install method
   * to allow it to modify the layouter configuration.
   * @param plugin the plugin to add.
   */
  public void addPlugin(LayouterPlugin plugin)
  {
    plugin.install(this);
    plugins.add(plugin);
  }

  /**
   * Returns an unmodifiable list of the plugins that are installed in this instance.
   * @return the plugins.
   */
  public List getPlugins()
  {
    return Collections.unmodifiableList(plugins);
  }

  /**
   * This method returns true if and only if the given graph has at least one node,
   * otherwise false.
   */
  public boolean canLayout(LayoutGraph graph)
  {
    return canLayoutCore(graph);
  }

  /**
   * This method returns true if and only if the given graph has at least one node,
   * otherwise false.
   *
   * @see #canLayout(LayoutGraph)
   */
  public boolean canLayoutCore(LayoutGraph graph)
  {
    return graph.N() != 0;
  }

  /**
   * Performs the layout on the given graph.
   */
  public void doLayoutCore(LayoutGraph graph)
  {
    resetLayoutPaths(graph);

    // create the graph state
    graphState = createGraphState(graph);

    // initialize this layouter instance
    context = createContext();
    runInitStages();
    initializeComponents();
    runPreStages();
    try {
      running = true;
      int iterationNumber = 0;

      while (!isConverged()) {
        // check if aborted otherwise run
        AlgorithmAbortedException.check();
        beginIteration(iterationNumber);
        scheduler.runIteration(context);
        runIterationStages();
        onIterationEnd();
        ++iterationNumber;
      }
    } finally {
      // tear down
      runPostStages();
      releaseGraphState();
      finishLayout(graph);
      running = false;
    }
  }

  protected void finishLayout(LayoutGraph graph)
  {
    graphState.applyTo(graph);
    graphState = null;
  }

  protected void beginIteration(int nextIteration)
  {
    context.setIteration(nextIteration);
    context.setTerminationState(terminationCriterion.computeState(context));
  }

  protected void onIterationEnd()
  {
    // hook for subclasses
  }

  private void runIterationStages()
  {
    for (int i = 0; i < iterationStages.size(); i++) {
      ((GraphStateStage) iterationStages.get(i)).run(context, graphState);
    }
  }

  private void runPostStages()
  {
    for (int i = 0; i < postStages.size(); i++) {
      ((GraphStateStage) postStages.get(i)).run(context, graphState);
    }
  }

  private void runPreStages()
  {
    for (int i = 0; i < preStages.size(); i++) {
      ((GraphStateStage) preStages.get(i)).run(context, graphState);
    }
  }

  protected boolean isConverged()
  {
    return terminationCriterion.isTerminated(context);
  }

  protected void initializeComponents()
  {
    scheduler.setListeners(listeners);
    scheduler.setSelector(selector);
    scheduler.setStepHandler(stepHandler);
    scheduler.initialize();
  }

  protected static void resetLayoutPaths(LayoutGraph graph)
  {
    LayoutTool.resetPaths(graph);
  }

  /**
   * Returns the context of the most recent layout run.
   */
  public LayoutContext getContext()
  {
    return context;
  }

  LayoutContext getContextInternal()
  {
    return context;
  }

  void setContext(LayoutContext context)
  {
    this.context = context;
  }

  protected void releaseGraphState()
  {
    graphState.dispose();
  }

  /**
   * Can be overridden if a different layout graph state is to be used.
   * @param graph the input graph for the state.
   */
  public LayoutGraphState createGraphState(LayoutGraph graph)
  {
    return new LayoutGraphState(graph);
  }

  protected void runInitStages()
  {
    for (int i = 0; i < initStages.size(); i++) {
      ((GraphStateStage) initStages.get(i)).run(context, graphState);
    }
  }

  protected LayoutContext createContext()
  {
    return new LayoutContext(graphState, this, incremental);
  }


  // getter & setters for layout configuration settings

  /**
   * Returns the default length that is expected for edges that don't explicitly specify an edge length via the {@link #PREFERRED_EDGE_LENGTH_KEY}.
   * @return the edge length in model coordinates.
   */
  public double getEdgeLength()
  {
    return edgeLength;
  }

  /**
   * Specified the default edge length setting. See {@link #getEdgeLength()}.
   * @param edgeLength the new default edge length in model units.
   */
  public void setEdgeLength(double edgeLength)
  {
    this.edgeLength = edgeLength;
  }

  /**
   * Returns the minimum spacing that is observered between nodes.
   * @return the spacing in model units.
   */
  public double getNodeSpacing()
  {
    return nodeSpacing;
  }

  /**
   * Specified the minimum node spacing setting. See {@link #getNodeSpacing()}
   * @param nodeSpacing the new minimum nodespacing in model units.
   */
  public void setNodeSpacing(double nodeSpacing)
  {
    this.nodeSpacing = nodeSpacing;
  }

  /**
   * Query if the layouter is currently performing an incremental layout.
   * @see #setIncremental(boolean)
   */
  public boolean isIncremental()
  {
    return incremental;
  }

  /**
   * Specifies whether the algorithm should perform an incremental layout.
   * Default is true.
   *
   * @param incremental the new incremental setting.
   */
  public void setIncremental(boolean incremental)
  {
    this.incremental = incremental;
  }

  // getter & setter for components that customize the layout process

  /**
   * Adds a listener that receives notifications from this instances.
   * This can be used to monitor the progress of the algorithm.
   *
   * @param listener the listener to add.
   * @see y.layout.organic.stage.LayoutListener
   */
  public void addListener(LayoutListener listener)
  {
    listeners.add(listener);
  }

  public List getListeners()
  {
    return Collections.unmodifiableList(listeners);
  }

  /**
   * Remove a listener from the list of listeners.
   *
   * @see #addListener(y.layout.organic.stage.LayoutListener)
   */
  public void removeListener(LayoutListener listener)
  {
    int index = listeners.indexOf(listener);
    if (index < 0) {
      return;
    }
    listeners.remove(index);
  }

  /**
   * Add a stage that is run before the first iteration.
   *
   * @param stage the stage to be added.
   */
  public void addPreStage(GraphStateStage stage)
  {
    preStages.add(stage);
  }

  /**
   * Remove a pre layout stage.
   *
   * @param stage the stage to be removed.
   */
  public void removePreStage(GraphStateStage stage)
  {
    int index = preStages.indexOf(stage);
    if (index < 0) return;
    preStages.remove(index);
  }

  public List getPreStages()
  {
    return Collections.unmodifiableList(preStages);
  }

  /**
   * Add a stage that is run after the last iteration.
   *
   * @param stage the stage to be added.
   */
  public void addPostStage(GraphStateStage stage)
  {
    postStages.add(stage);
  }

  /**
   * Remove a post layout stage.
   *
   * @param stage the stage to be removed.
   */
  public void removePostStage(GraphStateStage stage)
  {
    int index = postStages.indexOf(stage);
    if (index < 0) return;
    postStages.remove(index);
  }

  public List getPostStages()
  {
    return Collections.unmodifiableList(postStages);
  }

  /**
   * Add a stage that is run within the iteration process.
   *
   * @param stage the stage to be added.
   */
  public void addIterationStage(GraphStateStage stage)
  {
    iterationStages.add(stage);
  }

  /**
   * Remove a stage previously added.
   *
   * @param stage the stage to be removed.
   */
  public void removeIterationStage(GraphStateStage stage)
  {
    int index = iterationStages.indexOf(stage);
    if (index < 0) return;
    iterationStages.remove(index);
  }

  public List getIterationStages()
  {
    return Collections.unmodifiableList(iterationStages);
  }


  public boolean isRunning()
  {
    return running;
  }

  public GraphView getGraphView()
  {
    return graphState;
  }

  public LayoutGraphState getGraphStateObject()
  {
    return graphState;
  }

  StepHandler getStepHandler()
  {
    return stepHandler;
  }

  void setStepHandler(StepHandler stepHandler)
  {
    this.stepHandler = stepHandler;
  }

  public TerminationCriterion getTerminationCriterion()
  {
    return terminationCriterion;
  }

  public void setTerminationCriterion(TerminationCriterion terminationCriterion)
  {
    this.terminationCriterion = terminationCriterion;
  }

  Scheduler getScheduler()
  {
    return scheduler;
  }

  void setScheduler(Scheduler scheduler)
  {
    this.scheduler = scheduler;
  }

  ComponentSelector getSelector()
  {
    return selector;
  }

  void setSelector(ComponentSelector selector)
  {
    this.selector = selector;
  }

  /**
   * Registers a stage that is run once at the start of the layout, before the layout components are initialized.
   * Please note that this is different from the stages added with {@link #addIterationStage(GraphStateStage)}, {@link #addPreStage(GraphStateStage)} and {@link #addPostStage(GraphStateStage)}.
   * @param stage the stage to register.
   */
  public void addInitStage(GraphStateStage stage)
  {
    initStages.add(stage);
  }

  /**
   * Removes a stage that has been registered with {@link #addInitStage(GraphStateStage)}.
   * @param stage the stage to unregister.
   */
  public void removeInitStage(GraphStateStage stage)
  {
    int index = initStages.indexOf(stage);
    if (index < 0) {
      return;
    }
    initStages.remove(index);
  }
}
