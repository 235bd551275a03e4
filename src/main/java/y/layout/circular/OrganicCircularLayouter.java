/*
 * Lays out a single cycle where only part of the nodes sit on the circle and the rest are placed
 * inside it by force-directed passes. placeNodesAutomatic and placeNodesFixed each create the
 * fixedNodes map, which marks cycle nodes, and choose a first cycle through markFixedNodes,
 * reorderByCentroid or a SmartOrganicLayouter run followed by CircularNodeLayouter. The chosen
 * cycle goes onto the circle through the superclass, the other nodes start at the origin, and an
 * OrganicMultiStageLayouter run with radial model stages spreads them. Nodes that end near the rim
 * are then re-sorted by angle with sortCycleByAngle, insertIntoCycle adds more, and the cycle is
 * placed again. cycleNodes, fixedNodes, nodeWeights and layoutModel are shared with the inner
 * stage classes, so those stages only work while an entry method has the maps allocated.
 */
package y.layout.circular;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import y.algo.GraphChecker;
import y.algo.GraphConnectivity;
import y.algo.NodeSequencer;
import y.algo.Trees;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.organic.SmartOrganicLayouter;
import y.layout.organic.stage.DefaultPlugins;
import y.layout.organic.stage.LayoutContext;
import y.layout.organic.stage.DefaultTerminationCriterion;
import y.layout.organic.stage.ModelStage;
import y.layout.organic.stage.LayoutGraphState;
import y.layout.organic.stage.DistanceModel;
import y.layout.organic.stage.GraphStateStage;
import y.layout.organic.stage.RadialModel;
import y.layout.organic.stage.OrganicMultiStageLayouter;
import y.layout.organic.stage.NodeForce;
import y.layout.organic.stage.NodeInfo;
import y.layout.organic.stage.NodeStyle;
import y.layout.transformer.GraphTransformer;
import y.util.Comparators;
import y.util.GraphHider;

class OrganicCircularLayouter extends SingleCycleLayouter {

  /**
   * When true, placeNodesAutomatic follows its first pass with a compacting pass in layoutScaled.
   */
  private boolean compact = true;
  /**
   * Selects the SmartOrganicLayouter path instead of layoutRadial, and makes layoutScaled compute
   * its iteration budget from the free node count.
   */
  private boolean smartLayout = false;
  /**
   * Force strength per node, written by WeightedLayoutModel and read by ScaleProcessor; it exists
   * only during the force run inside layoutRadial.
   */
  private NodeMap nodeWeights;
  /**
   * True for nodes on the cycle; it is created at the start of each entry method and disposed at
   * its end, and every helper reads or extends it.
   */
  private NodeMap fixedNodes;
  /**
   * The radial model currently in an iteration stage; ScaleProcessor raises its radius as the
   * circle grows.
   */
  private RadialModel layoutModel;
  /**
   * Cycle nodes in circle order; several helpers replace the whole list, so callers must read it
   * after the last helper has run.
   */
  private NodeList cycleNodes = new NodeList();
  /**
   * Node order taken from the cursor given to the entry method; markFixedNodes measures sequence
   * distances by positions in this list.
   */
  private NodeList allNodes;
  /**
   * The larger of the radius needed to fit totalSpan and the requested radius; layoutScaled
   * shrinks an oversized layout down to it.
   */
  private double circleRadius;
  /**
   * Node count at entry; insertIntoCycle stops once the cycle holds this many nodes.
   */
  private int nodeCount;
  /**
   * Nodes forced onto the cycle; their count also bounds the preselection size from below.
   */
  private NodeList preselected;

  OrganicCircularLayouter() {
  }

  boolean isCompact() {
    return compact;
  }

  void setCompact(final boolean compact) {
    this.compact = compact;
  }

  public boolean isSmartLayout() {
    return smartLayout;
  }

  public void setSmartLayout(final boolean smartLayout) {
    this.smartLayout = smartLayout;
  }

  public NodeList getCycleNodes() {
    return cycleNodes;
  }

  public void setPreselected(final NodeList preselected) {
    this.preselected = preselected;
  }

  /**
   * Replaces the iteration cap of the layouter's termination criterion, which must be a
   * DefaultTerminationCriterion for the cast to hold.
   */
  public void applyIterationBudget(final OrganicMultiStageLayouter omsl, final long budget) {
    final DefaultTerminationCriterion tc = (DefaultTerminationCriterion) omsl.getTerminationCriterion();
    tc.setMaxIterations(budget);
  }

