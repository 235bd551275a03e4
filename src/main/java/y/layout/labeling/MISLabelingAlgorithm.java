package y.layout.labeling;

import java.util.HashMap;
import java.util.Map;

import y.algo.GraphConnectivity;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.IntersectionAlgorithm;
import y.geom.LineSegment;
import y.geom.PlaneObject;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.EdgeLabelLayout;
import y.layout.LabelCandidate;
import y.layout.LabelLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.ProfitModel;
import y.util.D;
import y.util.Maps;
import y.util.Timer;

/**
 * A base class providing the core functionality of the maximum independent set-based label placement algorithm.
 * Subclasses implement the strategy for determining the maximum independent set.
 * <p>This algorithm constructs a conflict graph in which each node corresponds to a candidate box.
 * The graph built contains an edge for any two boxes that overlap.
 * Overlaps between a box and nodes or edges other than the owner of its label are passed to the profit model.
 * <p>The NodeBoxes are preprocessed to create edges in the box graph for any intersecting box.
 */
public abstract class MISLabelingAlgorithm extends AbstractLabelingAlgorithm {

  /**
   * Denotes that the instance should find a balanced solution, maximizing the overall quality and readability of the labeling.
   */
  public static final byte OPTIMIZATION_BALANCED = 0;

  /**
   * Denotes that the instance should produce a solution minimizing the number of overlaps between labels and nodes.
   */
  public static final byte OPTIMIZATION_NODE_OVERLAP = 1;

  /**
   * Denotes that the instance should produce a solution minimizing the overlaps between labels and other labels.
   */
  public static final byte OPTIMIZATION_LABEL_OVERLAP = 2;

  /**
   * Denotes that the instance should produce a solution minimizing the number of overlaps between labels and edges.
   */
  public static final byte OPTIMIZATION_EDGE_OVERLAP = 3;

  /**
   * Denotes that the instance should produce an arbitrary solution - the optimization strategy is disabled.
   */
  public static final byte OPTIMIZATION_NONE = 4;

  //conflict graph data
  /**
   * Provides for every edge in the conflict graph the overlap area of both label candidates as a penalty value
   */
  EdgeMap labelOverlapCosts;

  private static final double[][] profitWeights = {{5, 1, 1, 8, 3, 5, 2},
                                                   {5, 1, 1, 1, 1, 1, 1},
                                                   {1, 1, 1, 8, 3, 1, 1},
                                                   {1, 5, 1, 1, 1, 1, 0}};

  /**
   * Find a balanced solution.
   */
  private static final byte BALANCED_STRATEGY = 0;

  /**
   * Optimize label placements for minimal node overlap.
   */
  private static final byte NODE_OVERLAP_STRATEGY = 1;

  /**
   * Optimize label placements for minimal label overlap.
   */
  private static final byte LABEL_OVERLAP_STRATEGY = 2;

  /**
   * Optimize label placements for minimal edge overlap.
   */
  private static final byte EDGE_OVERLAP_STRATEGY = 3;

  /**
   * No optimization.
   */
  private static final byte NONE_STRATEGY = 4;

  private static final byte distanceWeightIndex = 5;
  private static final byte crossingWeightIndex = 6;

  private byte optimizationStrategy = BALANCED_STRATEGY;

  private boolean useComponents = true;


  private ProfitModel savedProfitModel;

  protected LayoutGraph graph;

  /**
   * The conflict graph.
   * This graph contains an edge for every two label candidates that have a conflict.
   */
  protected Graph conflictGraph;
  
  /**
   * Provides mapping between nodes in the conflict graph and the LabelCandidate
   */
  protected NodeMap nodesToBoxes;
  
  /**
   * Provides mapping between the LabelCandidate and nodes in the conflict graph
   */
  protected Map boxesToNodes;
  
  /**
   * Provides a mapping to the LabelItem index the node is representing a LabelCandidate from
   */
  protected NodeMap nodesToID;

  /**
   * Returns the optimization strategy.
   * @return the optimization strategy
   * @see #setOptimizationStrategy(byte) 
   */
  public byte getOptimizationStrategy() {
    return optimizationStrategy;
  }

  /**
   * Sets the optimization strategy.
   * @param optimizationStrategy spezifies a strategy (default = BALANCED_STRATEGY)
   */
  public void setOptimizationStrategy(byte optimizationStrategy) {
    this.optimizationStrategy = optimizationStrategy;
    if (optimizationStrategy == NONE_STRATEGY) this.useComponents = false;
    else this.useComponents = true;
  }

