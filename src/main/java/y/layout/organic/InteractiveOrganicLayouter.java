/*
 * Runs an organic layout whose global and per-node parameters can be changed while the layout is
 * in progress, and whose intermediate positions can be written back to the graph on demand. Nearly
 * every method delegates, either to the engine or to the settings object handed to the engine at
 * construction. doLayout keeps the graph in layoutGraph only for the length of one run. The commit
 * and syncStructure methods rely on that field, so they do nothing outside a running layout.
 * Around each run, the output restriction prepares the engine and graph first and is applied to
 * the result afterwards.
 */
package y.layout.organic;

import y.base.Edge;
import y.base.Graph;
import y.base.GraphInterface;
import y.base.Node;
import y.geom.YPoint;
import y.layout.CopiedLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.organic.stage.PositionCommitter;
import y.layout.organic.stage.DampedPlugins;
import y.layout.organic.stage.InteractiveNodeState;
import y.layout.organic.stage.ElementMapper;
import y.layout.organic.stage.InteractiveOrganicEngine;
import y.layout.organic.stage.EngineSettings;
import y.layout.organic.stage.CopiedGraphMapper;
import y.layout.organic.stage.StructureChangeListener;

/**
 * An organic layout algorithm whose parameters can be changed while the layout is running,
 * for example by setting centers, radii, stress or inertia of individual nodes.
 * The calculated positions can be assigned to the graph at any time using
 * {@link #commitPositions()} or {@link #commitPositionsSmoothly(double, double)}.
 */
public class InteractiveOrganicLayouter implements Layouter {
  /**
   * Global parameters go to the engine directly, while per-node, per-edge and structure changes
   * are passed to the object returned by its getUpdates() method.
   */
  private InteractiveOrganicEngine engine;
  /**
   * The same object is handed to the engine in the constructor, and the max-time and quality
   * accessors read and write it directly.
   */
  private EngineSettings settings;
  private boolean automaticStructureUpdate;
  /**
   * Defaults to NONE and is consulted both before and after each engine run in doLayout.
   */
  private OutputRestriction outputRestriction = OutputRestriction.NONE;
  /**
   * Set only while doLayout runs and reset to null in its finally block, so a non-null value marks
   * a layout in progress.
   */
  private LayoutGraph layoutGraph;
  /**
   * Created lazily on the first commitPositions call made during a run, and kept for later calls
   * in that run.
   */
  private PositionCommitter.Immediate positionCommitter;
  private PositionCommitter.Smooth smoothCommitter;

  /**
   * Creates a new instance of this layouter.
   */
  public InteractiveOrganicLayouter() {
    this.engine = new InteractiveOrganicEngine(false);
    this.settings = new EngineSettings();

    // The settings object and a DampedPlugins instance are handed to the engine once here, while doLayout
    // hands over one more object on every run.
    engine.setSettings(settings);
    engine.installPlugin(new DampedPlugins());
  }

  /**
   * Returns whether structural changes of the original graph are tracked automatically
   * while a <code>CopiedLayoutGraph</code> is laid out.
   * @return <code>true</code> if automatic structure update detection is enabled, <code>false</code> otherwise.
   */
  public boolean isAutomaticStructureUpdateEnabled() {
    return automaticStructureUpdate;
  }

  /**
   * Enables or disables the automatic detection of graph structure changes.
   * @param enabled whether structural changes of the original graph should be tracked
   * during the layout process.
   */
  public void setAutomaticStructureUpdateEnabled(boolean enabled) {
    this.automaticStructureUpdate = enabled;
  }

  public boolean canLayout(LayoutGraph graph) {
    return engine.canLayout(graph);
  }

  /**
   * The kind of graph decides what is handed to the engine: a CopiedLayoutGraph gets a CopiedGraphMapper bound
   * to the engine, and any other graph gets an ElementMapper.
   */
  public void doLayout(LayoutGraph layoutGraph) {
    this.layoutGraph = layoutGraph;
    this.positionCommitter = null;
    this.smoothCommitter = null;
    StructureChangeListener gcl = null;
    if (layoutGraph instanceof CopiedLayoutGraph) {
      CopiedLayoutGraph clg = (CopiedLayoutGraph) layoutGraph;
      GraphInterface originalGraph = clg.getOriginalGraph();

      // listen to structural changes of the original graph while the layout runs
      if (automaticStructureUpdate && originalGraph instanceof Graph) {
        gcl = new StructureChangeListener(engine, clg);
        ((Graph) originalGraph).addGraphListener(gcl);
      }
        
      engine.setMapper(new CopiedGraphMapper(engine));
    } else {
      engine.setMapper(new ElementMapper());
    }
    // The restriction first prepares the engine, then the graph; the engine runs; then the
    // restriction processes the result. The finally block runs even if any of these steps throws.
    try {
      //let the OutputRestriction prepare the engine and the graph
      outputRestriction.prepareEngine(engine);
      outputRestriction.prepareGraph(engine, layoutGraph);

      engine.doLayout(layoutGraph);

      outputRestriction.processResult(engine, layoutGraph);
    } finally {
      // the listener is removed even if the layout throws an exception
      if (gcl != null) {
        // gcl is non-null only when the CopiedLayoutGraph branch was taken, so this cast cannot
        // fail.
        Graph original = (Graph) ((CopiedLayoutGraph) layoutGraph).getOriginalGraph();
        original.removeGraphListener(gcl);
        gcl = null;
      }
      // Clearing the field makes commitPositions, commitPositionsSmoothly and syncStructure return
      // early once the layout has ended.
      this.layoutGraph = null;
    }
  }