  /**
   * Returns the radius used for the circle, either from the organic path or, for small graphs,
   * from the superclass placing every node on the circle.
   */
  double placeNodesAutomatic(final NodeCursor nc, final double aRadius) {
    //Get the minimal radius that ensures that all the nodes can be placed on the circle
    double minRadius = totalSpan / (2.0 * Math.PI);
    circleRadius = Math.max(minRadius, aRadius);

    if(preselected == null) {
      preselected = new NodeList();
    }

    // The default preselection size grows with the square root of the node count, e.g. 25 nodes
    // give 4*(5-1)+1 = 17 and 100 nodes give 37.
    final int preselectionSize = Math.max(preselected.size(), (int)(4 * (Math.sqrt(layoutGraph.N()) - 1) + 1));

    nodeCount = layoutGraph.N();
    allNodes = new NodeList(nc);
    // The organic path needs more than 8 nodes and at least preselectionSize nodes; with 25 nodes
    // and a size of 17 it is taken.
    if(layoutGraph.N() > 8 && layoutGraph.N() > preselectionSize - 1) {
      fixedNodes = layoutGraph.createNodeMap();
      double r;

      final OrganicMultiStageLayouter omsl = new OrganicMultiStageLayouter(false);
      final DefaultPlugins dp = new DefaultPlugins();
      omsl.addPlugin(dp);
      omsl.setIncremental(true);

      // The budget grows with the number of nodes not yet on the cycle, which on a fresh instance
      // is all of them; 16 such nodes give 1000*16^0.75 = 8000, and the floor is 500.
      final long iters = Math.max((long) (1000.0 * Math.pow(layoutGraph.N() - cycleNodes.size(), 0.75)), 500L);
      DefaultTerminationCriterion tc = new DefaultTerminationCriterion();
      tc.setMaxIterations(iters);
      tc.setMinImprovement(0.05);
      tc.setMinMovement(0.03);
      omsl.addPlugin(tc);

      // NodeSizeProcessor gives every node a size equal to its larger side, and UnitSizeProcessor
      // resets cycle node weights to 1.
      omsl.addPreStage(new NodeSizeProcessor());
      omsl.addPreStage(new UnitSizeProcessor());

      if(smartLayout) {
        r = layoutSmartOrganic(omsl, dp);
      } else {
        r = layoutRadial(omsl, aRadius, preselectionSize, dp);
      }

      if(compact) {
        r = this.layoutScaled(omsl, r, dp, this.minimalNodeDistance);
      }
      // After this the map is gone, so no helper that reads fixedNodes may run until the next
      // entry call.
      layoutGraph.disposeNodeMap(fixedNodes);
      return r;
    } else {
      // An initial angle of PI/N is half the angular step between N evenly spaced nodes.
      super.setInitialAngle(Math.PI / layoutGraph.N());
      return super.placeNodesAutomatic(allNodes.nodes(), aRadius);
    }
  }

  /**
   * Without sketch mode, runs SmartOrganicLayouter on a temporarily connected graph; in all cases
   * it centers the drawing on the origin and lets CircularNodeLayouter choose and place the cycle.
   * Returns that layouter's radius.
   */
  private double layoutSmartOrganic(final OrganicMultiStageLayouter stageLayouter, final DefaultPlugins plugins) {
    if(!fromSketchModeEnabled) {
      cycleNodes = new NodeList();

      EdgeList edgeList = new EdgeList();
      // makeConnected returns the edges it added, so exactly those are removed again after the
      // layout.
      if(!GraphChecker.isConnected(layoutGraph)) {
        edgeList = GraphConnectivity.makeConnected(layoutGraph);
      }

      final SmartOrganicLayouter sol = new SmartOrganicLayouter();
      sol.setCompactness(0.3);
      sol.setDeterministic(true);
      sol.setNodeSizeAware(true);
      sol.setQualityTimeRatio(0.5);
      sol.setPreferredEdgeLength(minimalNodeDistance);
      sol.setMinimalNodeDistance(minimalNodeDistance);

      sol.enableOnlyCore();

      sol.doLayout(layoutGraph);

      // remove the edges that were only added to connect the graph
      if (edgeList.size() > 0) {
        for(EdgeCursor ec = edgeList.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          layoutGraph.removeEdge(e);
        }
      }

      // Scales so the farthest node center lands on fixedRadius, e.g. a farthest distance of 200
      // with fixedRadius 100 gives factor 0.5.
      if(!automaticRadius) {
        double max = computeMaxRadius();
        final GraphTransformer gt = new GraphTransformer();
        gt.setScaleFactor(fixedRadius / max);
        gt.doLayoutCore(layoutGraph);
      }
    }
    final CircularNodeLayouter cgl = new CircularNodeLayouter();
    cgl.setFixedNodes(fixedNodes);
    cgl.setAutomaticRadius(automaticRadius);
    // Moving the bounding box center to the origin matters because later angle and radius
    // computations measure from the origin.
    Rectangle2D bb = LayoutTool.getBoundingBox(layoutGraph, layoutGraph.nodes());
    YPoint c = new YPoint(bb.getCenterX(), bb.getCenterY());
    double cx = c.getX();
    double cy = c.getY();

    final NodeCursor nc = layoutGraph.nodes();
    while(nc.ok()) {
      final Node n = nc.node();
      layoutGraph.moveBy(n, -cx, -cy);
      nc.next();
    }

    // In sketch mode the radius hint is half the bounding box diagonal, e.g. a 400 by 300 box
    // gives sqrt(200*200+150*150) = 250.
    if(!fromSketchModeEnabled) {
      cgl.setRadius(maxNodeExtent);
      cgl.setSketchMode(false);
    } else {
      double a = bb.getHeight() / 2.0;
      double b = bb.getWidth() / 2.0;
      cgl.setRadius(Math.sqrt(a * a + b * b));
      cgl.setSketchMode(true);
    }

    if(!automaticRadius) {
      cgl.setFixedRadius(fixedRadius);
    }
    cgl.doLayout(layoutGraph);
    cycleNodes = cgl.getCycleNodes();
    return cgl.getRadius();
  }

