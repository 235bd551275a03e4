package y.layout.circular;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.Geom;
import y.geom.YPoint;
import y.layout.CanonicMultiStageLayouter;
import y.layout.ComponentLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.LayoutTool;
import y.layout.ParallelEdgeLayouter;
import y.layout.transformer.GraphTransformer;
import y.layout.tree.BalloonLayouter;
import y.util.D;

/**
 * Circular layout.
 * The circular layout places the nodes of a graph
 * in a circular way. Nodes of a partition are placed on a cycle
 * (or in the configured partition layout style) and the partitions are
 * arranged around each other by a balloon layout.
 * <p>
 * The layout style is set via {@link #setLayoutStyle(byte)}, the style of
 * the individual partitions via {@link #setPartitionLayoutStyle(byte)}.
 * The layouter for the individual cycles is accessible via
 * {@link #getSingleCycleLayouter()}.
 */
public class CircularLayouter extends CanonicMultiStageLayouter
{
  /**
   * Layout style constant for compact placement of the biconnected components.
   */
  public static final byte BCC_COMPACT = 0;
  /**
   * Layout style constant for isolated placement of the biconnected components.
   */
  public static final byte BCC_ISOLATED = 1;
  /**
   * Layout style constant for custom groups of nodes, provided via
   * {@link #CIRCULAR_CUSTOM_GROUPS_DPKEY}.
   */
  public static final byte CIRCULAR_CUSTOM_GROUPS = 2;
  /**
   * Constant indicating that the entire graph will be
   * laid out on a single cycle.
   */
  public static final byte SINGLE_CYCLE = 3;
  /**
   * A <tt>data provider</tt> key for providing custom groups to the layouter.
   * This is the same key as used by the <code>CircularGroupLayouter</code>.
   */
  public static final Object CIRCULAR_CUSTOM_GROUPS_DPKEY = CircularGroupLayouter.CUSTOM_GROUPS_KEY;
  /** Constant indicating that nodes of a partition shall be placed
    on a single layout cycle.
  */
  public static final byte PARTITION_LAYOUTSTYLE_CYCLIC = 0;

  /** Constant indicating that nodes of a partition shall be placed
    in a disk-like arrangement.
  */
  public static final byte PARTITION_LAYOUTSTYLE_DISK = 1;

  /** Constant indicating that nodes of a partition shall be placed
    organically in the layout.
  */
  public static final byte PARTITION_LAYOUTSTYLE_ORGANIC = 2;

  /**
   * This instance variable keeps track of the return value for {@link #getLayoutStyle()}
   */
  private byte layoutStyle = BCC_COMPACT;

  private LayoutGraph layoutGraph;
  /**
   * Field that may contain a layout algorithm for single cycles
   */
  private SingleCycleLayouter partitionLayouter;
  /**
   * Field that may contain a layout algorithm for placing root cycles
   */
  private CircularBalloonLayouter balloonLayouter;
  /**
   * Field that indicates which layout algorithm is to be applied to partitions
   * @see #getPartitionLayoutStyle
   */
  private byte partitionLayoutStyle = PARTITION_LAYOUTSTYLE_CYCLIC;
  private boolean fromSketchMode = false;
  /**
   * Indicates if the layouter is run in a mode where the information
   * about a former layout is used.
   */
  public boolean isFromSketchModeEnabled()
  {
    return fromSketchMode;
  }

  /**
   * Specifies if the layouter is run in a mode where
   * the information about a former layout is used.
   */
  public void setFromSketchModeEnabled(boolean fromSketchMode)
  {
    this.fromSketchMode = fromSketchMode;
  }

