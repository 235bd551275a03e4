package y.layout.circular;

import java.awt.geom.Rectangle2D;

import y.algo.NodeSequencer;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.Geom;
import y.geom.YPoint;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.util.Comparators;

/**
 * Layouter that places the nodes of a graph on a cycle.
 * The order of the nodes on the cycle is given by a {@link NodeSequencer}.
 * <br>
 * Via <code>CircularLayouter</code> <code>SingleCycleLayouter</code>
 * may be applied to sub-parts of the graph.
 * <br>
 * Apart from the {@link #setMinimalNodeDistance(int) minimalNodeDistance}
 * setting the radius or different radius calculation methods can be
 * specified via the methods
 * <ul>
 * <li> {@link #setFixedRadius(double)} </li>
 * <li> {@link #setMinimalRadius(double)} </li>
 * <li> {@link #setAutomaticRadius(boolean)} </li>
 * </ul>
 */
public class SingleCycleLayouter extends CanonicMultiStageLayouter
{
  /** Used for temporary storing the LayoutGraph */
  LayoutGraph layoutGraph;
  /**
   * Saves the explicitly set node sequencer.
   */
  private NodeSequencer nodeSequencer;
  /**
   * The radius used for a fixed sized cycle.
   */
  double fixedRadius;
  /**
   * Saves the minimal distance between two nodes
   */
  int minimalNodeDistance;
  /**
   * Specifies if automatic fitting layout is to be applied or
   * if nodes are to be placed on cycles with fixed radius.
   */
  boolean automaticRadius;
  /**
   * The lastAppliedRadius is to be read by the partition placement
   * algorithms.
   */
  private double lastAppliedRadius;
  /**
   * Specifies the minimal allowed radius.
   */
  private double minimalRadius;
  /**
   * Stores the largest node extent that has been encountered in the last
   * automatic layout.
   */
  double maxNodeExtent;
  /**
   * Stores the node spans in case of an automatic layout process.
   */
  private double[] nodeSpans;
  /**
   * Stores the combined spans of all nodes of the cycle to be laid out.
   */
  double totalSpan;

  boolean fromSketchModeEnabled = false;

  private double angleOffset =0;

  double getAngleOffset()
  {
    return angleOffset;
  }

  void setAngleOffset(double angleOffset)
  {
    this.angleOffset = angleOffset;
  }

  /**
   * Indicates if the layouter is run in a mode where the information
   * about a former layout is used.
   */
  public boolean isFromSketchModeEnabled()
  {
    return fromSketchModeEnabled;
  }

  /**
   * Specifies if the layouter is run in a mode where
   * the information about a former layout is used.
   */
  public void setFromSketchModeEnabled(boolean fromSketchModeEnabled)
  {
    this.fromSketchModeEnabled = fromSketchModeEnabled;
    defaultNodeSequencer = null;
  }


  /**
   * Initialises a new SingleCycleLayouter instance with default settings
   * for minimal node distance and the radius.
   */
  public SingleCycleLayouter()
  {
    super();
    this.fixedRadius = 200;
    this.minimalNodeDistance = 30;
    this.automaticRadius = true;
    this.minimalRadius = 5;
  }

  /**
   * Sets the minimalNodeDistance value, the distance added to each node's
   * span on the cycle.
   * @param value The minimal distance that is to be used during layout of circle.
   */
  public void setMinimalNodeDistance(int value)
  {
    this.minimalNodeDistance = value;
  }

  /**
   * Returns the minimalNodeDistance value.
   */
  public int getMinimalNodeDistance()
  {
    return this.minimalNodeDistance;
  }

  /**
   * Sets the given radius as fixed radius for the cycle layout.
   * Note, that the radius will only be used, if automatic radius
   * calculation is disabled. Negative values for radius will lead to a 0-radius.
   * @see #setAutomaticRadius(boolean)
   */
  public void setFixedRadius(double radius)
  {
    if (radius < 0) {
      radius = 0;
    }
    this.fixedRadius = radius;
  }

  /**
   * Returns the radius to be used for the cycle layout.
   */
  public double getFixedRadius()
  {
    return fixedRadius;
  }

  /**
   * Specifies the minimal radius that has to be used during layout process.
   */
  public void setMinimalRadius(double minimalRadius)
  {
    this.minimalRadius = minimalRadius;
  }

  /**
   * Returns the minimal radius that has to be used during layout process.
   */
  public double getMinimalRadius() {
    return minimalRadius;
  }