  /**
   * Picks and places a first cycle and runs the force layouter while ScaleProcessor enlarges the
   * circle. It then rebuilds the cycle from nodes near the rim and places it again, returning the
   * final radius.
   */
  private double layoutRadial(final OrganicMultiStageLayouter omsl, final double aRadius, final int preselectionSize, final DefaultPlugins dp) {
    double radius;
    nodeWeights = layoutGraph.createNodeMap();
    final NodeSequencer ns = getNodeSequencer();
    // In sketch mode the start angle is the first cycle node's angle around the sequencer center,
    // which reorderByCentroid has just set, so the circle keeps the sketch's orientation.
    if(fromSketchModeEnabled && (ns instanceof NodeAngleSequencer)) {
      reorderByCentroid();
      final Node node = cycleNodes.firstNode();
      final double cx = ((NodeAngleSequencer) ns).getCenter().getX();
      final double cy = ((NodeAngleSequencer) ns).getCenter().getY();
      final double a = Math.atan2(layoutGraph.getCenterY(node) - cy, layoutGraph.getCenterX(node) - cx);
      setInitialAngle(a);
      radius = super.placeNodesAutomatic(cycleNodes.nodes(), aRadius);
    } else {
      markFixedNodes(preselectionSize, layoutGraph.N());
      super.setInitialAngle(Math.PI / cycleNodes.nodes().size());
      radius = super.placeNodesAutomatic(cycleNodes.nodes(), aRadius);
    }
    // place all unplaced nodes in the center
    centerFreeNodes();

    layoutModel = new WeightedLayoutModel();
    layoutModel.setRadius(radius);
    layoutModel.setOffset(0.2 * radius);
    ModelStage retardedStage = new ModelStage(layoutModel, ModelStage.RANGE_RELATIVE, 0d, 1.0d);
    retardedStage.setWeight(1.0d);
    retardedStage.setSchedule(ModelStage.SCHEDULE_GROWING);
    omsl.addIterationStage(retardedStage);

    final ScaleProcessor scaleProcess = new ScaleProcessor();
    omsl.addPostStage(scaleProcess);
    scaleProcess.setScale(radius);
    // ScaleProcessor starts from the placed radius; 0.2*radius is both its growth factor and its
    // minimum step.
    scaleProcess.setGrowthRate(0.2 * radius);

    omsl.setEdgeLength(minimalNodeDistance);
    omsl.setNodeSpacing(minimalNodeDistance);

    dp.setAttractionExponent(2.0);
    omsl.doLayoutCore(layoutGraph);

    // Both stages are removed so the layoutScaled pass that may follow on the same layouter runs
    // without them.
    omsl.removePostStage(scaleProcess);
    omsl.removeIterationStage(retardedStage);

    layoutGraph.disposeNodeMap(nodeWeights);

    // Nodes within max(maxNodeExtent/2, minimalNodeDistance) of the farthest node join the cycle,
    // e.g. a maximum of 300 with an offset of 20 takes every node at 280 or more.
    double max = computeMaxRadius();
    sortCycleByAngle(max, Math.max(maxNodeExtent / 2, minimalNodeDistance));

    insertIntoCycle();

    // The first node's angle about the origin becomes the start angle, matching how
    // sortCycleByAngle ordered the cycle.
    final Node node = cycleNodes.firstNode();
    final double a = Math.atan2(layoutGraph.getCenterY(node), layoutGraph.getCenterX(node));
    setInitialAngle(a);
    radius = super.placeNodesAutomatic(cycleNodes.nodes(), max);
    return radius;
  }