  /**
   * Initializes a new CircularLayouter instance.
   */
  public CircularLayouter()
  {
    //create appropriate partition layouter
    if (partitionLayoutStyle == PARTITION_LAYOUTSTYLE_CYCLIC) {
      this.partitionLayouter = new SingleCycleLayouter();
    } else
    //initialize organic layouter without smartLayout
    if (partitionLayoutStyle == PARTITION_LAYOUTSTYLE_DISK) {
      this.partitionLayouter = new OrganicCircularLayouter();
      ((OrganicCircularLayouter)partitionLayouter).setSmartLayout(false);
    } else
    //initialize organic layouter with smartLayout
    if (partitionLayoutStyle == PARTITION_LAYOUTSTYLE_ORGANIC) {
      this.partitionLayouter = new OrganicCircularLayouter();
      ((OrganicCircularLayouter)partitionLayouter).setSmartLayout(true);
    }

    //create balloon layouter for placing cycle rings around a root cycle
    this.balloonLayouter = new CircularBalloonLayouter();
    //join the ends of parallel edges
    ((ParallelEdgeLayouter)getParallelEdgeLayouter()).setJoinEndsEnabled(true);
  }

  /**
   * Sets the maximal deviation angle, which is passed on as wedge tolerance
   * to the balloon layouter.
   * @param angle The maximal allowed deviation angle.
   */
  public void setMaximalDeviationAngle(int angle)
  {
    balloonLayouter.setWedgeTolerance(angle);
  }

  /**
   * Returns the maximal deviation angle, i.e. the wedge tolerance
   * of the balloon layouter.
   */
  public int getMaximalDeviationAngle()
  {
    return (int)balloonLayouter.getWedgeTolerance();
  }

  /**
   * Sets the layout style, one of {@link #BCC_COMPACT}, {@link #BCC_ISOLATED},
   * {@link #CIRCULAR_CUSTOM_GROUPS} and {@link #SINGLE_CYCLE}.
   */
  public void setLayoutStyle(byte layoutStyle)
  {
    this.layoutStyle = layoutStyle;
  }

  /**
   * Returns the layout style.
   * @see #setLayoutStyle(byte)
   */
  public byte getLayoutStyle()
  {
    return this.layoutStyle;
  }

  /**
   * This method returns this CircularLayouter's layout algorithm
   * for the individual partitions. Its type depends on the
   * partition layout style.
   * @see SingleCycleLayouter
   * @return the current partition layouter
   */
  public SingleCycleLayouter getSingleCycleLayouter()
  {
    return this.partitionLayouter;
  }

  /**
   * This method returns this CircularLayouter's layout algorithm
   * for placing the partitions around a root cycle.
   * @return the current balloon layouter
   */
  public BalloonLayouter getBalloonLayouter()
  {
    return this.balloonLayouter;
  }

  /**
   * Returns the layout style that is applied to the individual
   * partitions.
   * @see #setPartitionLayoutStyle(byte)
   */
  public byte getPartitionLayoutStyle()
  {
    return partitionLayoutStyle;
  }

  /**
   * Sets the layout style that is applied to the individual partitions
   * and creates the matching partition layouter.
   */
  public void setPartitionLayoutStyle(byte layoutStyle)
  {
    this.partitionLayoutStyle = layoutStyle;
    if (partitionLayoutStyle == PARTITION_LAYOUTSTYLE_CYCLIC) {
      this.partitionLayouter = new SingleCycleLayouter();
    } else
    if (partitionLayoutStyle == PARTITION_LAYOUTSTYLE_DISK) {
      this.partitionLayouter = new OrganicCircularLayouter();
      ((OrganicCircularLayouter)partitionLayouter).setSmartLayout(false);
    } else
    if (partitionLayoutStyle == PARTITION_LAYOUTSTYLE_ORGANIC) {
      this.partitionLayouter = new OrganicCircularLayouter();
      ((OrganicCircularLayouter)partitionLayouter).setSmartLayout(true);
    }
  }

  /**
   * This method is implemented due to the fact that the
   * {@link #doLayoutCore(LayoutGraph) doLayoutCore} method handles all cases.
   */
  public boolean canLayoutCore(LayoutGraph graph)
  {
    return true;
  }

  /**
   * Performs layout algorithm on the given graph.
   * @param layoutGraph the graph to which the layout should be applied.
   */
  public void doLayoutCore(LayoutGraph layoutGraph)
  {
    if (layoutGraph.nodeCount() < 2) {
      return;
    }
    //store the graph into a field for easier access to the method
    this.layoutGraph = layoutGraph;
    partitionLayouter.setFromSketchModeEnabled(fromSketchMode);
    balloonLayouter.setFromSketchModeEnabled(fromSketchMode);

    if (getLayoutStyle() == SINGLE_CYCLE) {
      partitionLayouter.doLayoutCore(layoutGraph);
    } else {
      //do the layout by placing cycles of parititons
      layoutPartitions();
    }
  }//end of doLayoutCore(LayoutGraph)