  /**
   * Initiates the labeling process.
   */
  void runLabeling(LayoutGraph graph, LabelItem[] items) {
    this.graph = graph;
    //initialize box to node map;
    boxesToNodes = new HashMap();

    buildConflictGraph(items);

    if (useComponents) {
      ComponentGroup[] groups = splitIntoComponents(items);
      for (int i=0; i < groups.length;i++) {
        groups[i].activateComponent();
        //re-assign IDs for sub components
        groups[i].assignComponentIds();

        LabelItem[] groupItems = groups[i].getCandidates();
        //compute maximum independent set
        NodeList selection = computeIndependentSet(groupItems);
        applySelection(groupItems, selection);
      }
    } else {
      //compute maximum independent set
      NodeList variableSelection = computeIndependentSet(items);
      applySelection(items, variableSelection);
    }
    conflictGraph.clear();
    this.graph = null;
  }

  void configureSettings(LayoutGraph graph, int moreObjects) {
    LabelPlacer placer = new LabelPlacer();

    int graphSize = graph.nodeCount()+graph.edgeCount()+moreObjects;
    if (graphSize > 5000) {
      placer.setGridSize(20);
    } else if (graphSize > 1000) {
      placer.setGridSize(10);
    } else {
      placer.setGridSize(5);
    }
    placer.setMaxDistance(35);
    placer.setMargin(5);
    placer.setOverlapOnly(true);
    placer.setCommitPlacement(true);
    placer.setSkipFreeLabels(this.optimizationStrategy == BALANCED_STRATEGY || this.optimizationStrategy == NONE_STRATEGY);
    placer.placeLabels(graph);
  }

  /**
   * helper method for this implementation and subclasses to build a conflict graph.
   */
  void buildConflictGraph(LabelItem[] items) {
    conflictGraph = new Graph();
    if (this.optimizationStrategy != NONE_STRATEGY) {
      //standard placement
      if (!(getProfitModel() instanceof OverlapProfitModel)) {
        savedProfitModel = getProfitModel();
      }

      ProfitModel model = createProfitModel(items);
      setProfitModel(model);
    } else {
      //restore the previously saved profit model
      if (getProfitModel() instanceof OverlapProfitModel) {
        setProfitModel(savedProfitModel);
      }
    }

    //create edge map for setting costs
    labelOverlapCosts = conflictGraph.createEdgeMap();

    //helper map
    this.nodesToBoxes = conflictGraph.createNodeMap();

    this.nodesToID = conflictGraph.createNodeMap();

    createCandidateNodes(items);

    createEdges();
  }

  /**
   * splits the original set of label items to a set of existing components.
   */
  private ComponentGroup[] splitIntoComponents(LabelItem[] items) {
    //region connect components
    //create phantom nodes for every item - the original nodes will be investigated for connectivity.
    //this will automatically separate into components conflict edges can be taken into account...
    NodeMap connectivityHelper = conflictGraph.createNodeMap();
    Node[] phantoms = new Node[items.length];
    for (int i=0; i < items.length; i++) {
      phantoms[i] = conflictGraph.createNode();
      //mark as phantom
      connectivityHelper.setBool(phantoms[i],true);
    }
    NodeCursor nc = conflictGraph.nodes();
    while (nc.ok()) {
      Node v = nc.node();
      //only for candidates
      if (!connectivityHelper.getBool(v)) {
        //retrieve related phantom node by using the index
        int index = this.nodesToID.getInt(v);
        //create an edge between the current node and it's corresponding phantom
        conflictGraph.createEdge(phantoms[index], v);
      }
      nc.next();
    }

    NodeMap components = Maps.createIndexNodeMap(new int[conflictGraph.nodeCount()]);
    int numberOfComponents = GraphConnectivity.connectedComponents(conflictGraph, components);

    //create an array of component-specific collections of candidates.
    ComponentGroup[] componentGroups = new ComponentGroup[numberOfComponents];
    //the array of group indices for every item
    int[] groupIndex = new int[items.length];

    for (int i=0; i < numberOfComponents;i++) {
      componentGroups[i] = new ComponentGroup();
    }
    NodeCursor origNodes = conflictGraph.nodes();
    while (origNodes.ok()) {
      Node v = origNodes.node();
      if (!connectivityHelper.getBool(v)) {
        //retrieve related component-id for v
        int cmp = components.getInt(v);
        //save the component index for all items
        int itemID = nodesToID.getInt(v);
        groupIndex[itemID] = cmp;

        componentGroups[cmp].addNode(v);
        EdgeCursor ec = v.outEdges();
        while (ec.ok()) {
          Edge e = ec.edge();
          if(components.getInt(e.target()) == cmp) {
            //connect edges to their corresponding components
            componentGroups[cmp].addEdge(e);
          }
          ec.next();
        }
      }
      origNodes.next();
    }
    //cleanup
    conflictGraph.disposeNodeMap(connectivityHelper);

    for (int i=0; i < items.length; i++) {
      LabelItem item = items[i];
      componentGroups[groupIndex[i]].addCandidate(item);
    }

    //remove phantoms
    for (int i=0; i < phantoms.length; i++) {
      conflictGraph.removeNode(phantoms[i]);
    }
    //endregion
    return componentGroups;
  }