  /**
   * Shrinks the layout to circleRadius if needed and runs a compacting pass with a distance model
   * and a radial model. It then rebuilds the cycle from the rim and places it, returning the final
   * radius.
   */
  private double layoutScaled(final OrganicMultiStageLayouter omsl, double radius, final DefaultPlugins dp, final double dist) {
    // Only automatic radii are shrunk, e.g. radius 500 with circleRadius 400 gives scale 0.8 with
    // node sizes unchanged.
    if(automaticRadius && radius > circleRadius) {
      final double scale = circleRadius / radius;
      final GraphTransformer gt = new GraphTransformer();
      gt.setScaleFactor(scale);
      gt.setScaleNodeSize(false);
      gt.doLayoutCore(layoutGraph);
      radius = circleRadius;
    }
    dp.setRepulsionExponent(3.0);
    omsl.setNodeSpacing(dist);
    omsl.setEdgeLength(dist);
    DistanceModel model = new DistanceModel();
    // The distance model acts on node pairs up to max(dist, maxNodeExtent) apart.
    ModelStage retardedStage = new ModelStage(model, ModelStage.RANGE_ABSOLUTE, 0d,
                              Math.max(dist, maxNodeExtent));
    ( (DistanceModel) retardedStage.getModel()).setDistance(dist);
    retardedStage.setWeight(.25d);
    retardedStage.setSchedule(ModelStage.SCHEDULE_COMPACTING);
    omsl.addIterationStage(retardedStage);

    layoutModel = new RadialModel();
    // The radial model keeps its circle inside the final one by the offset, e.g. radius 400, dist
    // 30 and extent 40 give offset 20 and model radius 380.
    final double offset = Math.max(dist / 2, maxNodeExtent / 2);
    layoutModel.setRadius(radius - offset);
    layoutModel.setOffset(offset);
    ModelStage retarded = new ModelStage(layoutModel, ModelStage.RANGE_RELATIVE, 0d, 1d);
    omsl.addIterationStage(retarded);
    retarded.setWeight(1d);

    long iterations;
    // With a fixed radius or smart layout the budget comes from the free node count, e.g. 81 free
    // nodes give 1000*27 = 27000; otherwise it reuses the iteration count of the previous run,
    // with a floor of 200.
    if(!automaticRadius || smartLayout) {
      iterations = (long) (1000.0 * Math.pow(layoutGraph.N() - cycleNodes.size(), 0.75));
    } else {
      iterations = omsl.getContext().getIterationCount();
    }
    applyIterationBudget(omsl, Math.max(200L, iterations));
    omsl.doLayoutCore(layoutGraph);

    final double r = radius;
    double max = computeMaxRadius();
    sortCycleByAngle(max, maxNodeExtent / 2);
    final Node node = cycleNodes.firstNode();
    final double a = Math.atan2(layoutGraph.getCenterY(node), layoutGraph.getCenterX(node));
    // With an automatic radius the superclass starts from the measured maximum and returns the
    // radius it actually used; otherwise the cycle goes onto the fixed circle and max stays the
    // measured value.
    if(automaticRadius) {
      setInitialAngle(a);
      max = super.placeNodesAutomatic(cycleNodes.nodes(), max);
    } else {
      setInitialAngle(a);
      super.placeNodesFixed(cycleNodes.nodes(), 0);
    }

    // pull the free nodes inside if the cycle grew beyond the former radius
    final double ratio = r / max;
    // E.g. r = 400 and max = 500 give ratio 0.8, moving each free node to 80% of its distance from
    // the origin.
    if(ratio < 1) {
      scaleFreeNodes(ratio);
    }

    return max;
  }