  /**
   * Lays out the partitions of the graph one by one and places them
   * around each other with the balloon layouter.
   */
  void layoutPartitions()
  {
    LayoutTool.resetPaths(layoutGraph);
    LayoutTool.resetPorts(layoutGraph);

    //group the graph into partitions
    CircularGroupLayouter grouper = new CircularGroupLayouter(layoutGraph);
    grouper.setGroupingMode(layoutStyle);

    Node rootNode = grouper.getRootNode();
    EdgeMap edgeAngles = grouper.createEdgeMap();
    if (fromSketchMode) {
      assignEdgeAngles(grouper,edgeAngles);
    }

    //hide all partitions, so that each can be laid out on its own
    grouper.hideAllPartitions();
    //layout each partition
    NodeCursor nc = grouper.nodes();
    while (nc.ok()) {
      Node partitionNode = nc.node();
      //layout only one partition at a time --> unhide one partition
      grouper.unhidePartition(partitionNode);
      //circular layout
      if (layoutGraph.N() > 1) {
        if (partitionLayouter instanceof OrganicCircularLayouter) {
          ((OrganicCircularLayouter)partitionLayouter).setPreselected(grouper.getChildNodes(partitionNode));
        }
        //heuristical way to arrange the cycles
        if (fromSketchMode) {
          if (partitionNode == rootNode) {
            partitionLayouter.setAngleOffset(0);
          } else {
            double offset = normalizeAngle(edgeAngles.getDouble(partitionNode.firstInEdge()));
            if (offset > 0) {
              offset = Math.PI-offset;
            } else {
              offset = -Math.PI-offset;
            }
            partitionLayouter.setAngleOffset(offset);
          }
        }
        double startAngle = Math.PI/layoutGraph.N();
        partitionLayouter.setInitialAngle(startAngle);

        partitionLayouter.doLayoutCore(layoutGraph);
        //set bbox of subgraph to the node representing the partition
        Rectangle r = layoutGraph.getBoundingBox();
        grouper.setSize(partitionNode,r.width,r.height);
      } else
      if (layoutGraph.N() == 1) {
        //partition takes the size of its single node, which is centered at the origin
        Node v = layoutGraph.firstNode();
        grouper.setSize(partitionNode,layoutGraph.getSize(v));
        layoutGraph.setCenter(v,0,0);
      } else {
        //empty partition gets minimal size: 1x1
        grouper.setSize(partitionNode,1,1);
      }
      //hide the partition again to unhide another one
      grouper.hidePartition(partitionNode);
      nc.next();
    }
    //Place cycles of partitions by "rotating" subtrees.
    grouper.unhideAllPartitions();

    //create node map that stores angles that are required to layout child-partitions
    //i.e. rotate all descendants
    NodeMap angleToRotate = grouper.createNodeMap();
    EdgeMap oldAngles = grouper.createEdgeMap();
    computeEdgeAngles(grouper,oldAngles,angleToRotate);
    sortOutEdgesByAngle(grouper,oldAngles,edgeAngles,rootNode);

    //align the root partition to the largest gap between its out-edges
    double angle = alignToLargestGap(grouper, rootNode,oldAngles,edgeAngles);

    balloonLayouter.setAngleData(oldAngles,angleToRotate);
    if (fromSketchMode) {
      balloonLayouter.setSortKeys(edgeAngles);
    }
    balloonLayouter.doLayoutCore(grouper);

    //propagate rotation angle into subtree of root
    //actually rotate all nodes
    propagateAngles(grouper,rootNode,angleToRotate);
    //translate coords
    for (NodeCursor lc = grouper.nodes(); lc.ok(); lc.next()) {
      Node n = lc.node();
      //translate nodes of that partition according to the higher level cycle
      YPoint offset = grouper.getCenter(n);
      for (NodeCursor nc3 = grouper.getGroupMembers(n).nodes(); nc3.ok(); nc3.next()) {
        Node member = nc3.node();
        layoutGraph.setCenter(member, offset.getX()+layoutGraph.getCenterX(member),
                                      offset.getY()+layoutGraph.getCenterY(member));
      }
    }
    if (fromSketchMode && (angle!=0)) {
      //root should be still ordered the way it was
      //(except for offset it needs to be oriented the same way)
      Rectangle2D bbox = LayoutTool.getBoundingBox(layoutGraph,grouper.getGroupMembers(rootNode).nodes());
      //position to center
      double originalCenterX = bbox.getCenterX();
      double originalCenterY = bbox.getCenterY();
      //recover orientation of root cycle by rotation
      GraphTransformer tf = new GraphTransformer();
      tf.translate(layoutGraph,-originalCenterX,-originalCenterY);
      tf.setOperation(2);
      tf.setRotationAngle(-angle);
      tf.doLayoutCore(layoutGraph);
      //translate back
      tf.translate(layoutGraph,originalCenterX,originalCenterY);
    }

    grouper.disposeMaps();
  }//end of layoutPartitions()