  /**
   * Assigns the currently calculated positions of the engine to the graph that is being laid out.
   * Does nothing if the layouter is not running.
   */
  public void commitPositions() {
    // Both the engine's running flag and a stored graph are required, because the committer is
    // built from, and writes to, layoutGraph.
    if (!engine.isEngineRunning() || layoutGraph == null) {
      return;
    }

    if (positionCommitter == null) {
      positionCommitter = new PositionCommitter.Immediate(engine, layoutGraph);
    }
    positionCommitter.commit();
  }

  /**
   * Assigns the currently calculated positions of the engine to the graph that is being laid out
   * gradually.
   *
   * @return the value computed by the smooth commit step, or <code>0</code> if the layouter is not running.
   */
  public double commitPositionsSmoothly(double currentTime, double totalAnimationTime) {
    if (!engine.isEngineRunning() || layoutGraph == null) {
      return 0;
    }

    // Created lazily like positionCommitter; currentTime and totalAnimationTime are passed through
    // unchanged, and its return value is returned as is.
    if (smoothCommitter == null) {
      smoothCommitter = new PositionCommitter.Smooth(engine, layoutGraph);
    }
    return smoothCommitter.commit(currentTime, totalAnimationTime);
  }

  /**
   * Wakes up the layout engine.
   */
  public void wakeUp() {
    engine.wakeUp();
  }

  /**
   * Returns the time of the last wakeup.
   * @see #wakeUp()
   */
  public long getLastWakeupTime() {
    return engine.getLastWakeupTime();
  }

  /**
   * Adds an update procedure to this layout algorithm.
   * The given runnable is handed to the engine which runs it as a structure update.
   */
  public void addStructureUpdate(Runnable updater) {
    engine.getUpdates().queueTask(updater);
  }

  /**
   * Stops this layout algorithm.
   * @see #isStopped()
   */
  public void stop() {
    engine.stop();
  }

  /**
   * Returns whether this layout algorithm has been {@link #stop stopped}.
   */
  public boolean isStopped() {
    return engine.isStopped();
  }

  /**
   * Returns whether the layout engine is currently sleeping.
   */
  public boolean isSleeping() {
    return engine.isSleeping();
  }

  /**
   * Returns whether this layout algorithm is currently running.
   */
  public boolean isRunning() {
    return engine.isEngineRunning();
  }

  /**
   * Returns the working ratio of the layout engine.
   */
  public double getWorkingRatio() {
    return engine.getWorkingRatio();
  }

  /**
   * Sets the working ratio of the layout engine.
   */
  public void setWorkingRatio(double workingRatio) {
    engine.setWorkingRatio(workingRatio);
  }

  /**
   * Sets the global preferred length of an edge.
   * <p>
   * This value can be set for each edge individually by
   * {@link #setPreferredEdgeLength(Edge, double) setPreferredEdgeLength(Edge,double)}.
   */
  public void setPreferredEdgeLength(double edgeLength) {
    engine.setPreferredEdgeLength(edgeLength);
  }

  /**
   * Sets the preferred distance between nodes.
   */
  public void setPreferredNodeDistance(double nodeDistance) {
    engine.setPreferredNodeDistance(nodeDistance);
  }

  /**
   * Sets the preferred length for a specific edge.
   * @param edge the edge to adjust the preferred edge length
   * @param edgeLength the preferred edge length of the edge
   */
  public void setPreferredEdgeLength(Edge edge, double edgeLength) {
    engine.getUpdates().setPreferredEdgeLength(edge, edgeLength);
  }

  /**
   * Sets the inertia of the given node.
   *
   * @param node the node to adjust its inertia value
   * @param inertia the new inertia value
   */
  public void setInertia(Node node, double inertia) {
    engine.getUpdates().setInertia(node, inertia);
  }