  /**
   * Scores each node by summing, over its edges, the cyclic distance to the neighbor's position in
   * allNodes minus one, so sequence neighbors cost 0. Preselected nodes score -1 and tree leaves
   * score 0. The lowest-scoring nodes become the cycle, kept in allNodes order.
   */
  private void markFixedNodes(final int preselectionSize, final int MaxValue) {
    final NodeMap number = layoutGraph.createNodeMap();
    final int nodesCount = layoutGraph.N();

    if(preselected != null) {
      for(NodeCursor ncPre = preselected.nodes(); ncPre.ok(); ncPre.next()) {
        final Node n = (Node) ncPre.node();
        fixedNodes.setBool(n, true);
      }
    }

    final Node[] nodes = allNodes.toNodeArray();
    final NodeMap nodeToPos = layoutGraph.createNodeMap();
    int counter = 0;
    for(NodeCursor nc = allNodes.nodes(); nc.ok(); nc.next(), counter++) {
      final Node v = nc.node();
      nodeToPos.setInt(v, counter);
    }

    final boolean isTree = Trees.isTree(layoutGraph);

    // rate each node by the cyclic distances to its neighbors in the sequence
    for(int i = 0; i < nodes.length; i++) {
      final Node v = nodes[i];
      if(fixedNodes.getBool(v)) {
        number.setInt(v, -1);
      } else {
        if(isTree && v.degree() == 1) {
          number.setInt(v, 0);
          continue;
        }
        int tmp = 0;
        int pos = 0;
        for(EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
          final Edge e = ec.edge();
          final Node op = e.opposite(v);
          final int opPos = nodeToPos.getInt(op);
          // Distance is the shorter way around the sequence, e.g. with 10 nodes, positions 1 and 8
          // give min(7, 3) - 1 = 2.
          if(i > opPos) {
            tmp = (Math.min(i - opPos, opPos + nodesCount - i)) - 1;
          } else {
            tmp = (Math.min(opPos - i, nodesCount + i - opPos)) - 1;
          }
          pos += tmp;
        }
        number.setInt(v, pos);
      }
    }
    // Ascending order puts preselected nodes first, then nodes scoring 0.
    Arrays.sort(nodes, Comparators.createIntDataComparator(number));

    for(int j = 0, counterFixed = 0; j < MaxValue; j++) {
      final Node n = nodes[j];
      // The first preselectionSize nodes in sorted order are taken, plus any later node scoring 0
      // or less, among the first MaxValue nodes.
      if(counterFixed < preselectionSize || (number.getInt(n) <= 0)) {
        fixedNodes.setBool(n, true);
        counterFixed++;
      }
    }

    // The cycle keeps the allNodes sequence order, not the score order.
    NodeList nl = new NodeList();
    for(NodeCursor nc = allNodes.nodes(); nc.ok(); nc.next()) {
      final Node v = nc.node();
      if(fixedNodes.getBool(v)) {
        nl.add(v);
      }
    }

    cycleNodes = nl;

    if(cycleNodes.size() <= MaxValue) {
      insertIntoCycle();
    }

    layoutGraph.disposeNodeMap(number);
    layoutGraph.disposeNodeMap(nodeToPos);
  }

  /**
   * Repeats passes over the free nodes, inserting each one whose fixed neighbors are exactly two
   * that sit next to each other on the cycle. It stops when a pass inserts nothing or the cycle
   * holds nodeCount nodes. For cycle A, B, C, a free node adjacent to C and A goes after C, since
   * A is C's cyclic successor.
   */
  private void insertIntoCycle() {
    if(cycleNodes.size() >= nodeCount) {
      return;
    }
    NodeList free = new NodeList();
    for(NodeCursor ncTmp = layoutGraph.nodes(); ncTmp.ok(); ncTmp.next()) {
      Node v = ncTmp.node();
      if(!fixedNodes.getBool(v)) {
        free.add(v);
      }
    }

    for(;;) {
      boolean hasContinue = false;

      // a free node whose two fixed neighbors are adjacent on the cycle is put between them
      for(NodeCursor nc = free.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        NodeList sucs = new NodeList();
        for(NodeCursor ncadj = v.neighbors(); ncadj.ok(); ncadj.next()) {
          Node w = ncadj.node();
          if(fixedNodes.getBool(w)) {
            sucs.add(w);
          }
        }
        if(sucs.size() == 2) {
          Node first = sucs.firstNode();
          Node last = sucs.lastNode();
          ListCell firstCell = cycleNodes.findCell(first);
          ListCell lastCell = cycleNodes.findCell(last);
          // Both directions are checked because the two neighbors come in adjacency order, not
          // cycle order.
          if(cycleNodes.cyclicSucc(firstCell) == lastCell) {
            cycleNodes.insertAfter(v, firstCell);
            fixedNodes.setBool(v, true);
            free.remove(v);
            hasContinue = true;
          } else if(cycleNodes.cyclicSucc(lastCell) == firstCell) {
            cycleNodes.insertAfter(v, lastCell);
            fixedNodes.setBool(v, true);
            free.remove(v);
            hasContinue = true;
          }
        }
        if(cycleNodes.size() >= nodeCount) {
          return;
        }
      }

      if(hasContinue == false) {
        return;
      }
    }
  }