  private void assignEdgeAngles(CircularGroupLayouter grouper, EdgeMap edgeAngles)
  {
    //obtain center points of partitions by using layout info
    YPoint[] partitionCenters = new YPoint[grouper.N()];
    for (NodeCursor nc = grouper.nodes(); nc.ok(); nc.next()) {
      Node partition = nc.node();
      NodeList partitionMembers = grouper.getGroupMembers(partition);
      if (partitionCenters[partition.index()]==null) {
        if (partitionMembers.size() > 0) {
          partitionCenters[partition.index()] = centerOf(partitionMembers);
        } else {
          //partition without members:
          //approximate its center by the centers of the neighboring partitions
          int counter = 0;
          double sumx = 0;
          double sumy = 0;
          for (EdgeCursor ec = partition.edges(); ec.ok(); ec.next()) {
            Node other = ec.edge().opposite(partition);
            if (partitionCenters[other.index()]==null) {
              partitionCenters[other.index()]=centerOf(grouper.getGroupMembers(other));
            }
            sumx+=partitionCenters[other.index()].getX();
            sumy+=partitionCenters[other.index()].getY();
            counter++;
          }
          partitionCenters[partition.index()] = new YPoint(sumx/counter,sumy/counter);
        }
      }
    }

    //use angle at center of partition to compute new angles
    //that are oriented towards the neighbor partition centers
    for (NodeCursor nc = grouper.nodes(); nc.ok(); nc.next()) {
      Node partition = nc.node();
      double centerx = partitionCenters[partition.index()].getX();
      double centery = partitionCenters[partition.index()].getY();
      //each out-edge leads to another partition
      for (Edge e = partition.firstOutEdge(); e!=null; e = e.nextOutEdge()) {
        EdgeList edgeGroup = grouper.getEdgeGroup(e);
        NodeList partitionNodes = new NodeList();
        for (EdgeCursor ec = edgeGroup.edges(); ec.ok(); ec.next()) {
          Edge groupEdge = ec.edge();
          Node src = groupEdge.source();
          Node tgt = groupEdge.target();
          //add always the node that belongs to this partition
          if (grouper.getGroupNode(src)==partition) {
            partitionNodes.add(src);
          } else {
            partitionNodes.add(tgt);
          }
        }

        //angle 0 has to point towards the source partition
        YPoint sourcePartitionCenter = (partition.inDegree()>0)
                       ?partitionCenters[partition.firstInEdge().source().index()]
                       :null;
        double angle0 = (sourcePartitionCenter==null)?Math.PI:
            Math.atan2(sourcePartitionCenter.getY()-centery,-(sourcePartitionCenter.getX()-centerx));

        //angle1 points towards the cycle of this edge
        double childCenterX = partitionCenters[e.target().index()].getX();
        double angle1 = Math.atan2(partitionCenters[e.target().index()].getY()-centery,-(childCenterX-centerx));
        if (angle1<angle0) {
          angle1+=2*Math.PI;
        }
        edgeAngles.setDouble(e,angle1);
      }
    }
  }

