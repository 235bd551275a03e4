package y.layout.organic.stage;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.YPoint;
import y.layout.LayoutGraph;

/**
 * The engine of the interactive organic layouter: an organic layout that runs until it is stopped
 * or its time ({@link EngineSettings}) is up. At the start of each iteration it applies the changes handed to
 * its update object ({@link #getUpdates()}); while the drawing is calm it sleeps until it is woken up or
 * changes arrive; between iterations it pauses as far as its working ratio asks. Callers name
 * nodes and edges as they know them; an {@link ElementMapper} maps them to those of the laid out graph.
 */
public class InteractiveOrganicEngine extends OrganicMultiStageLayouter implements TerminationCriterion
{
  private EngineSettings settings = new EngineSettings();
  private ElementMapper mapper = new ElementMapper();
  private final Updates updates = new Updates(this);
  private LayoutGraph graph;
  private long startTime;
  private long iterationStart;
  private volatile long lastWakeup;
  private volatile boolean stopped;
  private volatile boolean sleeping;
  private volatile double workingRatio = 1.0;

  /**
   * Creates an engine.
   * @param addDefaults whether the default forces are installed
   */
  public InteractiveOrganicEngine(boolean addDefaults)
  {
    super(addDefaults);
    enableOnlyCore();
    setTerminationCriterion(this);
  }

  /** Sets the settings. */
  public void setSettings(EngineSettings settings)
  {
    this.settings = settings;
  }

  /** Sets the map from the nodes and edges callers name to those of the laid out graph. */
  public void setMapper(ElementMapper mapper)
  {
    this.mapper = mapper;
  }

  /** Adds a plugin, such as the forces. */
  public void installPlugin(LayouterPlugin plugin)
  {
    addPlugin(plugin);
  }

  LayoutGraph graph()
  {
    return graph;
  }

  public void doLayoutCore(LayoutGraph graph)
  {
    this.graph = graph;
    stopped = false;
    sleeping = false;
    startTime = lastWakeup = System.currentTimeMillis();
    super.doLayoutCore(graph);
  }

  public LayoutGraphState createGraphState(LayoutGraph graph)
  {
    return new LayoutGraphState(graph) {
      protected NodeState createNodeState(Node node)
      {
        return new InteractiveNodeState(getGraph(), node);
      }
    };
  }

  protected void beginIteration(int nextIteration)
  {
    super.beginIteration(nextIteration);
    iterationStart = System.currentTimeMillis();
    if (updates.hasPendingTasks()) {
      updates.runTasks(context);
    }
    if (updates.hasPendingChanges()) {
      updates.applyPendingChanges(context);
    }
  }

  protected void onIterationEnd()
  {
    if (workingRatio < 1) {
      pause((long) ((System.currentTimeMillis() - iterationStart) * (1 - workingRatio) / workingRatio));
    }
    if (context.getMovement() < settings.calmMovement()) {
      synchronized (this) {
        sleeping = true;
        while (sleeping && !isTerminated(context) && !updates.hasPendingTasks() && !updates.hasPendingChanges()) {
          try {
            wait(20);
          } catch (InterruptedException e) {
            sleeping = false;
          }
        }
        sleeping = false;
      }
      // after a change the nodes must be free to move again
      LayoutGraphState.NodeState[] nodes = getGraphStateObject().getNodeStates();
      for (int i = 0; i < nodes.length; i++) {
        nodes[i].setTemperature(Math.max(nodes[i].getTemperature(), 0.3));
      }
    }
  }