  /**
   * Multiplies the center coordinates of each free node by ratio, pulling them toward the origin
   * along the same direction.
   */
  private void scaleFreeNodes(final double ratio) {
    for(NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      final Node v = nc.node();
      if(!fixedNodes.getBool(v)) {
        final double x = layoutGraph.getCenterX(v);
        final double y = layoutGraph.getCenterY(v);
        layoutGraph.setCenter(v, x * ratio, y * ratio);
      }
    }
  }

  /**
   * Largest distance of a node center from the origin, ignoring node extents; 0 for an empty
   * graph.
   */
  private double computeMaxRadius() {
    double max = 0.0d;
    for(NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      final Node v = nc.node();
      final double x = layoutGraph.getCenterX(v);
      final double y = layoutGraph.getCenterY(v);
      max = Math.max(max, Math.sqrt(x * x + y * y));
    }
    return max;
  }

  /**
   * Marks every node within offset of maxRadius as fixed, while nodes fixed earlier stay fixed
   * even if they now lie inside. It then makes all fixed nodes the cycle, ordered by atan2 angle
   * ascending from -PI to PI.
   */
  private void sortCycleByAngle(final double maxRadius, final double offset) {
    NodeList nl = new NodeList();

    for(NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      final Node v = nc.node();
      final double x = layoutGraph.getCenterX(v);
      final double y = layoutGraph.getCenterY(v);
      final double r = Math.sqrt(x * x + y * y);
      if(r >= (maxRadius - offset)) {
        fixedNodes.setBool(v, true);
      }

      if(fixedNodes.getBool(v)) {
        nl.add(v);
      }
    }

    // Collections.sort is stable, so nodes with equal angles keep graph node order.
    Collections.sort(nl, new Comparator() {
      @Override
      public int compare(final Object first, final Object second) {
        final Node w = (Node) first;
        final Node u = (Node) second;

        double deltaY = layoutGraph.getCenterY(w);
        double deltaX = layoutGraph.getCenterX(w);
        final double theta1 = Math.atan2(deltaY, deltaX);
        deltaY = layoutGraph.getCenterY(u);
        deltaX = layoutGraph.getCenterX(u);
        final double theta2 = Math.atan2(deltaY, deltaX);
        if(theta1 < theta2) {
          return -1;
        } else if(theta1 > theta2) {
          return 1;
        } else {
          return 0;
        }
      }

    });

    cycleNodes = nl;
  }

  /**
   * Fixed-radius entry point. Without smart layout it fixes at least 8 nodes; if they cover the
   * graph or it has at most 8 nodes, everything goes on the circle. Otherwise the cycle is placed,
   * free nodes are centered and layoutScaled runs with spacing fixedRadius/sqrt(N), e.g.
   * 300/sqrt(36) = 50.
   */
  void placeNodesFixed(final NodeCursor nc, final double radius) {
    fixedNodes = layoutGraph.createNodeMap();
    allNodes = new NodeList(nc);

    final OrganicMultiStageLayouter omsl = new OrganicMultiStageLayouter(false);
    final DefaultPlugins dp = new DefaultPlugins();
    omsl.addPlugin(dp);
    omsl.setIncremental(true);
    omsl.addPreStage(new NodeSizeProcessor());
    omsl.addPreStage(new UnitSizeProcessor());

    int nodesCount = layoutGraph.N();
    nodeCount = nodesCount;

    if(!smartLayout) {
      markFixedNodes(8, nodeCount);

      if(layoutGraph.N() <= 8 || layoutGraph.N() <= cycleNodes.size()) {
        super.setInitialAngle(Math.PI / layoutGraph.N());
        super.placeNodesFixed(allNodes.nodes(), 0);
        // The map is disposed before this early return as well, since the normal end is not
        // reached.
        layoutGraph.disposeNodeMap(fixedNodes);
        return;
      }

      super.setInitialAngle(Math.PI / cycleNodes.size());
      super.placeNodesFixed(cycleNodes.nodes(), 0);

      centerFreeNodes();

      layoutScaled(omsl, fixedRadius, dp, fixedRadius / Math.sqrt(layoutGraph.N()));

    } else {
      layoutSmartOrganic(omsl, dp);
      layoutScaled(omsl, fixedRadius, dp, fixedRadius / Math.sqrt(layoutGraph.N()));
    }

    layoutGraph.disposeNodeMap(fixedNodes);
  }

