/*
 * Lays out a graph in steps around a partition assignment. A PartitionFinder writes an int
 * partition id for every node, and edges whose ends have different ids are flagged as inter-edges.
 * The core layouter then runs with those edges hidden. Afterwards an optional PartitionPlacer
 * moves the partitions and an optional InterEdgeRouter routes the flagged edges. The partition and
 * inter-edge maps live only for one doLayout call and are handed to the strategies as
 * DataProviders. The nested classes are ready-made strategies: edge-betweenness clustering to find
 * partitions, a component layouter to place them, and orthogonal or channel routing for the
 * inter-edges.
 */
package y.layout;

import java.awt.Rectangle;

import y.algo.GraphConnectivity;
import y.algo.Groups;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;
import y.layout.router.ChannelEdgeRouter;
import y.layout.router.OrthogonalEdgeRouter;
import y.layout.router.OrthogonalPatternEdgeRouter;
import y.layout.router.OrthogonalSegmentDistributionStage;
import y.util.GraphHider;

/**
 * Partitions the graph into disjoint subgraphs, computes a layout for these completely independent
 * partition graphs and finally arranges the partitions and interconnects them with edges.
 * 
 * <ol>
 * <li>Find the partitions with the {@link PartitionFinder}</li>
 * <li>Hide inter-edges between distinct partitions and apply the core layouter to the resulting graph</li>
 * <li>Place the partitions with the {@link PartitionPlacer}, e.g. the {@link ComponentPartitionPlacer}</li>
 * <li>Route edges between distinct partitions with the {@link InterEdgeRouter}, e.g. the
 * {@link OrthogonalInterEdgeRouter}</li>
 * </ol>
 */
public class PartitionLayouter extends AbstractLayoutStage {
  PartitionFinder partitionFinder;
  PartitionPlacer partitionPlacer;
  InterEdgeRouter interEdgeRouter;

  /**
   * Returns whether the core layouter can layout the graph.
   */
  public boolean canLayout(LayoutGraph graph) {
    // Only the core layouter is consulted, on the graph with its inter-edges still present; the
    // partition strategies play no part in this answer.
    return canLayoutCore(graph);
  }