  /**
   * Specifies if automatic radius calculation is enabled, or if the radius
   * should be restricted to a fixed
   * value.
   * @param flag if set to true the radius is adapted to node sizes.
   */
  public void setAutomaticRadius(boolean flag)
  {
    this.automaticRadius = flag;
  }

  /**
   * Returns true if automatic adaption of radius to node sizes is enabled.
   */
  public boolean getAutomaticRadius()
  {
    return automaticRadius;
  }

  /**
   * Lazily created default sequencer, used if no sequencer
   * has been set explicitly.
   */
  private NodeSequencer defaultNodeSequencer;
  private double initialAngle = 0;
  /**
   * Update flag used be <code>getNodeSequencer()</code>.
   * @see #getNodeSequencer()
   */
  private boolean nodeSequencerSet = false;
  /**
   * Specifies the nodesequence to be used for layout.
   * Once set, this sequencer is returned by {@link #getNodeSequencer()},
   * even if it is <code>null</code>.
   */
  public void setNodeSequencer(NodeSequencer sequencer)
  {
    this.nodeSequencer = sequencer;
    nodeSequencerSet = true;
  }

  /**
   * Returns the specified nodesequence to be used for the layout.
   */
  public NodeSequencer getNodeSequencer()
  {
    //return current node-sequencer if it has been set explicitly
    if (nodeSequencerSet) {
      return nodeSequencer;
    }

    //otherwise return lazily created sequencer
    if (defaultNodeSequencer == null) {
      //in sketch mode the nodes are ordered by their angles
      if (fromSketchModeEnabled) {
        defaultNodeSequencer = new NodeAngleSequencer();
      } else {
        defaultNodeSequencer = new CircularNodeSequencer();
      }
    }
    return defaultNodeSequencer;
  }

  public double getInitialAngle()
  {
    return initialAngle;
  }

  public void setInitialAngle(double initialAngle)
  {
    this.initialAngle = initialAngle;
  }

  /**
   * Returns the radius that was applied in the last layout.
   */
  public double getLastAppliedRadius()
  {
    return lastAppliedRadius;
  }

  /**
   * Because each graph type and structure can be layouted
   * this method always returns true.
   */
  public boolean canLayoutCore(LayoutGraph graph)
  {
    return true;
  }

  /**
   * Places the nodes of the given graph on a cycle.
   */
  public void doLayoutCore(final LayoutGraph graph)
  {
    this.layoutGraph = graph;
    // set all paths to default value
    LayoutTool.resetPaths(graph);

    //retrieve sequencer to apply the placement to
    NodeSequencer nodeOrder = getNodeSequencer();

    //for the default NodeAngleSequencer set the center of the layout
    if (!nodeSequencerSet && fromSketchModeEnabled) {
      Rectangle2D bounds = LayoutTool.getBoundingBox(graph,graph.nodes());
      ((NodeAngleSequencer)nodeOrder).setCenter(new YPoint(bounds.getCenterX(),bounds.getCenterY()));
    }

    NodeCursor nodes = nodeOrder.nodes(graph);

    //layout the nodes as a cycle
    if (getAutomaticRadius()) {
      //fill nodeSpans array and compute totalSpan at the same time.
      computeNodeSpans(nodes);
      if (maxNodeExtent < minimalRadius) {
        maxNodeExtent = minimalRadius;
      }
      this.lastAppliedRadius = placeNodesAutomatic(nodes, maxNodeExtent);
    } else {
      this.lastAppliedRadius = fixedRadius;
      placeNodesFixed(nodes, 0);
    }
  }

  /**
   * Puts nodes in cycle.
   * The placing angle is 360 degrees and thus yields a cycle layout.
   */
  double placeNodesAutomatic(final NodeCursor nodes, double maxNodeExtent)
  {
    int size = nodes.size();
    double angle = 360.0 / size;
    angle = Geom.toRadians(angle);
    //retrieve node size and set to corresponding variables
    computeNodeSpans(nodes);
    //place nodes with consideration of their size

    //angle for average node in case of automatic radius
    double avgSpan = totalSpan / size;
    double actualRadius = totalSpan / (2*Math.PI);
    //the radius is at least the given maxNodeExtent
    if (actualRadius < maxNodeExtent) {
      actualRadius = maxNodeExtent;
    }

    nodes.toFirst();
    double cyclePosition = initialAngle;
    //first node does only get half the offset to 0
    if (nodeSpans.length > 0) {
      cyclePosition -= (angle / avgSpan) * nodeSpans[0] / 2;
    }

    for (int i = 0; i < size; i++) {
      //calculate the angle of this node in advance to the next node
      double nodeCycleSegmentAngle = (angle / avgSpan) * nodeSpans[i];
      //produce actual angle for positioning nodes
      double nodeAngle = cyclePosition + (nodeCycleSegmentAngle / 2);
      //place the node on its correct position
      double x = Math.cos(nodeAngle) * actualRadius;
      double y = Math.sin(nodeAngle) * actualRadius;
      cyclePosition = nodeAngle + (nodeCycleSegmentAngle / 2);
      this.layoutGraph.setCenter(nodes.node(), x, y);
      nodes.next();
    }
    return actualRadius;
  }