  /**
   * Starts every free node at the origin, from where the force run spreads them.
   */
  void centerFreeNodes() {
    for(NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      final Node v = nc.node();
      if(!fixedNodes.getBool(v)) {
        layoutGraph.setCenter(v, 0, 0);
      }
    }
  }

  /**
   * Sketch-mode cycle choice: hides nodes whose distance to the centroid is an outlier and lays
   * the rest on a circle of the mean distance around the centroid. It then fixes every node within
   * maxNodeExtent inside the mean distance measured from the centroid of that cycle, plus
   * preselected nodes. cycleNodes follows the node sequencer's order.
   */
  private void reorderByCentroid() {
    final YPoint c = computeCentroid(layoutGraph.nodes());
    double avg = 0;
    double sqrAcc = 0.0d;
    final double n = layoutGraph.N();
    for(NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      final Node v = nc.node();
      double d = c.distanceTo(layoutGraph.getCenter(v));
      avg += d;
      sqrAcc += d * d;
    }
    final double mean = avg / n;
    // Sample variance of the distances, e.g. distances 1 and 3 give (2*10 - 16)/(2*1) = 2; a
    // single node gives 0/0 = NaN, which the next line turns into 0 along with slightly negative
    // rounding results.
    double varp = (n * sqrAcc - avg * avg) / (n * (n - 1.0));
    double newVarp = varp >= 0.0 ? varp : 0.0;
    double dev = Math.sqrt(newVarp);

    // hide the nodes whose distance to the centroid is an outlier
    NodeList hiddenList = new NodeList();
    if(dev > 0.1) {
      for(NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
        final Node v = nc.node();
        double d = c.distanceTo(layoutGraph.getCenter(v));
        // E.g. mean 100 and deviation 10 keep only nodes between 80 and 120 from the centroid.
        if(d < mean - 2 * dev || d > mean + 2 * dev) {
          hiddenList.add(v);
        }
      }
    }
    final GraphHider hider = new GraphHider(layoutGraph);
    hider.hide(hiddenList);

    CircularNodeLayouter cgl = new CircularNodeLayouter();
    cgl.setSketchMode(true);
    cgl.setCenter(c);
    cgl.setFixedNodes(fixedNodes);
    cgl.setAutomaticRadius(false);
    cgl.setFixedRadius(mean);
    cgl.setRadius(mean);
    cgl.setSketchMode(true);
    cgl.doLayout(layoutGraph);
    final NodeList cycleList = cgl.getCycleNodes();
    hider.unhideAll();

    final YPoint cLaidNodes = computeCentroid(cycleList.nodes());
    double sumDeviation = 0.0;
    final double n1 = cycleList.size();
    for(NodeCursor ncCycle = cycleList.nodes(); ncCycle.ok(); ncCycle.next()) {
      final Node v = ncCycle.node();
      sumDeviation += cLaidNodes.distanceTo(layoutGraph.getCenter(v));
    }
    double mean1 = sumDeviation / n1;

    for(NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      final Node v = nc.node();
      // E.g. mean1 = 150 and maxNodeExtent = 30 fix every node at 120 or more from the cycle
      // centroid.
      if(cLaidNodes.distanceTo(layoutGraph.getCenter(v)) >= mean1 - maxNodeExtent) {
        fixedNodes.setBool(v, true);
      }
    }

    if(preselected != null) {
      for(NodeCursor ncPre = preselected.nodes(); ncPre.ok(); ncPre.next()) {
        final Node n2 = (Node) ncPre.node();
        fixedNodes.setBool(n2, true);
      }
    }
    cycleNodes = new NodeList();

    final NodeSequencer ns = getNodeSequencer();
    // Setting the center here is what layoutRadial reads back through getCenter right after this
    // method.
    if(ns instanceof NodeAngleSequencer) {
      ((NodeAngleSequencer) ns).setCenter(new YPoint(cLaidNodes.getX(), cLaidNodes.getY()));
    }
    allNodes = new NodeList(ns.nodes(layoutGraph));
    for(NodeCursor ncNode = allNodes.nodes(); ncNode.ok(); ncNode.next()) {
      final Node node = ncNode.node();

      if(fixedNodes.getBool(node)) {
        cycleNodes.addLast(node);
      }
    }
  }

  @SuppressWarnings("unused")
  private YPoint getBoundingCenter() {
    final Rectangle2D bb = LayoutTool.getBoundingBox(layoutGraph, layoutGraph.nodes());
    return new YPoint(bb.getCenterX(), bb.getCenterY());
  }