  void sortOutEdgesByAngle(Graph g, EdgeMap angles, EdgeMap originalAngles, Node root)
  {
    //sort outedges by angle
    AngleEdgeComparator aec = new AngleEdgeComparator(angles,originalAngles,root);
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      n.sortOutEdges(aec);
    }
  }

  /**
   * computes angle of broadest gap around root node (relatively to outedges) and
   * rotates the root partition and the out-edge angles by this angle.
   * Returns the angle, or 0 if nothing was changed.
   */
  double alignToLargestGap(CircularGroupLayouter grouper, Node root, EdgeMap angles, EdgeMap originalAngles)
  {
    //detect gap:
    if (grouper.getGroupMembers(root).size()>1) {
      //gap at beginning
      double lastAngle = 0;
      double largestGap = 0;
      double gapCenterAngle = 0;
      for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        double angle = angles.getDouble(e);
        if (angle-lastAngle > largestGap) {
          largestGap = angle-lastAngle;
          gapCenterAngle = (lastAngle+angle)/2;
        }
        lastAngle = angle;
      }
      if (360-lastAngle > largestGap) {
        largestGap = 360-lastAngle;
        gapCenterAngle = (360+lastAngle)/2;
      }

      //rotate gapcenter to angle 0
      rotateGroup(grouper,root,gapCenterAngle);

      //adjust all blockangles accordingly
      for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        double angle = angles.getDouble(e)-gapCenterAngle;
        while (angle < 0) {
          angle+=360;
        }
        angles.setDouble(e,angle);

        if (fromSketchMode) {
          //shift the original angle by the same amount
          originalAngles.setDouble(e,originalAngles.getDouble(e)-Geom.toRadians(gapCenterAngle));
        }
      }
      //recalculate node order
      root.sortOutEdges(new AngleEdgeComparator(angles,originalAngles,root));

      return gapCenterAngle;
    } else {
      //root partition has at most one member,
      //no need to align
      return 0;
    }
  }

  /**
   * Rotates the partitions below the given root according to the direction
   * from the root's center and the angles stored for them, recursively.
   */
  void propagateAngles(CircularGroupLayouter grouper, Node root, NodeMap angles)
  {
    YPoint offset = grouper.getCenter(root);
    for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
      Node n = ec.edge().target();
      //rotate all children of root according to its angle info
      //angle of the direction from the root center to the child center
      YPoint pos = grouper.getCenter(n);
      double angle = Math.atan2(pos.getY()-offset.getY(),pos.getX()-offset.getX());
      angle =Geom.toDegrees(angle);

      Object angleValue = angles.get(n);
      if (angleValue!=null) {
        double angleRotation = angles.getDouble(n);
        angle+=angleRotation;
      }
      rotateGroup(grouper,n,angle);
      //rotate all descendants of root according to info at nodes
      propagateAngles(grouper,n,angles);
    }
  }

  /**
   * Rotates the members of the given group around the origin
   * by the given angle.
   * @param angle angle in degrees
   */
  void rotateGroup(CircularGroupLayouter grouper, Node root, double angle)
  {
    angle=Geom.toRadians(angle);
    NodeList nl = grouper.getGroupMembers(root);
    if (nl.size()<=1) {
      return;
    }

    for (NodeCursor nc = nl.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      //rotate according to angle around local origin = 0,0
      //rotation of n*[x,y] by matrix
      //cos(a) -sin(a)
      //sin(a) cos(a)
      double x = layoutGraph.getCenterX(n);
      double y = layoutGraph.getCenterY(n);
      double newx = Math.cos(angle)*x-Math.sin(angle)*y;
      double newy = Math.sin(angle)*x+Math.cos(angle)*y;
      layoutGraph.setCenter(n,newx,newy);
    }
  }

  private void debugAngles(Graph g, Object mark, EdgeMap edgeAngle, NodeMap nodeAngle)
  {
    D.bug(mark);
    D.bug("nodes: "+g.nodeCount());
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      D.bug(v +" inAngle: "+nodeAngle.get(v));
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Node other = e.target();
        D.bug(" >edge to "+other+ " outAngle: "+edgeAngle.get(e));
      }
    }
  }

  private void debugGraph(Graph g, Object mark)
  {
    D.bug(mark);
    D.bug("nodes: "+g.nodeCount());
    NodeCursor nc = g.nodes();
    while (nc.ok()) {
      D.bug(nc.node());
      nc.next();
    }
    D.bug("edges: "+g.edgeCount());
    EdgeCursor ec = g.edges();
    while (ec.ok()) {
      D.bug(ec.edge());
      ec.next();
    }
  }

  /**
   * Calculates the angles of the out-edges of the grouped graph and the
   * angles of the partitions, starting at the root partition.
   */
  void computeEdgeAngles(CircularGroupLayouter grouper, EdgeMap edgeAngle, NodeMap nodeAngle)
  {
    //create map from layoutGraph-node index to grouper node index
    int[] baseNodeToGroupNode = new int[layoutGraph.nodeCount()];
    NodeCursor nc = grouper.nodes();
    while (nc.ok()) {
      Node n = nc.node();
      NodeList nl = grouper.getGroupMembers(n);
      NodeCursor nc2 = nl.nodes();
      while (nc2.ok()) {
        baseNodeToGroupNode[nc2.node().index()]=n.index();
        nc2.next();
      }
      nc.next();
    }

    computeEdgeAnglesRecursive(grouper,grouper.getRootNode(),baseNodeToGroupNode,edgeAngle,nodeAngle);
  }

  void computeEdgeAnglesRecursive(CircularGroupLayouter grouper, Node root, int[] baseNodeToGroupNode,
                                  EdgeMap edgeAngle, NodeMap nodeAngle)
  {
    int indexOfRoot = root.index();
    //for each edge compute the group angle
    double rootAngle = nodeAngle.getDouble(root);
    for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();

      EdgeList edgeGroup = grouper.getEdgeGroup(e);
      //if the target partition has more than five members and the edge group
      //contains as many edges as it has members, remove the first edge
      NodeList groupMembers = grouper.getGroupMembers(e.target());
      if ((groupMembers.size()>5) && (edgeGroup.size()==groupMembers.size())) {
        edgeGroup.remove(0);
      }

      double startAngle = 0;
      double startY = 0;
      double endAngle = 0;
      double endY = 0;
      for (EdgeCursor ec2 = edgeGroup.edges(); ec2.ok(); ec2.next()) {
        Edge groupEdge = ec2.edge();

        //determine node pair representative for the
        //corresponding edge
        Node groupLocalNode = (baseNodeToGroupNode[groupEdge.source().index()]==indexOfRoot)?
                     groupEdge.source():groupEdge.target();
        Node otherNode = (baseNodeToGroupNode[groupEdge.source().index()]==indexOfRoot)?
                     groupEdge.target():groupEdge.source();
        double localTempX = -layoutGraph.getCenterX(groupLocalNode);
        double localTempY = layoutGraph.getCenterY(groupLocalNode);
        startAngle+=localTempX;
        startY+=localTempY;

        double otherTempX = -layoutGraph.getCenterX(otherNode);
        double otherTempY = layoutGraph.getCenterY(otherNode);
        endAngle += otherTempX;
        endY += otherTempY;
      }
      if ((startAngle!=0)||(startY!=0)) {
        double startAngleOfEdge = Geom.toDegrees(Math.atan2(startY,startAngle));

        //position relative to rotated
        startAngleOfEdge-=rootAngle;
        while (startAngleOfEdge < 0) {
            startAngleOfEdge+=360;
        }
        edgeAngle.setDouble(e,startAngleOfEdge);
      }

      if ((endAngle!=0)||(endY!=0)) {
        //position child angle
        double endAngleOfEdge = Geom.toDegrees(Math.atan2(endY,endAngle));
        if (endAngleOfEdge<0) {
          endAngleOfEdge+=360;
        }
        nodeAngle.setDouble(e.target(),endAngleOfEdge);
      }
      computeEdgeAnglesRecursive(grouper,e.target(),baseNodeToGroupNode,edgeAngle,nodeAngle);
    }
  }

  /**
   * Configures the component layouter for the sketch mode and the
   * custom groups style before running the layout.
   */
  public void doLayout(LayoutGraph graph)
  {
    if (fromSketchMode && isComponentLayouterEnabled()) {
      ((ComponentLayouter)getComponentLayouter()).setStyle((byte) 96);
    }
    if (isComponentLayouterEnabled() && (layoutStyle == CircularLayouter.CIRCULAR_CUSTOM_GROUPS)) {
      //wrap the component layouter into a custom group stage
      LayoutStage preComponentLS = getComponentLayouter();
      boolean componentPartitionerEnabled = this.partitionLayouter.isComponentLayouterEnabled();
      CustomGroupStage componentPartitioner = new CustomGroupStage(preComponentLS);
      componentPartitioner.setHideAugmentationEdges(true);
      setComponentLayouter(componentPartitioner);
      //and do not try to split into components again
      this.partitionLayouter.setComponentLayouterEnabled(false);

      //perform component layout with grouper
      super.doLayout(graph);

      this.partitionLayouter.setComponentLayouterEnabled(componentPartitionerEnabled);
      //restore the previous component layouter
      setComponentLayouter(preComponentLS);
    } else {
      super.doLayout(graph);
    }
  }

  /**
   * Calculates the center of a set of nodes.
   *
   * @param nodes The list of nodes.
   * @return the center of a set of nodes.
   */
  YPoint centerOf(NodeList nodes)
  {
    double sumx = 0;
    double sumy = 0;
    if (nodes.size()>0) {
      NodeCursor ec = nodes.nodes();
      while (ec.ok()) {
        Node n = ec.node();
        sumx += layoutGraph.getCenterX(n);
        sumy += layoutGraph.getCenterY(n);
        ec.next();
      }
      sumx/=nodes.size();
      sumy/=nodes.size();
    }
    return new YPoint(sumx,sumy);
  }

  /**
   * Returns given angle between 0 and 2*Math.PI.
   * @param angle the given angle.
   * @return the normalized angle.
   */
  static double normalizeAngle(double angle)
  {
    if (angle < 0) {
      while (angle < 0) {
        angle+=2*Math.PI;
      }
    } else {
      if (angle >= 2*Math.PI) {
        while (angle >= 2*Math.PI) {
          angle-=2*Math.PI;
        }
      }
    }

    return angle;
  }

  //orders edges by their angle, in sketch mode ties are broken by the secondary angles
  class AngleEdgeComparator implements Comparator
  {
    EdgeMap edgeAngles;
    EdgeMap secondaryAngles;
    Node sourceNode;

    AngleEdgeComparator(EdgeMap edgeAngles, EdgeMap secondaryAngles, Node sourceNode) {
      this.edgeAngles = edgeAngles;
      this.secondaryAngles = secondaryAngles;
      this.sourceNode = sourceNode;
    }

    /**
     * Compares two edges according to their angle.
     * @param o1 the first edge.
     * @param o2 the second edge.
     * @return the result of the comparison.
     */
    public int compare(Object o1, Object o2)
    {
      Edge e1 = (Edge)o1;
      Edge e2 = (Edge)o2;
      double a1 = edgeAngles.getDouble(e1);
      double a2 = edgeAngles.getDouble(e2);
      double diff = (a1-a2);
      if (diff > 0) {
        return 1;
      } else if (diff < 0) {
        return -1;
      } else {
        if (CircularLayouter.this.fromSketchMode) {
          double oldA1 = secondaryAngles.getDouble(e1);
          double oldA2 = secondaryAngles.getDouble(e2);

          //depending on direction of edges reference vector from
          //source node has to be inverted for them
          if (e1.source()==sourceNode) {
            double refAngle = normalizeAngle(Geom.toRadians(edgeAngles.getDouble(e1))+Math.PI);
            //bring angles into range 0..2*PI
            oldA1 = normalizeAngle(oldA1);
            oldA2 = normalizeAngle(oldA2);

            if (oldA1 < refAngle) {
              oldA1+=2*Math.PI;
            }
            if (oldA2 < refAngle) {
              oldA2+=2*Math.PI;
            }
          }
          if (oldA1 > oldA2) {
            return 1;
          } else if (oldA2 > oldA1) {
            return -1;
          } else {
            return 0;
          }
        } else {
          return 0;
        }
      }
    }
  }
}