  /**
   * Does the layout.
   */
  public void doLayout(LayoutGraph graph) {
    // Only the finder is required; the core layouter, placer and router are each skipped when
    // null.
    if (partitionFinder == null) throw new IllegalStateException("PartitionFinder must not be null");

    // find the partitions
    NodeMap partition = graph.createNodeMap();
    partitionFinder.findPartitions(graph, partition);
    // flag inter-edges
    EdgeMap interEdges = graph.createEdgeMap();
    // An edge is an inter-edge exactly when its endpoints carry different partition ints. For
    // example, ids 0 and 2 give true, while an edge inside partition 1 gives false.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      interEdges.setBool(edge, partition.getInt(edge.source())
          != partition.getInt(edge.target()));
    }

    if (getCoreLayouter() != null) {
      // hide inter-edges
      GraphHider hider = new GraphHider(graph);
      // The inter-edges are hidden so that the core layouter lays out each partition from its
      // intra-edges alone.
      hider.hide(new EdgeList(graph.edges(), interEdges));

      // layout partitions separately
      getCoreLayouter().doLayout(graph);

      // undo the graph hiding
      hider.unhideAll();
    }

    // place the partitions
    if (partitionPlacer != null) {
      // The placer and router receive the same two maps. Both maps are disposed right after, so
      // neither strategy may keep them past this call.
      partitionPlacer.placePartitions(graph, partition, interEdges);
    }

    // route the inter-edges
    if (interEdgeRouter != null) {
      interEdgeRouter.routeInterEdges(graph, partition, interEdges);
    }

    graph.disposeEdgeMap(interEdges);
    graph.disposeNodeMap(partition);
  }

  public PartitionFinder getPartitionFinder() {
    return partitionFinder;
  }

  public void setPartitionFinder( PartitionFinder partitionFinderStrategy ) {
    this.partitionFinder = partitionFinderStrategy;
  }

  public PartitionPlacer getPartitionPlacer() {
    return partitionPlacer;
  }

  public void setPartitionPlacer( PartitionPlacer partitionPlacementStrategy ) {
    this.partitionPlacer = partitionPlacementStrategy;
  }

  public InterEdgeRouter getInterEdgeRouter() {
    return interEdgeRouter;
  }

  public void setInterEdgeRouter( InterEdgeRouter interEdgeLayoutStyle ) {
    this.interEdgeRouter = interEdgeLayoutStyle;
  }

  // I N T E R F A C E S ==============================================================

  public static interface PartitionFinder {
    /**
     * Implementations must write an int for every node into partition, because doLayout compares
     * those ints to flag inter-edges.
     */
    public void findPartitions( LayoutGraph graph, NodeMap partition );
  }

  public static interface PartitionPlacer {
    /**
     * Called with all edges visible; the partition and interEdges maps are disposed by doLayout
     * once the call returns.
     */
    public void placePartitions( LayoutGraph graph, DataProvider partition,
        DataProvider interEdges );
  }

  public static interface InterEdgeRouter {
    /**
     * Called after placement, so the routes fit the final partition positions.
     */
    public void routeInterEdges( LayoutGraph graph, DataProvider partition,
        DataProvider interEdges );
  }

  // I M P L E M E N T A T I O N S ==============================================================

  public static class EdgeBetweennessPartitionFinder implements PartitionFinder {
    /**
     * Default 0; findPartitions caps it at the node count when passing it on.
     */
    int minimumPartitionCount;
    int maximumPartitionCount = Integer.MAX_VALUE;

    public void findPartitions( LayoutGraph graph, NodeMap partition ) {
      int componentCount = GraphConnectivity.connectedComponents(graph ).length;
      int clusterCount = maximumPartitionCount;
      if (componentCount > 1) {
        // Each connected component beyond the first adds one to the cluster limit; for example, a
        // maximum of 3 with 2 components gives 4.
        clusterCount += componentCount - 1;
        // With the default Integer.MAX_VALUE the sum wraps to a negative value, so the limit falls
        // back to the plain maximum.
        if( clusterCount <= 0 ) clusterCount = maximumPartitionCount;
      }
      // The minimum is capped at graph.N(), so it never exceeds the number of nodes.
      Groups.edgeBetweennessClustering(graph, partition, false,
          Math.min(minimumPartitionCount, graph.N()), clusterCount, null);
    }

    /**
     * Maximum number of partitions to make. The real number of partitions may be larger, if the
     * graph is not connected.
     */
    public int getMaximumPartitionCount() {
      return maximumPartitionCount;
    }

    /**
     * Maximum number of partitions to make. The real number of partitions may be larger, if the
     * graph is not connected.
     * <p>
     * Default is Integer.MAX_VALUE.
     * </p>
     */
    public void setMaximumPartitionCount( int maximumPartitionCount ) {
      this.maximumPartitionCount = maximumPartitionCount;
    }

    /**
     * Minimum number of partitions to make.
     * <p>
     * Default is zero.
     * </p>
     */
    public int getMinimumPartitionCount() {
      return minimumPartitionCount;
    }

    /**
     * Minimum number of partitions to make.
     * <p>
     * Default is zero.
     * </p>
     */
    public void setMinimumPartitionCount( int minimumPartitionCount ) {
      this.minimumPartitionCount = minimumPartitionCount;
    }
  }

  public static class ComponentPartitionPlacer implements PartitionPlacer {
    /**
     * The style set in the constructor applies only to this default instance, not to one passed to
     * setComponentLayouter.
     */
    ComponentLayouter componentLayouter = new ComponentLayouter();

    public ComponentPartitionPlacer() {
      componentLayouter.setStyle((byte) 5);
    }

    public void placePartitions( LayoutGraph graph, DataProvider partition,
        DataProvider interEdges ) {
      // hide inter-edges
      GraphHider hider = new GraphHider(graph);
      // With inter-edges hidden, nodes stay connected only through intra-edges. The component
      // layouter therefore moves each partition as a unit, and a partition that is itself
      // disconnected is moved as several pieces.
      hider.hide(new EdgeList(graph.edges(), interEdges));

      // arrange the partitions
      componentLayouter.doLayout(graph);

      // undo the graph hiding
      hider.unhideAll();
    }

    public ComponentLayouter getComponentLayouter() {
      return componentLayouter;
    }

    public void setComponentLayouter( ComponentLayouter layouter ) {
      componentLayouter = layouter;
    }
  }

  public static class OrthogonalInterEdgeRouter implements InterEdgeRouter {
    OrthogonalEdgeRouter orthogonalEdgeRouter = new OrthogonalEdgeRouter();

    public OrthogonalInterEdgeRouter() {
      // Crossings add no cost to a route.
      orthogonalEdgeRouter.setCrossingCost(0);
    }

    public void routeInterEdges( LayoutGraph graph, DataProvider partition,
        DataProvider interEdges ) {
      // The inter-edge flags are registered under SELECTED_EDGES only for the routing call and are
      // removed afterwards.
      graph.addDataProvider(Layouter.SELECTED_EDGES, interEdges);
      // The sphere of action is set on every call, so it also overrides the value on a router
      // passed to setOrthogonalEdgeRouter.
      orthogonalEdgeRouter.setSphereOfAction((byte) 2);
      orthogonalEdgeRouter.doLayout(graph);
      graph.removeDataProvider(Layouter.SELECTED_EDGES);
    }

    public OrthogonalEdgeRouter getOrthogonalEdgeRouter() {
      return orthogonalEdgeRouter;
    }

    public void setOrthogonalEdgeRouter( OrthogonalEdgeRouter orthogonalEdgeRouter ) {
      this.orthogonalEdgeRouter = orthogonalEdgeRouter;
    }
  }
  
  public static class ChannelInterEdgeRouter implements InterEdgeRouter {
    
    /**
     * Used as the default for routeInterEdgesOnly. Because it is false, a new router routes all
     * edges with port constraints unless setRouteInterEdgesOnly(true) is called.
     */
    private final static boolean allowReversedEdges = false;
    private final static boolean useChannels = true;
    private final static boolean verboseRouting = false;
    private final static byte unusedRoutingStyle = 1;
    
    private ChannelEdgeRouter channelEdgeRouter;
    private Object interEdgeDPKey;
    private boolean routeInterEdgesOnly;
    /**
     * Fraction of the shorter bounding-box side used as the frame margin; negative margins
     * suppress the frame nodes (see routeInBoundingFrame for the default -1).
     */
    private double margin;

    public ChannelInterEdgeRouter() {
      ChannelEdgeRouter.OrthogonalShortestPathPathFinder pathFinder =
          new ChannelEdgeRouter.OrthogonalShortestPathPathFinder();
      pathFinder.setRoutingStyle(unusedRoutingStyle);
      pathFinder.setCenterToSpaceRatio(0.75d);
      channelEdgeRouter = new ChannelEdgeRouter();
      channelEdgeRouter.setPathFinderStrategy(pathFinder);
      // By default the inter-edge flags are published under SELECTED_EDGES when only inter-edges
      // are routed.
      interEdgeDPKey = Layouter.SELECTED_EDGES;
      routeInterEdgesOnly = allowReversedEdges;
      margin = -1;
    }

    public boolean isRouteInterEdgesOnly() {
      return routeInterEdgesOnly;
    }

    public void setRouteInterEdgesOnly( boolean allowReversedEdges ) {
      this.routeInterEdgesOnly = allowReversedEdges;
    }

    public Object getInterEdgeDPKey() {
      return interEdgeDPKey;
    }

    public void setInterEdgeDPKey( Object affectedEdgesDPKey ) {
      this.interEdgeDPKey = affectedEdgesDPKey;
    }

    public ChannelEdgeRouter getChannelEdgeRouter() {
      return channelEdgeRouter;
    }

    public void setChannelEdgeRouter( ChannelEdgeRouter channelEdgeRouter ) {
      this.channelEdgeRouter = channelEdgeRouter;
    }

    public double getMargin() {
      return margin;
    }

    public void setMargin( double margin ) {
      this.margin = margin;
    }

    public void routeInterEdges( LayoutGraph graph, DataProvider partition,
        DataProvider interEdges ) {
      // When true, only the flagged edges are routed; when false, every edge is routed while the
      // ports of intra-edges are pinned.
      if( routeInterEdgesOnly ) {
        routeAffectedEdges(graph, interEdges);
      } else {
        routeWithPortConstraints(graph, interEdges);
      }
    }

    private void routeAffectedEdges(LayoutGraph graph, DataProvider interEdges) {
      final DataProvider routedEdges = interEdges;
      // The flags are registered under interEdgeDPKey, and the known strategy types are pointed at
      // that key. A path finder or distribution strategy of any other type is not told the key.
      graph.addDataProvider(interEdgeDPKey, routedEdges);
      // let the routing strategies use the inter-edge key for the affected edges
      final Layouter pathFinder = channelEdgeRouter.getPathFinderStrategy();
      if (pathFinder instanceof ChannelEdgeRouter.OrthogonalShortestPathPathFinder) {
        ChannelEdgeRouter.OrthogonalShortestPathPathFinder osppf =
            (ChannelEdgeRouter.OrthogonalShortestPathPathFinder) pathFinder;
        osppf.setAffectedEdgesDPKey(interEdgeDPKey);
      } else if (pathFinder instanceof OrthogonalPatternEdgeRouter) {
        OrthogonalPatternEdgeRouter oper = (OrthogonalPatternEdgeRouter) pathFinder;
        oper.setAffectedEdgesDPKey(interEdgeDPKey);
      }
      final Layouter offsetAssigner = channelEdgeRouter.getEdgeDistributionStrategy();
      if (offsetAssigner instanceof OrthogonalSegmentDistributionStage) {
        OrthogonalSegmentDistributionStage osds = (OrthogonalSegmentDistributionStage) offsetAssigner;
        osds.setAffectedEdgesDPKey(interEdgeDPKey);
      }

      routeInBoundingFrame(graph);
      // The key is removed after routing, so the flags do not outlive this call.
      graph.removeDataProvider(interEdgeDPKey);
    }

    /**
     * Routes all edges, fixing the ports of intra-edges without port constraints to their
     * current positions.
     */
    private void routeWithPortConstraints(LayoutGraph graph, DataProvider interEdges) {
      // The caller's port constraint providers are saved so that they can be registered again
      // after routing.
      final DataProvider oldTargetPcs = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
      final DataProvider oldSourcePcs = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
      EdgeMap sourcePcs = graph.createEdgeMap();
      EdgeMap targetPcs = graph.createEdgeMap();
      PortConstraintConfigurator configurator = new PortConstraintConfigurator();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        final Edge edge = ec.edge();
        final boolean isInterEdge = interEdges.getBool(edge);
        // An existing constraint is kept for any edge. An intra-edge without one gets a constraint
        // taken from its current drawing, and an inter-edge without one gets none, so only
        // inter-edge ports are free to move.
        Object sourcePc = oldSourcePcs != null ? oldSourcePcs.get(edge) : null;
        if (sourcePc != null) {
          sourcePcs.set(edge, sourcePc);
        } else if (!isInterEdge) {
          sourcePcs.set(edge, configurator.createPortConstraintFromSketch(graph, edge, true, false));
        }
        Object targetPc = oldTargetPcs != null ? oldTargetPcs.get(edge) : null;
        if (targetPc != null) {
          targetPcs.set(edge, targetPc);
        } else if (!isInterEdge) {
          targetPcs.set(edge, configurator.createPortConstraintFromSketch(graph, edge, false, false));
        }
      }
      // The temporary maps replace the caller's providers under the same keys while routing runs.
      graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sourcePcs);
      graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, targetPcs);

      routeInBoundingFrame(graph);

      // Removal happens before disposal, so no provider refers to a disposed map. The saved
      // providers are then put back, and keys that had none before stay empty.
      graph.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
      graph.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
      graph.disposeEdgeMap(targetPcs);
      graph.disposeEdgeMap(sourcePcs);
      // restore the original port constraints
      if (oldSourcePcs != null) {
        graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, oldSourcePcs);
      }
      if (oldTargetPcs != null) {
        graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, oldTargetPcs);
      }
    }

    /**
     * Routes the edges with temporary frame nodes placed around the bounding box of the graph,
     * keeping the given margin.
     */
    private void routeInBoundingFrame(LayoutGraph graph) {
      Rectangle boundingBox = graph.getBoundingBox();
      double width = boundingBox.width;
      double height = boundingBox.height;
      // A zero height is treated as a square box, so the ratio stays finite.
      double aspectRatio = height != 0.0 ? width / height : 1.0;
      double verticalMargin;
      double horizontalMargin;
      // The margin is a fraction of the shorter side, and the other margin is chosen so the framed
      // area keeps the box's aspect ratio. For example, a 200 by 100 box with margin 0.1 gives
      // verticalMargin 10 and horizontalMargin ((20+100)*2-200)/2 = 20, a 240 by 120 frame with
      // the same ratio of 2.
      if (aspectRatio > 1.0) {
        verticalMargin = height * margin;
        horizontalMargin = ((2.0 * verticalMargin + height) * aspectRatio - width) / 2.0;
      } else {
        horizontalMargin = width * margin;
        verticalMargin = ((2.0 * horizontalMargin + width) / aspectRatio - height) / 2.0;
      }

      Node topNode = null;
      Node leftNode = null;
      Node bottomNode = null;
      Node rightNode = null;
      // A negative margin skips that pair of frame nodes. With the default margin -1, the 200 by
      // 100 box gives verticalMargin -100 and horizontalMargin -200, so no frame nodes are made
      // and routing runs without a frame.
      if (verticalMargin >= 0.0) {
        double horizontalExtension = Math.max(horizontalMargin, 0.0);
        // The top and bottom bars are 10 thick and overhang the horizontal margin by 10 on each
        // side, so together with the side bars they close the frame at the corners.
        topNode = graph.createNode();
        graph.setSize(topNode, width + 2.0 * horizontalExtension + 20.0, 10.0);
        graph.setLocation(topNode, boundingBox.x - horizontalExtension - 10.0,
            boundingBox.y - verticalMargin - 10.0);
        bottomNode = graph.createNode();
        graph.setSize(bottomNode, width + 2.0 * horizontalExtension + 20.0, 10.0);
        graph.setLocation(bottomNode, boundingBox.x - horizontalExtension - 10.0,
            boundingBox.y + height + verticalMargin);
      }
      if (horizontalMargin >= 0.0) {
        double verticalExtension = Math.max(verticalMargin, 0.0);
        leftNode = graph.createNode();
        graph.setSize(leftNode, 10.0, height + 2.0 * verticalExtension);
        graph.setLocation(leftNode, boundingBox.x - horizontalMargin - 10.0,
            boundingBox.y - verticalExtension);
        rightNode = graph.createNode();
        graph.setSize(rightNode, 10.0, height + 2.0 * verticalExtension);
        graph.setLocation(rightNode, boundingBox.x + width + horizontalMargin,
            boundingBox.y - verticalExtension);
      }

      // Routing runs while the frame nodes are part of the graph, so the router has to route
      // around them.
      channelEdgeRouter.doLayout(graph);

      // The frame nodes are removed after routing so that the graph is left with only its own
      // nodes; frame nodes that were never created stay null and are skipped.
      if (rightNode != null) {
        graph.removeNode(rightNode);
      }
      if (leftNode != null) {
        graph.removeNode(leftNode);
      }
      if (bottomNode != null) {
        graph.removeNode(bottomNode);
      }
      if (topNode != null) {
        graph.removeNode(topNode);
      }
      graph.getBoundingBox();
    }
  }
  
}