  /**
   * Places the given nodes on a fixed sized cycle with
   * no consideration of their sizes.
   */
  void placeNodesFixed(final NodeCursor nodes, double angle)
  {
    //retrieve intermediate angle for placing nodes on uniform distance
    double nodeCycleSegmentAngle = 360.0 / nodes.size();
    nodeCycleSegmentAngle = Geom.toRadians(nodeCycleSegmentAngle);
    //start at the initial angle
    double cyclePosition = initialAngle;

    nodes.toFirst();
    //for each node compute according angle
    while (nodes.ok()) {
      //place the node on its correct position
      double x = Math.cos(cyclePosition) * fixedRadius;
      double y = Math.sin(cyclePosition) * fixedRadius;
      if (layoutGraph == null) {
        layoutGraph = (LayoutGraph) nodes.node().getGraph();
      }
      layoutGraph.setCenter(nodes.node(), x, y);
      cyclePosition += nodeCycleSegmentAngle;
      nodes.next();
    }
  }

  /**
   * Returns the value that gets used in order to determine the size of the circle.
   */
  double nodeSize(Node n)
  {
    //set node width to the lager size of width or hight of the current node
    double nodeWidth = layoutGraph.getWidth(n);
    double nodeHeight = layoutGraph.getHeight(n);
    double nodeSize = nodeWidth;
    //test which of the two is larger
    if (nodeWidth > nodeHeight) {
      nodeSize = nodeWidth;
    } else {
      nodeSize = nodeHeight;
    }
    //set the size variable to the result
    return nodeSize;
  }

  /**
   * Computes the single spans for nodes. This is a pre step for automatic
   * radius calculation.
   */
  void computeNodeSpans(final NodeCursor nodes)
  {
    //Reset the field to store values newly
    totalSpan = 0;
    nodeSpans = new double[nodes.size()];
    //reset the field value for a newly computation
    maxNodeExtent = 0;
    //iterate over all nodes
    nodes.toFirst();
    for (int i = 0; i < nodeSpans.length; i++) {
      double nodeSize = nodeSize(nodes.node());
      //use that node size to be stored in the double array
      nodeSpans[i] = nodeSize + minimalNodeDistance;
      maxNodeExtent = Math.max(maxNodeExtent, nodeSize);
      totalSpan += nodeSpans[i];
      nodes.next();
    }
  }

  /**
   * A nodesequencer for this layouter that sorts nodes according to their
   * angular position relative to a center.
   */
  class NodeAngleSequencer implements NodeSequencer
  {
    private YPoint center = new YPoint();
    public YPoint  getCenter() {return center;}
    public void setCenter(YPoint center) {this.center = center;}

    /**
     * Creates NodeCursor for layouter that translates the angular position
     * of the nodes of the given graph into sequenz.
     */
    public NodeCursor nodes(Graph graph)
    {
      if (!(graph instanceof LayoutGraph)) {
        throw new IllegalArgumentException("This sequencer only works for LayoutGraphs");
      } else {
        LayoutGraph g = (LayoutGraph) graph;
        NodeList nodeList = new NodeList(g.nodes());
        final NodeMap angles = g.createNodeMap();
        //compute angle data
        double cx = center.getX();
        double cy = center.getY();
        NodeCursor nc = g.nodes();
        while (nc.ok()) {
          Node n = nc.node();
          double x = g.getCenterX(n)-cx;
          double y = g.getCenterY(n)-cy;
          double angle = Math.atan2(y,x);
          angle-=angleOffset;
          angles.setDouble(n,CircularLayouter.normalizeAngle(angle));

          nc.next();
        }
        //sort according to angles
        nodeList.sort(Comparators.createDoubleDataComparator(angles));
        g.disposeNodeMap(angles);
        return nodeList.nodes();
      }
    }
  }
}