  /**
   * Sets the center of the given node.
   *
   * @param node the node to adjust
   * @param centerX the center X coordinate of the node
   * @param centerY the center Y coordinate of the node
   */
  public void setCenter(Node node, double centerX, double centerY) {
    engine.getUpdates().setCenter(node, centerX, centerY);
  }

  /**
   * Sets the radius of the given node.
   *
   * @param node the node to adjust
   * @param radius the preferred radius of this node
   */
  public void setRadius(Node node, double radius) {
    engine.getUpdates().setRadius(node, radius);
  }

  /**
   * Sets the stress value of the given node.
   * @param node the node to adjust
   * @param stress the stress value to set for this node
   */
  public void setStress(Node node, double stress) {
    engine.getUpdates().setStress(node, stress);
  }

  /**
   * Returns the stress value of the node.
   * @param node the node to check
   * @return the stress value of the node or <code>0</code> if the engine has no data for it.
   */
  public double getStress(Node node) {
    // The engine may hold no data for a node, so null is mapped to 0 instead of being
    // dereferenced.
    final InteractiveNodeState nodeState = engine.getNodeState(node);
    if (nodeState == null) {
      return 0;
    }
    return nodeState.getStress();
  }

  /**
   * Sets the X coordinate of the center of the node.
   * @param node the node to adjust
   * @param x the X coordinate of the node
   */
  public void setCenterX(Node node, double x) {
    engine.getUpdates().setCenterX(node, x);
  }

  /**
   * Sets the Y coordinate of the center of the node.
   * @param node the node to adjust
   * @param y the Y coordinate of the node
   */
  public void setCenterY(Node node, double y) {
    engine.getUpdates().setCenterY(node, y);
  }

  /**
   * Returns the center point of the given node.
   * @param node the node to check
   */
  public YPoint getCenter(Node node) {
    // getCenterX and getCenterY read their coordinates from this same point.
    return engine.getCenter(node);
  }

  /**
   * Returns the center X coordinate of the given node.
   * @param node the node to check
   */
  public double getCenterX(Node node) {
    return engine.getCenter(node).getX();
  }

  /**
   * Returns the center Y coordinate of the given node.
   * @param node the node to check
   */
  public double getCenterY(Node node) {
    return engine.getCenter(node).getY();
  }

  /**
   * Sets the maximum time this layout algorithm should use to calculate the layout.
   * @param maxTime the maximum time
   */
  public void setMaxTime(long maxTime) {
    this.settings.setMaxTime(maxTime);
  }

  /**
   * Sets the quality value of the algorithm.
   * @param quality the quality value
   */
  public void setQuality(double quality) {
    this.settings.setQuality(quality);
  }

  /**
   * Returns the maximum time this layout algorithm should use to calculate the layout.
   *
   * @return the maximum time
   */
  public long getMaxTime() {
    return this.settings.getMaxTime();
  }

  /**
   * Returns the quality value of the algorithm.
   *
   * @return the quality value
   */
  public double getQuality() {
    return settings.getQuality();
  }

  /**
   * Schedules a synchronization of the structure of the copied layout graph with its original graph.
   * Does nothing if the layouter is not running.
   * @throws IllegalStateException if the graph being laid out is not a <code>CopiedLayoutGraph</code>
   */
  public void syncStructure() {
    // The running check comes first, so a graph that is not a CopiedLayoutGraph throws only during
    // a layout; when the layouter is idle the call is silently ignored.
    if (!isRunning() || layoutGraph == null) {
      return;
    }

    if (!(layoutGraph instanceof CopiedLayoutGraph)) {
      throw new IllegalStateException("The given graph is not an instance of CopiedGraphLayout");
    }

    // The synchronization is deferred to the engine, and the runnable reads the layoutGraph field
    // when it runs, not when it is scheduled.
    engine.getUpdates().queueTask(new Runnable() {
      public void run() {
        ((CopiedLayoutGraph) layoutGraph).syncStructure();
      }
    });
  }

  /**
   * Sets the {@link OutputRestriction} that is applied during the layout process.
   * @param outputRestriction the output restriction to apply to
   * the output of the whole layout process
   */
  public void setOutputRestriction(OutputRestriction outputRestriction) {
    this.outputRestriction = outputRestriction;
  }

  /**
   * Returns the {@link OutputRestriction} that is applied during the layout process.
   * The default is {@link OutputRestriction#NONE}.
   * @return the output restriction applying to this layout algorithm.
   */
  public OutputRestriction getOutputRestriction() {
    return outputRestriction;
  }

}
