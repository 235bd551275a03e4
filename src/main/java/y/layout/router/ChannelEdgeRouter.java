/*
 * Routes edges as a layout stage. doLayout first runs the core layouter, then, if the graph has
 * edges, runs the path finder strategy and then the edge distribution strategy; either strategy
 * may be null and is then skipped. The constructor installs both default strategies keyed to
 * AFFECTED_EDGES. The nested path finder temporarily installs the affected-edge marking as the
 * SELECTED_EDGES provider while it runs.
 */
package y.layout.router;

import y.base.DataProvider;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.Layouter;

/**
 * Routes edges in two steps: a path finder strategy computes the edge paths
 * and an edge distribution strategy distributes the resulting segments.
 */
public class ChannelEdgeRouter extends AbstractLayoutStage {
  /**
   * Data provider key that marks the edges the default strategies of this layouter consider.
   */
  public static final Object AFFECTED_EDGES
      = "y.layout.router.ChannelEdgeRouter.AFFECTED_EDGES";

  public static class OrthogonalShortestPathPathFinder extends OrthogonalEdgeRouter {
    /**
     * Which provider marks the edges to route; by default it is the same key that the outer
     * router's default strategies use.
     */
    private Object affectedEdgesDPKey = ChannelEdgeRouter.AFFECTED_EDGES;

    /**
     * True when no core layouter is set; otherwise the core layouter decides.
     */
    public boolean canLayout(final LayoutGraph graph) {
      final Layouter coreLayouter = getCoreLayouter();
      return coreLayouter == null || coreLayouter.canLayout(graph);
    }

    public void doLayout(final LayoutGraph graph) {
      doLayoutCore(graph);

      // The caller's selection provider is saved first so it can be put back after super.doLayout
      // has run with the replacement.
      DataProvider selectedEdges = graph.getDataProvider(Layouter.SELECTED_EDGES);
      final DataProvider affectedEdges = graph.getDataProvider(affectedEdgesDPKey);
      if (affectedEdges != null) {
        graph.addDataProvider(Layouter.SELECTED_EDGES, affectedEdges);
        setSphereOfAction((byte) 2);
      }else {
        setSphereOfAction((byte) 0);
      }
      // These settings are forced on every call, so values set beforehand are overwritten.
      setProperty("AllowRigModification", Boolean.FALSE);
      setLocalCrossingMinimizationEnabled(false);
      super.doLayout(graph);

      // restore the original selection provider
      if (selectedEdges != null) {
        // The original provider is reinstated if there was one. If there was none but one was
        // installed above, it is removed. If neither existed, the graph was never changed.
        graph.addDataProvider(Layouter.SELECTED_EDGES, selectedEdges);
      } else if (affectedEdges != null) {
        graph.removeDataProvider(Layouter.SELECTED_EDGES);
      }
    }

    /**
     * Sets the DataProvider key that can be used to tag an edge to be treated by this
     * OrthogonalShortestPathPathFinder.
     */
    public void setAffectedEdgesDPKey(final Object affectedEdgesDPKey) {
      this.affectedEdgesDPKey = affectedEdgesDPKey;
    }

    public Object getAffectedEdgesDPKey() {
      return affectedEdgesDPKey;
    }
  }

  private Layouter pathFinderStrategy;
  private Layouter edgeDistributionStrategy;

  public ChannelEdgeRouter() {
    final OrthogonalPatternEdgeRouter per = new OrthogonalPatternEdgeRouter();
    per.setAffectedEdgesDPKey(AFFECTED_EDGES);
    pathFinderStrategy = per;

    final OrthogonalSegmentDistributionStage esd = new OrthogonalSegmentDistributionStage();
    esd.setAffectedEdgesDPKey(AFFECTED_EDGES);
    edgeDistributionStrategy = esd;
  }

  public boolean canLayout(final LayoutGraph graph) {
    final Layouter coreLayouter = getCoreLayouter();
    return coreLayouter == null || coreLayouter.canLayout(graph);
  }

  public void doLayout(final LayoutGraph graph) {
    doLayoutCore(graph);

    // With no edges, only the core layout runs and both strategies are skipped.
    if (graph.edgeCount() == 0) {
      return;
    }

    if (pathFinderStrategy != null) {
      // OrthogonalEdgeRouter path finders run wrapped in a GroupNodeRouterStage; any other
      // layouter runs directly on the graph.
      if (pathFinderStrategy instanceof OrthogonalEdgeRouter) {
        new GroupNodeRouterStage(pathFinderStrategy).doLayout(graph);
      }else {
        pathFinderStrategy.doLayout(graph);
      }
    }

    if (edgeDistributionStrategy != null) {
      // Distribution runs after path finding, so it works on the paths just computed.
      edgeDistributionStrategy.doLayout(graph);
    }
  }

  /**
   * Passing null disables the path-finding step.
   */
  public void setPathFinderStrategy(final Layouter pathFinderStrategy) {
    this.pathFinderStrategy = pathFinderStrategy;
  }

  public void setEdgeDistributionStrategy(final Layouter edgeDistributionStrategy) {
    this.edgeDistributionStrategy = edgeDistributionStrategy;
  }

  public Layouter getPathFinderStrategy() {
    return pathFinderStrategy;
  }

  public Layouter getEdgeDistributionStrategy() {
    return edgeDistributionStrategy;
  }
}