  private void pause(long millis)
  {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // go on with the next iteration
    }
  }

  /** Returns the share of the time that is used up. */
  public double computeState(LayoutContext context)
  {
    return (double) (System.currentTimeMillis() - startTime) / settings.getMaxTime();
  }

  /** Returns whether the engine was stopped or its time is up. */
  public boolean isTerminated(LayoutContext context)
  {
    return stopped || System.currentTimeMillis() - startTime >= settings.getMaxTime();
  }

  /** Returns whether the engine is running. */
  public boolean isEngineRunning()
  {
    return isRunning();
  }

  /** Wakes the engine up. */
  public synchronized void wakeUp()
  {
    lastWakeup = System.currentTimeMillis();
    sleeping = false;
    notifyAll();
  }

  /** Returns the time of the last wake-up. */
  public long getLastWakeupTime()
  {
    return lastWakeup;
  }

  /** Stops the engine; the run ends after the current iteration. */
  public synchronized void stop()
  {
    stopped = true;
    notifyAll();
  }

  /** Returns whether the engine has been stopped. */
  public boolean isStopped()
  {
    return stopped;
  }

  /** Returns whether the engine sleeps. */
  public boolean isSleeping()
  {
    return sleeping;
  }

  /** Returns the working ratio. */
  public double getWorkingRatio()
  {
    return workingRatio;
  }

  /**
   * Sets the share of the time the engine works, between 0 and 1; it pauses for the rest.
   */
  public void setWorkingRatio(double workingRatio)
  {
    this.workingRatio = Math.max(0.01, Math.min(1, workingRatio));
  }

  /**
   * Sets the preferred edge length; in a run it replaces the old length of all edges that have it.
   */
  public void setPreferredEdgeLength(final double edgeLength)
  {
    final double old = getEdgeLength();
    setEdgeLength(edgeLength);
    updates.queueTask(new Runnable() {
      public void run()
      {
        LayoutGraphState state = getGraphStateObject();
        for (EdgeCursor ec = state.getGraph().edges(); ec.ok(); ec.next()) {
          if (state.getEdgeData(ec.edge()).getLength() == old) {
            state.getEdgeData(ec.edge()).setLength(edgeLength);
          }
        }
      }
    });
  }

  /** Sets the preferred distance between nodes. */
  public void setPreferredNodeDistance(double nodeDistance)
  {
    setNodeSpacing(nodeDistance);
  }

  /** Returns the state of the given node in the running layout, or <code>null</code>. */
  public InteractiveNodeState getNodeState(Node node)
  {
    LayoutGraphState state = getGraphStateObject();
    return state == null ? null : (InteractiveNodeState) state.getNodeState(mapper.map(node));
  }

  /**
   * Returns the center of the given node: in the running layout, else in the graph last laid out.
   */
  public YPoint getCenter(Node node)
  {
    InteractiveNodeState state = getNodeState(node);
    if (state != null) {
      return new YPoint(state.getX(), state.getY());
    }
    Node laidOut = mapper.map(node);
    return graph != null && laidOut != null && graph.contains(laidOut) ? graph.getCenter(laidOut) : null;
  }

  /** Returns the update object that queues changes for the next iteration. */
  public Updates getUpdates()
  {
    return updates;
  }

  /**
   * The update object of the engine: it queues tasks and new node and edge values for the next
   * iteration, for nodes and edges as the caller names them.
   */
  public static final class Updates extends PendingLayoutUpdates
  {
    Updates(InteractiveOrganicEngine engine)
    {
      layouter = engine;
    }

    public LayoutGraphState.NodeState getNodeState(LayoutGraphState graphState, Node node)
    {
      return graphState.getNodeState(((InteractiveOrganicEngine) layouter).mapper.map(node));
    }

    public LayoutGraphState.EdgeState getEdgeState(LayoutGraphState graphState, Edge edge)
    {
      return graphState.getEdgeData(((InteractiveOrganicEngine) layouter).mapper.map(edge));
    }

    /** Queues a task. */
    public void queueTask(Runnable task)
    {
      addTask(task);
    }

    /** Sets the preferred length of an edge. */
    public void setPreferredEdgeLength(Edge edge, double length)
    {
      setEdgeValue(edge, length);
    }

    /** Moves a node's center. */
    public void setCenter(Node node, double x, double y)
    {
      setNodePosition(node, x, y);
    }

    /** Sets the x coordinate of a node's center. */
    public void setCenterX(Node node, double x)
    {
      setNodeX(node, x);
    }

    /** Sets the y coordinate of a node's center. */
    public void setCenterY(Node node, double y)
    {
      setNodeY(node, y);
    }

    /** Sets the radius of a node. */
    public void setRadius(Node node, double radius)
    {
      setNodeRadius(node, radius);
    }

    /** Sets the inertia of a node. */
    public void setInertia(final Node node, final double inertia)
    {
      addTask(new Runnable() {
        public void run()
        {
          InteractiveNodeState state = ((InteractiveOrganicEngine) layouter).getNodeState(node);
          if (state != null) {
            state.inertia = inertia;
          }
        }
      });
    }

    /** Sets the stress of a node. */
    public void setStress(final Node node, final double stress)
    {
      addTask(new Runnable() {
        public void run()
        {
          InteractiveNodeState state = ((InteractiveOrganicEngine) layouter).getNodeState(node);
          if (state != null) {
            state.setTemperature(stress);
          }
        }
      });
    }
  }
}