  /**
   * Rewinds the cursor first, so an already advanced cursor still counts every node; an empty
   * cursor divides by zero and gives NaN coordinates.
   */
  private YPoint computeCentroid(final NodeCursor nc) {
    double x = 0;
    double y = 0;

    for(nc.toFirst(); nc.ok(); nc.next()) {
      final Node node = nc.node();
      x += layoutGraph.getCenterX(node);
      y += layoutGraph.getCenterY(node);
    }
    x = x / nc.size();
    y = y / nc.size();
    final YPoint c = new YPoint(x, y);
    return c;
  }

  /**
   * Records each node's radial force strength in nodeWeights for ScaleProcessor, so it may only
   * run while layoutRadial holds that map.
   */
  class WeightedLayoutModel extends RadialModel {
    @Override
    public NodeStyle computeForce(final NodeInfo nInfo, final LayoutContext ctx, final NodeForce result) {
      super.computeForce(nInfo, ctx, result);
      nodeWeights.setDouble(nInfo.getNode(), result.getStrength());
      return result;
    }
  }

  /**
   * Sets the weight of each cycle node's state to 1.
   */
  class UnitSizeProcessor implements GraphStateStage {
    @Override
    public void run(final LayoutContext ctx, final LayoutGraphState graphState) {
      final NodeCursor nc = cycleNodes.nodes();
      while(nc.ok()) {
        graphState.getNodeState(nc.node()).setWeight(1.0d);
        nc.next();
      }
    }
  }

  class NodeSizeProcessor implements GraphStateStage {
    @Override
    public void run(final LayoutContext ctx, final LayoutGraphState graphState) {
      final LayoutGraph graph = graphState.getGraph();
      NodeCursor nodeCursor = graph.nodes();
      while(nodeCursor.ok()) {
        final Node node = nodeCursor.node();
        // E.g. a 30 by 50 node gets size 50.
        graphState.getNodeState(node).setSize(Math.max(graph.getWidth(node), graph.getHeight(node)));
        nodeCursor.next();
      }
    }
  }

  /**
   * Holds the current circle radius in scale and grows it after force steps, keeping layoutModel
   * and the cycle node positions in step.
   */
  class ScaleProcessor implements GraphStateStage {

    private double growthRate;
    private double scale;

    public double getGrowthRate() {
      return growthRate;
    }

    public void setGrowthRate(final double growthRate) {
      this.growthRate = growthRate;
    }

    public double getScale() {
      return scale;
    }

    public void setScale(final double scale) {
      this.scale = scale;
    }

    /**
     * Enlarges the cycle according to the weighted average of the values
     * recorded for the free nodes and moves the cycle nodes outward accordingly.
     */
    @Override
    public void run(final LayoutContext ctx, final LayoutGraphState graphState) {
      final Graph graph = graphState.getGraph();
      // Returning when no free nodes are left also prevents the division by zero in the average
      // below.
      if(graph.N() - cycleNodes.size() <= 0) {
        return;
      }

      double nodeWeight = 0;
      // Each free node's recorded strength is weighted by its temperature as a share of the total
      // temperature.
      double factor = 1.0 / graphState.getTotalTemperature();
      for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node node = nc.node();
        if(!fixedNodes.getBool(node)) {
          double t = graphState.getNodeInfo(node).getTemperature() * factor;
          nodeWeight += nodeWeights.getDouble(node) * t;
        }
      }

      final double weightedAverageNodeExtent = nodeWeight / (graph.N() - cycleNodes.size());
      final double minExtent = growthRate;
      final double incremental = 1.0 - ctx.getProgress();
      // E.g. growthRate 20, average 2 and progress 0.25 give 20*2*0.75 = 30, which meets the
      // minimum of 20, so scale goes from 100 to 130.
      double tmpMaxExtent = growthRate * weightedAverageNodeExtent * incremental;
      if(weightedAverageNodeExtent != 0 && tmpMaxExtent >= minExtent) {
        double lastScale = scale;
        scale += tmpMaxExtent;
        layoutModel.setRadius(scale);
        double scaleFactor = scale / lastScale;
        for(NodeCursor ncCycle = cycleNodes.nodes(); ncCycle.ok(); ncCycle.next()) {
          final Node node = ncCycle.node();
          LayoutGraphState.NodeState ns = graphState.getNodeState(node);
          // Multiplying by the scale ratio moves cycle nodes outward from the origin while keeping
          // their angles.
          ns.setPosition(ns.getX() * scaleFactor, ns.getY() * scaleFactor, 0);
        }

      }
    }

  }
}