  /**
   * computes the maximum independent set on the specified items.
   */
  abstract NodeList computeIndependentSet(LabelItem[] items);

  /**
   * this method implements the pass assigning the label positions.  
   */
  void applySelection(LabelItem[] items, NodeList variableSelection) {
    //apply the variable placements
    for (NodeCursor nc = variableSelection.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      //retrieve the ID that was assigned when this node was created;
      int index = this.nodesToID.getInt(v);

      LabelItem item = items[index];
      LabelCandidate box = (LabelCandidate)nodesToBoxes.get(v);
      //apply hosted labels to positions
      box.propagate();
      item.setSinglePlacement(true);
    }

    //managed resources & reset items for further processing.
    for (int i=0; i < items.length; i++) {
      if (!items[i].isSinglePlacement()) items[i].resetModelParameter();
    }
  }

  /**
   * Creates new nodes in the conflict graph for each candidate.
   * This method also fills the nodesToBoxes map.
   */
  void createCandidateNodes(LabelItem[] items) {
    for (int i=0; i < items.length; i++) {
      YList it = items[i].getCandidates();
      if (it != null) {
        YCursor c = it.cursor();
    
        while(c.ok()) {
          LabelCandidate box = (LabelCandidate)c.current();
          Node newNode=conflictGraph.createNode();
          nodesToBoxes.set(newNode,box);
          boxesToNodes.put(box, newNode);
          //store origin
          nodesToID.setInt(newNode, i);
          c.next();
        }
      }
    }
  }

  /**
   * Creates new edges in the conflict graph if any two items are in conflict.
   */
  protected void createEdges() {
    Timer t = new Timer();
    D.bug(this, "create edges in conflict graph");
    detectOverlaps(graph);
    D.bug(this, "Time: " + t);
  }

  /**
   * Creates a NodeMap that assigns each candidate node its profit resulting from the placement determined
   * using the chosen algorithm on this instance.
   * @return a node map that contains double values associated to all nodes of the conflict graph.
   * Since this node map is not managed by this instance,
   * it is the responsibility of the caller to dispose the node map if it is no longer used.
   */
  protected NodeMap assignProfit() {
    NodeMap profit = conflictGraph.createNodeMap();

    NodeCursor nc = conflictGraph.nodes();
    while (nc.ok()) {
      Node n = nc.node();
      LabelCandidate box = (LabelCandidate)this.nodesToBoxes.get(n);

      profit.setDouble(n,getProfit(box) - box.getOverlapPenalty());
      nc.next();
    }
    return profit;
  }


  //region Conflict detection & OverlapHandler class

  private void detectOverlaps(LayoutGraph graph) {
    //because we start with storage backend objects here in every
    //group, we have to create helper objects which hold the corresponding candidates
    YList helpers = new YList();

    //add nodes
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node v = nc.node();
      helpers.add(new ConflictItem(v,graph.getRectangle(v),ConflictItem.NODE_TYPE));
      nc.next();
    }

    //add edges
    EdgeCursor ec = graph.edges();
    while (ec.ok()) {
      Edge e = ec.edge();
      //interpret the path as list of line segments for intersection
      YCursor pathEdges = graph.getPath(e).cursor();
      YPoint firstSegStart = (YPoint)pathEdges.current();
      pathEdges.next();
      while (pathEdges.ok()) {
        YPoint segEnd = (YPoint)pathEdges.current();
        ConflictItem segment = new ConflictItem(e,new LineSegment(firstSegStart,segEnd),ConflictItem.EDGE_TYPE);
        helpers.add(segment);
        firstSegStart = segEnd;
        pathEdges.next();
      }
      ec.next();
    }
    
    //add labels
    nc = conflictGraph.nodes();
    while (nc.ok()) {
      Node v = nc.node();
      LabelCandidate candidate = (LabelCandidate)this.nodesToBoxes.get(v);
    
      LabelLayout owner = candidate.getOwner();
      if (owner instanceof EdgeLabelLayout) {
        Edge owningEdge = graph.getFeature((EdgeLabelLayout)owner);
        helpers.add(new ConflictItem(owningEdge,candidate,ConflictItem.LABEL_TYPE));
      } else if (owner instanceof NodeLabelLayout) {
        Node owningNode = graph.getFeature((NodeLabelLayout)owner);
        helpers.add(new ConflictItem(owningNode,candidate,ConflictItem.LABEL_TYPE));
      } else {
        helpers.add(new ConflictItem(null,candidate,ConflictItem.LABEL_TYPE));
      }
      nc.next();
    }
    //perform intersections
    IntersectionAlgorithm.intersect(helpers,new OverlapHandler());
  }

  /**
   * Returns the corresponding model parameter to use for computing the overlap between labels.
   * @return the corresponding model parameter to use for computing the overlap between labels.
   */
  double getLabelOverlapWeight() {
    return profitWeights[this.optimizationStrategy][LABEL_OVERLAP_STRATEGY];
  }

  ProfitModel createProfitModel(LabelItem[] items) {
    //init & configure a common profit model for this algorithm
    OverlapProfitModel model = new OverlapProfitModel(items, this.graph);
    model.setBalancedWeight(profitWeights[this.optimizationStrategy][BALANCED_STRATEGY]);
    model.setNodeOverlapWeight(profitWeights[this.optimizationStrategy][NODE_OVERLAP_STRATEGY]);
    model.setNoneWeight(profitWeights[this.optimizationStrategy][NONE_STRATEGY]);
    model.setEdgeOverlapWeight(profitWeights[this.optimizationStrategy][EDGE_OVERLAP_STRATEGY]);
    model.setDistanceWeight(profitWeights[this.optimizationStrategy][distanceWeightIndex]);
    model.setCrossingWeight(profitWeights[this.optimizationStrategy][crossingWeightIndex]);
    return model;
  }

  /**
   * Stores the overlap area of both conflicting label candidates as the cost of their conflict edge.
   * @param lc1 One of both conflicting label candidates
   * @param lc2 The other one of both conflicting label candidates
   * @param labelConflictEdge edge between both conflicting label candidate nodes
   */
  protected void foundLabelOverlap(LabelCandidate lc1, LabelCandidate lc2, Edge labelConflictEdge) {
    if (optimizationStrategy != NONE_STRATEGY) { //compute overlap only if necessary
      double overlapArea = OverlapArea.computeOverlap(lc1.getBoundingBox(), lc2.getBoundingBox());
      labelOverlapCosts.setDouble(labelConflictEdge, overlapArea);
    }
  }

  /**
   * Propagates the costs for overlaps between label candidate and node to the model.
   * @param candidate the LabelCandidate
   * @param overlappingNode the overlapped Node
   * @param nodeOverlapRectangle the extent of the overlap
   */
  protected void foundNodeOverlap(LabelCandidate candidate, Node overlappingNode, YRectangle nodeOverlapRectangle) {
    if (optimizationStrategy != NONE_STRATEGY) //compute overlap only if necessary
      ((OverlapProfitModel)getProfitModel()).addNodeOverlap(candidate, overlappingNode, nodeOverlapRectangle);
    
  }

  /**
   * Stores edge overlapped by label candidate and the intersecting segment.
   * @param candidate the candidate the edge crosses
   * @param overlappingEdge the edge that crosses the candidate
   * @param edgeOverlapSegment the part of the edge that overlaps the label
   */
  protected void foundEdgeOverlap(LabelCandidate candidate, Edge overlappingEdge, LineSegment edgeOverlapSegment) {
    if (optimizationStrategy != NONE_STRATEGY) //compute overlap only if necessary
      ((OverlapProfitModel)getProfitModel()).addEdgeOverlap(candidate, overlappingEdge, edgeOverlapSegment);
    
  }

  class ConflictItem implements PlaneObject {
    static final byte NODE_TYPE = 0;
    static final byte EDGE_TYPE = 1;
    static final byte LABEL_TYPE = 2;
    private LabelCandidate candidate;
    private Object feature;
    private PlaneObject shape;
    private byte type;

    public ConflictItem(Object feature, PlaneObject shape, byte type) {
      this.feature = feature;
      this.shape = shape;
      this.type = type;
      this.candidate = null;
    }

    public ConflictItem(Object feature, LabelCandidate candidate, byte type) {
      this.feature = feature;
      this.candidate = candidate;
      this.shape = candidate.getBoundingBox();
      this.type = type;
    }

    public Object getFeature() {
      return feature;
    }

    public PlaneObject getShape() {
      return shape;
    }

    public byte getType() {
      return type;
    }

    public LabelCandidate getCandidate() {
      return candidate;
    }

    public YRectangle getBoundingBox() {
      return this.shape.getBoundingBox();
    }
  }

  class OverlapHandler implements IntersectionAlgorithm.IntersectionHandler {
    public void checkIntersection(Object o1, Object o2) {
      ConflictItem helper1 = (ConflictItem)o1;
      ConflictItem helper2 = (ConflictItem)o2;

      ConflictItem label = null;
      ConflictItem other = null;
      if (helper1.getType() == ConflictItem.LABEL_TYPE) {
        label = helper1;
        other = helper2;
      } else if (helper2.getType() == ConflictItem.LABEL_TYPE) {
        label = helper2;
        other = helper1;
      }
      if(label != null) {
        LabelCandidate lc1 = label.getCandidate();

        if (other.getType() == ConflictItem.NODE_TYPE) {
          //only compute when necessary
          if (label.getFeature() == null || label.getFeature() == other.getFeature()) return; //check if the node is owned by the label and skip if that's the case
          Node overlappedNode = (Node)other.getFeature();
          //label vs. node
          foundNodeOverlap(lc1, overlappedNode, other.getBoundingBox());
        } else if (other.getType() == ConflictItem.LABEL_TYPE) {
          LabelCandidate lc2 = other.getCandidate();
          Node n1 = (Node)boxesToNodes.get(lc1);
          Node n2 = (Node)boxesToNodes.get(lc2);
          Edge overlap = conflictGraph.createEdge(n1, n2);
          //label vs. label
          foundLabelOverlap(lc1, lc2, overlap);
        } else {
          //only compute when necessary
          //check if the edge is owned by the label and skip if that's the case
          if (label.getFeature() == null || label.getFeature() == other.getFeature()) return;
          
          Edge overlappedEdge = (Edge)other.getFeature();

          foundEdgeOverlap(lc1, overlappedEdge, (LineSegment)other.getShape());
        }
      }
    }
  }

  //endregion

  //region Connected Component class

  /**
   * This class supports the splitting of the big instance into disconnected components, which decreases the complexity of
   * the subsequent solving process (group to group).
   */
  class ComponentGroup {
    private NodeList nodes = new NodeList();
    private EdgeList edges = new EdgeList();
    private YList candidates = new YList();

    public ComponentGroup() { }

    public void addNode(Node v) {
      nodes.add(v);
    }

    public void addEdge(Edge e) {
      edges.add(e);
    }

    public void addCandidate(LabelItem li) {
      candidates.add(li);
    }

    public String toString() {
      LabelItem[] icandidates = getCandidates();
      StringBuffer sb = new StringBuffer();
      for (int u=0; u<icandidates.length; u++) {
        sb.append(icandidates[u].toString()).append("\n");
      }
      return sb.toString();
    }

    public LabelItem[] getCandidates() {
      LabelItem[] result = new LabelItem[candidates.size()];
      int i = 0;
      for (YCursor yc = candidates.cursor(); yc.ok(); yc.next()) {
        result[i++] = (LabelItem)yc.current();
      }
      return result;
    }

    /**
     * assigns the item indices of this component to the candidate nodes.
     */
    public void assignComponentIds() {
      int k = 0;
      //for all Items...
      for (YCursor yc = candidates.cursor(); yc.ok(); yc.next()) {
        LabelItem li = (LabelItem)yc.current();
        //...assign a common ID for all candidates
        for (YCursor cc = li.getCandidates().cursor(); cc.ok(); cc.next()) {
          LabelCandidate candidate = (LabelCandidate)cc.current();
          Node phantom = (Node)boxesToNodes.get(candidate);
          nodesToID.setInt(phantom, k);
        }
        k++;
      }
    }

    public void activateComponent() {
      NodeCursor nc = conflictGraph.nodes();
      while (nc.ok()) {
        //hide everything
        conflictGraph.hide(nc.node());
        nc.next();
      }
      nc = nodes.nodes();
      while (nc.ok()) {
        //unhide active component
        conflictGraph.unhide(nc.node());
        nc.next();
      }
      EdgeCursor ec = edges.edges();
      while(ec.ok()) {
        conflictGraph.unhide(ec.edge());
        ec.next();
      }
    }
  }
  //endregion
}
