/*
 * Computes vertical and horizontal coordinates for the nodes of a layered drawing.
 * assignLayerCoordinates stacks the layers top to bottom, either uniformly or around nodes whose
 * vertical position is kept. assignSequenceCoordinates turns each layer's left-to-right order,
 * swim lane bounds, edge straightness and fixed positions into an auxiliary graph. Each edge of
 * that graph carries a weight and an integer minimum length in units of 1/coordinateScale. The
 * graph is solved with RankAssignments.simplex once, or twice in bary center mode, and the results
 * are written back as x centers and lane bounds. The data provider and distance calculator sit in
 * fields only during that call, where getMinDistance and the position comparators read them.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.algo.RankAssignments;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.layout.LayoutGraph;
import y.util.Maps;

public class SimplexNodePlacer implements NodePlacer
{
  /**
   * Set from the drawingDistance argument at the start of assignSequenceCoordinates and reset to
   * null at its end; getMinDistance returns 0 whenever it is null.
   */
  private DrawingDistanceCalculator distanceCalculator;
  
  /**
   * Weight given to an edge between two zero-width nodes that is not flagged as crossing, used
   * only when swim lanes exist.
   */
  private int nodeSpacing = 800;

  /**
   * Takes the place of nodeSpacing for zero-width node pairs when no node has a swim lane, so such
   * edges are pulled straight twenty times harder than with lanes.
   */
  private int defaultSpacing = 16000;
  /**
   * Weight on both edges that tie each fixed node to the shared anchor node; at 32000 it exceeds
   * the edge weights built from edgeWeightBase, so the solver keeps fixed nodes near their current
   * x.
   */
  private int fixedNodeWeight = 32000;
  /**
   * Starting weight of every ordinary edge; the middle edge of an odd degree node gets 4 times
   * this value on top.
   */
  private int edgeWeightBase = 40; 
  /**
   * Multiplies a lane's tightness to get the weight of its boundary edge; a tightness of 0.5 gives
   * 8000, which pulls the two lane borders toward each other.
   */
  private int laneTightnessScale = 16000;
  
  // Scaling factor for the integral coordinates of the simplex graph
  private static final int coordinateScale = 2520;
  /**
   * Set at the start of assignSequenceCoordinates and cleared at its end, so the comparators and
   * getMinDistance can reach the node data without extra parameters.
   */
  private LayoutDataProvider dataProvider;

  /**
   * Used in top = offset + alignment * (layerHeight - nodeHeight): 0 puts a node at the layer top,
   * 1 at the bottom, and 0.5 centers it.
   */
  private double defaultLayerAlignment = 0.5;
  /**
   * When true, assignSequenceCoordinates averages the solution of the constraint graph with the
   * solution of its reversed, mirrored form.
   */
  private boolean baryCenterMode;
  /**
   * Returned by getMinimumLayerHeight only for layers in which no node has a layout descriptor.
   */
  private double defaultMinimumLayerHeight = 0;
  /**
   * Factor applied to the weight of edges whose ends lie in different lanes; at the default 0 such
   * edges lose all pull, because only positive weights get a helper node.
   */
  private double swimLaneCrossingWeight = 0.0;

  /**
   * Controls whether fixed nodes are tied to a shared anchor node in the constraint graph; the
   * anchor is only built when at least one node is fixed.
   */
  private boolean anchorFixedNodes = true;
  /**
   * When false, assignLayerCoordinates always stacks layers uniformly and ignores fixed vertical
   * positions.
   */
  private boolean fixedLayerCoordinates = true;
  /**
   * When true, fixed nodes are moved to their exact scaled x after solving, two neighbouring fixed
   * nodes get zero minimum distance, and zero-width nodes in layers with fixed nodes are never
   * merged.
   */
  private boolean exactPlacementEnforced = true;

  public static final int GROUP_COMPACTION_NONE = 0;
  public static final int GROUP_COMPACTION_MAX = 1;
  /**
   * Only GROUP_COMPACTION_MAX changes behavior; any other value, which is not checked, leaves the
   * separation edges between paired sinks at weight 1.
   */
  private int groupCompactionStrategy = GROUP_COMPACTION_NONE;
  private boolean horizontalCompactionEnabled = false;

  public boolean isHorizontalCompactionEnabled() {
    return horizontalCompactionEnabled;
  }

  /**
   * When enabled, the direct source-to-sink edge of the constraint graph gets weight 100000000
   * instead of 1, so the total width is shrunk far more strongly than any edge is straightened.
   */
  public void setHorizontalCompactionEnabled(boolean horizontalCompactionEnabled) {
    this.horizontalCompactionEnabled = horizontalCompactionEnabled;
  }

  public int getGroupCompactionStrategy()
  {
    return groupCompactionStrategy;
  }

  /**
   * With GROUP_COMPACTION_MAX, each separation edge recorded for a type 13 node gets twice the
   * summed weight of the whole constraint graph, so shortening these edges dominates the solution.
   */
  public void setGroupCompactionStrategy(int groupCompactionStrategy)
  {
    this.groupCompactionStrategy = groupCompactionStrategy;
  }

  public boolean isExactPlacementEnforced()
  {
    return exactPlacementEnforced;
  }

  /**
   * Read by getMinDistance and adjustFixedNodePositions, and before solving, to decide whether
   * fixed nodes must land exactly on their current x.
   */
  public void setExactPlacementEnforced(boolean exactPlacementEnforced)
  {
    this.exactPlacementEnforced = exactPlacementEnforced;
  }
  
  boolean isAnchorFixedNodes()
  {
    return anchorFixedNodes;
  }

  /**
   * Read only in assignSequenceCoordinates; without anchoring, fixed nodes are placed by the
   * solver like any other node.
   */
  void setAnchorFixedNodes(boolean anchorFixedNodes)
  {
    this.anchorFixedNodes = anchorFixedNodes;
  }

  boolean isFixedLayerCoordinates()
  {
    return fixedLayerCoordinates;
  }

  /**
   * Read only in assignLayerCoordinates.
   */
  void setFixedLayerCoordinates(boolean fixedLayerCoordinates)
  {
    this.fixedLayerCoordinates = fixedLayerCoordinates;
  }

  /**
   * Sets the relative weight for edges crossing between swim lanes.
   * @param swimLaneCrossingWeight the weight for edges crossing between swim lanes.
   * Must be from interval [0, 1].
   */
  public void setSwimLaneCrossingWeight(double swimLaneCrossingWeight)
  {
    if(swimLaneCrossingWeight < 0 || swimLaneCrossingWeight > 1)
      throw new IllegalArgumentException();

    // For example, 0.5 halves the integer weight of each lane-crossing edge after all other weight
    // adjustments, so an edge of weight 41 ends up at 20.
    this.swimLaneCrossingWeight = swimLaneCrossingWeight;
  }

  public double getSwimLaneCrossingWeight()
  {
    return swimLaneCrossingWeight;
  }


  /**
   * Sets whether the bary center mode is used, which averages the results of two simplex runs.
   */
  public void setBaryCenterModeEnabled(boolean baryCenterMode)
  {
    this.baryCenterMode = baryCenterMode;
  }

  public boolean isBaryCenterModeEnabled()
  {
    return baryCenterMode;
  }
  
  /**
   * Both conditions are needed: a node of type 1 with nonzero width, or a zero-width node of
   * another type, does not count.
   */
  private static boolean isZeroWidthNode(LayoutDataProvider dp, Node n)
  {
    return ((LayoutGraph)n.getGraph()).getWidth(n) == 0 && dp.getNodeData(n).getType() == 1;
  }
  
  /**
   * Nodes of type 12 and 13 do not get their own simplex node; they share one per associated node
   * through topDummySinks or bottomDummySinks.
   */
  private static boolean isAssociatedDummy(LayoutDataProvider dp, Node n)
  {
    byte t = dp.getNodeData(n).getType();
    return t == 12 || t == 13;
  }
  
  /**
   * Flags in-edges that leave the column range already claimed by chains of zero-width nodes, so
   * assignSequenceCoordinates neither merges them into their source's simplex node nor weights
   * them fully. It needs nodeIndexInLayer filled for every node, because source positions in the
   * previous layer are read from it.
   */
  private void markZeroWidthCrossingEdges(Layers layers, LayoutDataProvider dp, EdgeMap crossingEdges, int[] nodeIndexInLayer)
  {
    int layerCount = layers.size();
    
    // Layer 0 has no previous layer to connect to, so scanning starts at layer 1; leftMost
    // restarts at -1 for each layer.
    for(int i = 1; i < layerCount; i++)
    {
      //the leftmost end point of the interval spanned so far
      int leftMost = -1;
      
      //construct intervals spanned by previous min length edges
      //check if any new edges have an endpoint outside the current interval

      //node index within interval
      int intervalNodeIndex = 0;
      //node index within layer
      int index = 0;
      ListCell firstNodeInInterval = layers.getLayer(i).getList().firstCell();
      
      for(ListCell n1 = firstNodeInInterval; n1 != null; n1 = n1.succ())
      {
        Node node = (Node) n1.getInfo();
        boolean hasMinlengthInEdge = false;
        Node source = null;
        
        // A node only continues a chain when its single in-edge comes from a zero-width node and
        // it is zero-width itself.
        if(node.inDegree() == 1)
        {
          Edge e = node.firstInEdge();
          source = e.source();
          hasMinlengthInEdge = isZeroWidthNode(dp, source) && isZeroWidthNode(dp, node);
        }

        // An interval closes at a chain node, where its right end is the source's index in the
        // previous layer, or at the last node, where the right end is the previous layer's size.
        // Example: the previous layer has six nodes and node 2 of this layer chains to source 3.
        // Nodes 0 to 2 then close with rightMost 3, and any of their in-edges from sources 4 or 5
        // are flagged.
        if(index == layers.getLayer(i).getList().size() - 1 || hasMinlengthInEdge)
        {
          //the rightmost end point of the current interval
          int rightMost = hasMinlengthInEdge ? nodeIndexInLayer[source.index()] : layers.getLayer(i - 1).getList().size();
          
          // k only counts the interval's nodes; firstNodeInInterval advances with it, so after the
          // loop it points at the first node of the next interval.
          for(int k = intervalNodeIndex; k <= index; k++)
          {
            Node node2 = (Node) firstNodeInInterval.getInfo();
            
            for(Edge e = node2.firstInEdge(); e != null; e = e.nextInEdge())
            {
              int src = nodeIndexInLayer[e.source().index()];
              
              // Sources left of leftMost belong to an interval that closed earlier; continuing the
              // example, the next interval has leftMost 3, so in-edges from sources 0 to 2 are
              // flagged.
              if(src < leftMost || src > rightMost)
                crossingEdges.setBool(e, true);
            }
            
            firstNodeInInterval = firstNodeInInterval.succ();
          }
          
          intervalNodeIndex = index + 1;
            
          // Math.max keeps leftMost from moving left if a later chain starts further left in the
          // previous layer.
          leftMost = Math.max(leftMost, rightMost);
        }
        
        index++;
      }
    }
  }
  
  /**
   * Same interval scan as markZeroWidthCrossingEdges, except that an interval closes at a node of
   * type 12 or 13 with exactly one in-edge, whose source position in the previous layer bounds the
   * interval.
   */
  private void markAssociatedCrossingEdges(Layers layers, LayoutDataProvider dp, EdgeMap crossingEdges, int[] nodeIndexInLayer)
  {
    int layerCount = layers.size();
    
    for(int i = 1; i < layerCount; i++)
    {
      //the leftmost end point of the interval spanned so far
      int leftMost = -1;
      
      //construct intervals spanned by previous min length edges
      //check if any new edges have an endpoint outside the current interval

      //node index within interval
      int intervalNodeIndex = 0;
      //node index within layer
      int index = 0;
      ListCell firstNodeInInterval = layers.getLayer(i).getList().firstCell();
      
      for(ListCell n1 = firstNodeInInterval; n1 != null; n1 = n1.succ())
      {
        Node node = (Node) n1.getInfo();
        
        NodeData nd = dp.getNodeData(node);
        
        boolean hasMinlengthInEdge = false;
        Node source = null;
        
        if(node.inDegree() == 1)
        {
          Edge e = node.firstInEdge();
          source = e.source();
          // Unlike the zero-width scan, the source's type is not checked; only the node itself
          // must be of type 12 or 13.
          hasMinlengthInEdge = isAssociatedDummy(dp, node);
        }

        //if last node or node with min length in edge encountered
        if(index == layers.getLayer(i).getList().size() - 1 || hasMinlengthInEdge)
        {
          //the rightmost end point of the current interval
          int rightMost = hasMinlengthInEdge ? nodeIndexInLayer[source.index()] : layers.getLayer(i - 1).getList().size();
          
          for(int k = intervalNodeIndex; k <= index; k++)
          {
            Node node2 = (Node) firstNodeInInterval.getInfo();
            
            for(Edge e = node2.firstInEdge(); e != null; e = e.nextInEdge())
            {
              int src = nodeIndexInLayer[e.source().index()];
              
              if(src < leftMost || src > rightMost)
                crossingEdges.setBool(e, true);
            }
            
            firstNodeInInterval = firstNodeInInterval.succ();
          }
          
          intervalNodeIndex = index + 1;
          
          leftMost = Math.max(leftMost, rightMost);
        }
        
        index++;
      }
    }
  }

  /**
   * Uses the fixed-position stacking only when at least one node is fixed in the vertical sense
   * (upper = true); otherwise, or when fixedLayerCoordinates is false, every layer is stacked
   * uniformly.
   */
  public void assignLayerCoordinates(LayoutGraph graph, LayoutDataProvider dp, Layers layers) 
  {
    if(fixedLayerCoordinates)
    {
      boolean hasFixedNodes = false;
      for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
      {
        if (isFixedNode(graph, dp, nc.node(), true))
        {
          hasFixedNodes = true;
          break;  
        }
      }

      if (hasFixedNodes)
      {
        assignFixedLayerCoordinates(layers, graph, dp);
      }
      else
      {
        assignUniformLayerCoordinates(layers, graph, dp);  
      } 
    }
    else
    {
      assignUniformLayerCoordinates(layers, graph, dp);
    } 
  }


  /**
   * Each layer is as tall as its tallest node or its minimum layer height, whichever is larger,
   * and the next layer starts right below it with no gap.
   */
  private void assignUniformLayerCoordinates(Layers layers, LayoutGraph graph, LayoutDataProvider dp)
  {
    double currentY = 0;
    for (int k = 0; k < layers.size(); k++)
    {
      Layer layer = layers.getLayer(k);
      double height = Math.max(getMinimumLayerHeight(graph, dp, layer), getMaxNodeHeight(graph, layer.getList()));
      placeLayerNodes(graph, dp, k, layer.getList(), height, currentY);
      currentY += height;
    }
  }

  /**
   * Returns 0 for an empty layer, so such a layer takes only its minimum layer height.
   */
  private double getMaxNodeHeight(LayoutGraph graph, YList nodes)
  {
    double maxNodeHeight = 0;
    for (ListCell nc = nodes.firstCell(); nc != null; nc = nc.succ())
    {
      maxNodeHeight = Math.max(maxNodeHeight, graph.getHeight((Node) nc.getInfo()));  
    }
    return maxNodeHeight;
  }


  /**
   * Only the y center changes; x is kept. Example: offset 100, layer height 40, node height 20,
   * alignment 0.5 gives top 110 and center 120.
   */
  private void placeLayerNodes(LayoutGraph graph, LayoutDataProvider dp, int layerNumber, YList layer, double layerHeight, double offset)
  {
    for (ListCell nc = layer.firstCell(); nc != null; nc = nc.succ())
    {
      Node v = (Node) nc.getInfo();
      double nodeHeight = graph.getHeight((Node) nc.getInfo());
      double top = offset + getLayerAlignment(graph, dp, v, layerNumber, layerHeight) * (layerHeight - nodeHeight);
      graph.setCenter(v, graph.getCenterX(v), top + nodeHeight * 0.5);
    }
  }

  /**
   * Layers not of type 0 are stacked like uniform layers. A type 0 layer that holds fixed nodes is
   * placed around the vertical span of those nodes. Fixed nodes keep their own y shifted by
   * heightDiff, and other nodes are aligned in the layer or, if flat, follow the nearest fixed
   * nodes.
   */
  private void assignFixedLayerCoordinates(Layers layers, LayoutGraph graph, LayoutDataProvider dp)
  {
    double currentY = 0;
    // True when the previous type 0 layer had fixed nodes, or for the first one. Then the next
    // fixed layer restarts currentY at its own fixed span instead of moving its fixed nodes.
    boolean mustAccount = true;
    // Accumulated vertical shift added to every fixed node from the first layer that needed it
    // onward.
    double heightDiff = 0;

    for (int k = 0; k < layers.size(); k++)
    {
      Layer layer = layers.getLayer(k);
      // Layers of any type other than 0 never keep fixed positions.
      if(layer.getType() != 0){
        double height = Math.max(getMinimumLayerHeight(graph, dp, layer), getMaxNodeHeight(graph, layer.getList()));
        placeLayerNodes(graph, dp, k, layer.getList(), height, currentY);
        currentY += height;
      }else
      {
        //layers of type 0 may contain fixed nodes that keep their vertical position
        YList nodes = layer.getList();
        ListCell nc = nodes.firstCell();
        // Despite their names, lowestFixedY ends up as the smallest top and lowestFixedY2 as the
        // largest bottom of the fixed nodes in this layer.
        double lowestFixedY = Double.MAX_VALUE;
        double lowestFixedY2 = -Double.MAX_VALUE;
        ListCell firstFixedNode = null;

        double minimumLayerHeight = getMinimumLayerHeight(graph, dp, layer);
        double layerHeight = Math.max(getMaxNodeHeight(graph, layer.getList()), minimumLayerHeight);

        for(ListCell nc2 = nc; nc2 != null; nc2 = nc2.succ())
        {
          Node v = (Node) nc2.getInfo();
          double nodeHeight = graph.getHeight(v);

          if(isFixedNode(graph, dp, v, true))
          {
            if (firstFixedNode == null)
              firstFixedNode = nc2; //the first fixed node in the layer

            double oy1 = graph.getY(v);
            double oy2 = oy1 + nodeHeight;
            lowestFixedY = Math.min(lowestFixedY, oy1);
            lowestFixedY2 = Math.max(lowestFixedY2, oy2);
          }
        }

        // MAX_VALUE surviving means the layer has no fixed node.
        if(lowestFixedY != Double.MAX_VALUE)
        {
          if(!mustAccount)
          {
            // After a layer without fixed nodes, the fixed nodes move so that their top meets
            // currentY. Example: currentY 200 and fixed top 150 add 50 to heightDiff, and the
            // layer grows to the fixed span if that is taller.
            heightDiff += currentY - lowestFixedY;
            if(lowestFixedY2 - lowestFixedY > layerHeight)
            {
              layerHeight = lowestFixedY2 - lowestFixedY;
            }
          }
          else
          {
            // A layer taller than the fixed span is centered on it. Example: fixed span 100 to 130
            // and layer height 50 give extraSpace 10, so the layer covers 90 to 140 and currentY
            // becomes 90.
            if(layerHeight > lowestFixedY2 - lowestFixedY)
            {
              double extraSpace = ((layerHeight) - (lowestFixedY2 - lowestFixedY)) * 0.5;
              lowestFixedY -= extraSpace;
              layerHeight = lowestFixedY2 + extraSpace - lowestFixedY;
            }
            else
            {
              layerHeight = lowestFixedY2 - lowestFixedY;
            }
            currentY = lowestFixedY;
          }
          // The flag records whether this layer had fixed nodes, which decides how the next fixed
          // layer is handled.
          mustAccount = true;
        }
        else
        {
          mustAccount = false;
        }

        double firstFixedNodeY = 0;

        // Zero-height nodes before the first fixed node line up with that node's center; with no
        // fixed node, they line up with the layer middle.
        if (firstFixedNode != null)
        {
          firstFixedNodeY = graph.getCenterY((Node) firstFixedNode.getInfo()) + heightDiff;
        }
        else
        {
          firstFixedNodeY = currentY + layerHeight * 0.5;
        }

        for (ListCell nodeCell2 = nc; nodeCell2 != null; nodeCell2 = nodeCell2.succ())
        {  
          // Passing a fixed node moves the target to the midpoint between its center and the next
          // fixed node's center, or keeps its own center if no fixed node follows.
          if (nodeCell2 == firstFixedNode)
          {
            //advance to the next fixed node
            ListCell lastFixedNodeBeforeFirstFixedNode = nodeCell2;
            firstFixedNode = firstFixedNode.succ();
            while((firstFixedNode != null) && !isFixedNode(graph, dp, (Node)firstFixedNode.getInfo(), true))
            {
              firstFixedNode = firstFixedNode.succ();
            }  
            if (firstFixedNode == null)
            {
              firstFixedNodeY = graph.getCenterY((Node) lastFixedNodeBeforeFirstFixedNode.getInfo()) + heightDiff;
            }
            else
            {
              firstFixedNodeY = 0.5 * (graph.getCenterY((Node) firstFixedNode.getInfo()) + graph.getCenterY((Node) lastFixedNodeBeforeFirstFixedNode.getInfo())) + heightDiff;
            }
          }
          Node v = (Node) nodeCell2.getInfo();
          // Fixed nodes keep their own vertical position, offset only by the accumulated
          // heightDiff.
          if (isFixedNode(graph, dp, v, true))
          {
            graph.setCenter(v, graph.getCenterX(v), graph.getCenterY(v) + heightDiff);
          }
          else
          {
            double nodeHeight2 = graph.getHeight((Node) nodeCell2.getInfo());
            double ya = getLayerAlignment(graph, dp, v, k, layerHeight);
            double nodeY = 0;
            // Nodes less than one unit high are centered on firstFixedNodeY, since their top and
            // center nearly coincide; taller nodes use the layer alignment.
            if(nodeHeight2 < 1){
             nodeY = firstFixedNodeY;
            }else
            {
              nodeY = currentY + ya * (layerHeight - nodeHeight2);	
            }
            
            graph.setCenter(v, graph.getCenterX(v), nodeY + 0.5 * nodeHeight2);
          }
        }

        // The next layer starts directly below this one's possibly widened height.
        currentY += layerHeight;
      }
    }
  }


  /**
   * Returns whether or not a node is fixed.
   * @param node the node to query
   * @return whether or not a node is fixed
   */
  protected boolean isFixedNode(LayoutGraph graph, LayoutDataProvider dp, Node node, boolean upper)
  {
    if (node == null)
    {
      return false;
    }
    NodeData nodeData = dp.getNodeData(node);
    // upper picks the hint types that count: 6 or 4 when true, which is how layer coordinates
    // query it, and 5 or 4 when false, which is how sequence coordinates query it. Only nodes of
    // data type 0 can be fixed, and a node without data is not fixed.
    if(upper)
    {
      return nodeData != null && nodeData.getType() == 0
          && ((nodeData.getIncrementalHint().getType() == 6) || (nodeData.getIncrementalHint().getType() == 4));
    }
    else
    {
      return nodeData != null && nodeData.getType() == 0
          && ((nodeData.getIncrementalHint().getType() == 5) || (nodeData.getIncrementalHint().getType() == 4));
    }
  }

  /**
   * Returns the minimum layer height for the nodes in the given layer.
   * @param graph the graph
   * @param dp the data provider
   * @param layer the layer
   * @return the minimum layer height for the nodes in the given layer
   */
  protected double getMinimumLayerHeight(LayoutGraph graph, LayoutDataProvider dp, Layer layer)
  {
    // Takes the largest minimum among nodes that have a descriptor; the default is used only when
    // none has one, so a single descriptor with 0 wins over a larger default.
    double minimumLayerHeight = 0;
    boolean found = false;
    for (ListCell nc = layer.getList().firstCell(); nc != null; nc = nc.succ())
    {
      NodeLayoutDescriptor nld = dp.getNodeData((Node) nc.getInfo()).getNodeLayoutDescriptor();
      if (nld != null)
      {
        found = true;
        minimumLayerHeight = Math.max(minimumLayerHeight, nld.getMinimumLayerHeight());
      }
    }
    return found ? minimumLayerHeight : defaultMinimumLayerHeight;
  }

  /**
   * Returns the layer alignment for the given node. Subclasses may override this method to return custom layer alignment for a particular node.
   * @param graph the graph
   * @param dp the data provider
   * @param node the node to be laid out
   * @param layer the layer in which that node is located
   * @param layerHeight the height of the layer in which that node is located
   * @return the layer alignment of the node's layout descriptor or the default alignment
   */
  protected double getLayerAlignment(LayoutGraph graph, LayoutDataProvider dp, Node node, int layer, double layerHeight)
  {
    // layer and layerHeight are unused here but are passed so overriding methods can use them.
    NodeLayoutDescriptor descriptor = dp.getNodeData(node).getNodeLayoutDescriptor();
    return descriptor != null ? descriptor.getLayerAlignment() : defaultLayerAlignment;
  }

  
  /**
   * Builds the constraint graph g, in which source and sink bound every layer and lane sinks bound
   * lanes. Each node gets a simplex node, merged for chained zero-width nodes and type 12 or 13
   * nodes. Order constraints join neighbours, and helper nodes pull edge ends into line. After
   * solving, the integer results are divided by coordinateScale, averaged in bary center mode, and
   * written as x centers and lane bounds.
   */
  public void assignSequenceCoordinates(LayoutGraph graph, LayoutDataProvider dp, Layers layers, DrawingDistanceCalculator drawingDistance)
  {
    this.dataProvider    = dp;
    this.distanceCalculator    = drawingDistance;
  
    // Every edge of g gets a weight in minLengthMap0 and a scaled minimum length in minLengthMap;
    // the two maps are passed to the simplex in that order.
    Graph g = new Graph();
    
    EdgeMap minLengthMap0 = g.createEdgeMap();
    EdgeMap minLengthMap = g.createEdgeMap();
    
    // Indexed by input edge index; holds the helper node created for that edge, or null. Bary
    // center mode uses it to find the helper edges again after reversing g.
    Node[] sourceOfEdge = new Node[graph.E()];
    // Maps each input node index to its simplex node. Several input nodes can share one entry,
    // which forces them to the same x.
    Node[] nodeInLayout = new Node[graph.N()];

    //index range start 
    Node source = g.createNode();
    //index range end
    Node sink = g.createNode();
    //anchor for fixed nodes
    Node fixedNodeAnchor = null;
    
    //compute a node position within layer
    int[] indexInLayer = new int[graph.N()];
    //swimlane index by node
    int[] laneIndex = new int[graph.N()];
    //left and right bounds of swimlanes
    double[] laneWestInsets = null;
    double[] laneEastInsets = null;

    //upper bound of swimlane index
    int maxLaneIndex = -1;
    // Fixed nodes here are tested in the horizontal sense (upper = false), which is also used for
    // anchoring and exact placement.
    boolean anyFixed = false;
    //compute max number of swimlanes
    for(int i = 0; i < layers.size(); i++)
    {
      int index2 = 0;
      for(ListCell n = layers.getLayer(i).getList().firstCell(); n != null; n = n.succ())
      {
        Node node = (Node) n.getInfo();
        if(isFixedNode(graph, dp, node, false))
        {
          anyFixed = true;
        }
        indexInLayer[node.index()] = index2++;
        SwimLaneDescriptor sd = dataProvider.getNodeData(node).getSwimLaneDescriptor();
        if (sd != null)
        {
          int laneIndex1 = sd.getComputedLaneIndex();
          laneIndex[node.index()] = laneIndex1;
          maxLaneIndex = Math.max(maxLaneIndex, laneIndex1);
        }
        else
        {
          laneIndex[node.index()] = -1;
        }
      }
    }

    //delimiters of swimlanes
    Node[] laneSinks = null;
    //swimlane count
    int laneCount = maxLaneIndex + 1;
    
    // Flags edges that must not merge their ends and that get reduced weight; four sources set it:
    // interval scans, lane changes, layers with fixed nodes, and the long-segment option.
    EdgeMap isCrossingEdgeMap = Maps.createIndexEdgeMap(new boolean[graph.E()]);
    
    markZeroWidthCrossingEdges(layers, dataProvider, isCrossingEdgeMap, indexInLayer);
    markAssociatedCrossingEdges(layers, dataProvider, isCrossingEdgeMap, indexInLayer);
    
    //create sink terminals for swimlanes
    if (laneCount > 0)
    {
      //create an array of sinks
      laneSinks = new Node[laneCount - 1];
      //create an array of swimlane bound coordinates
      laneWestInsets = new double[laneCount];
      laneEastInsets = new double[laneCount];
      double[] tightness = new double[laneCount];
      double[] minLaneWidth = new double[laneCount];
      //initialize the arrays
      int numberOfLayers = layers.size();
      
      // Recomputes the same in-layer indices and collects, per lane, the largest inset, minimum
      // width and tightness over all its nodes.
      for(int i = 0; i < numberOfLayers; i++)
      {
        int n = 0;
        
        for(ListCell c = layers.getLayer(i).getList().firstCell(); c != null; c = c.succ())
        {
          Node nd = (Node)c.getInfo();
          
          indexInLayer[nd.index()] = n++;
          
          SwimLaneDescriptor sd = dataProvider.getNodeData(nd).getSwimLaneDescriptor();
          if (sd != null)
          {
            int laneIndex1 = sd.getComputedLaneIndex();
            laneWestInsets[laneIndex1] = Math.max(laneWestInsets[laneIndex1], sd.getLeftLaneInset());
            laneEastInsets[laneIndex1] = Math.max(laneEastInsets[laneIndex1], sd.getRightLaneInset());
            minLaneWidth[laneIndex1] = Math.max(minLaneWidth[laneIndex1], sd.getMinimumLaneWidth());
            tightness[laneIndex1] = Math.max(tightness[laneIndex1], sd.getLaneTightness());
          }
        }
      }
      // Builds a chain of laneCount - 1 boundary nodes. With three lanes, source to s0 needs lane
      // 0's minimum width, s0 to s1 lane 1's, and s1 to sink lane 2's, each weighted by its scaled
      // tightness.
      for (int i = 0; i < laneCount - 1; i++)
      {
        laneSinks[i] = g.createNode();
        if(i > 0){
          addSeparationConstraint(laneSinks[i - 1], laneSinks[i], minLaneWidth[i], laneTightnessScale * tightness[i], g, minLengthMap0, minLengthMap);  
        }        
      }
      
      if(laneCount > 1){
        addSeparationConstraint(source, laneSinks[0], minLaneWidth[0], laneTightnessScale * tightness[0], g, minLengthMap0, minLengthMap);
        addSeparationConstraint(laneSinks[laneCount - 2], sink, minLaneWidth[laneCount - 1], laneTightnessScale * tightness[laneCount - 1], g, minLengthMap0, minLengthMap);
      }else
      {
        addSeparationConstraint(source, sink, minLaneWidth[0], laneTightnessScale * tightness[0], g, minLengthMap0, minLengthMap);
      }
      
      
      // Edges whose end nodes have different lane indices, including a node without a lane against
      // one with a lane, are flagged as crossing.
      if (laneSinks != null)
      {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
        {
          Edge e = ec.edge();
          int s = e.source().index();
          int t = e.target().index();

          if (laneIndex[s] != laneIndex[t])
          {
            isCrossingEdgeMap.setBool(e, true);
          }
        }
      }
    }
    

    // In layers with a fixed node, both the first in-edge and first out-edge of every zero-width
    // node are flagged, so the node gets its own simplex node and can bend around fixed positions.
    if(exactPlacementEnforced && anyFixed)
    {
      for(int i = 0; i < layers.size(); i++)
      {
        Layer layer = layers.getLayer(i);
        boolean containsFixedNodes = false;
        for(ListCell c = layer.getList().firstCell(); c != null; c = c.succ())
        {
          Node nd = (Node)c.getInfo();
          if(isFixedNode(graph, dataProvider, nd, false))
          {
            containsFixedNodes = true;
            break;
          }
        }  
        if(containsFixedNodes)
        {
          for(ListCell c = layer.getList().firstCell(); c != null; c = c.succ())
          {
            Node nd = (Node)c.getInfo();
            if(isZeroWidthNode(dataProvider, nd))
            {
              isCrossingEdgeMap.setBool(nd.firstInEdge(), true);
              isCrossingEdgeMap.setBool(nd.firstOutEdge(), true);
            }
          }  
        }  
      }  
    }
    
    // With long segments broken, every edge is flagged, so no zero-width nodes are merged and
    // every edge weight is halved and scaled by its layer span.
    if(isBreakLongSegmentsEnabled())
    {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
      {
        Edge e = ec.edge();
        isCrossingEdgeMap.setBool(e, true);
      }
    }
    
    // Weight of the direct source-to-sink edge, which pulls the right border toward the left one.
    int minimumDistance = isHorizontalCompactionEnabled() ? 100000000 : 1;
    if(!baryCenterMode)
    {
      minLengthMap0.setInt(g.createEdge(source, sink), minimumDistance);
    }
    else
    {
      // In bary center mode the edge exists either way, but keeps weight 1 or the compaction
      // weight only when lanes exist.
      Edge e = g.createEdge(source, sink);
      if(laneCount != 0)
      {
        minLengthMap0.setInt(e, minimumDistance);  
      }
    }
    
    // Weight for straight runs between zero-width nodes: 16000 without lanes, 800 with them.
    int nodeSpacing0 = laneCount == 0 ? defaultSpacing : this.nodeSpacing;

    //sink terminals for dummy nodes by associated original node
    Map topDummySinks = new HashMap();
    // Simplex nodes shared by all type 13 nodes that belong to the same associated node, filled
    // alongside topDummySinks for type 12.
    Map bottomDummySinks = new HashMap();
    
    // Edges between top and bottom sinks whose weight is set after all other weights are known,
    // depending on groupCompactionStrategy.
    EdgeList separationEdges = new EdgeList();

    //create layering constraints
    int separatedJumpers = 0;
    
    int numberOfLayers = layers.size();
    
    // Every prev* variable below is reset per layer, so order constraints only join nodes within
    // one layer.
    for(int z = 0; z < numberOfLayers; z++)
    {
      Layer layer = layers.getLayer(z);
      double prevTopDummyY0 = -Double.MAX_VALUE;
      double prevBottomDummyY0 = Double.MAX_VALUE;
      Node prevBottomDummyInfo = null;
      Node prevTopDummyInfo = null;
      Node prevNormalNode = null;
      Node prevBottomDummySink = null;
      Node prevTopDummySink = null;
      NodeData prevBottomDummyData = null;
      NodeData prevTopDummyData = null;
      Node prevTopAssociated = null;
      Node prevBottomAssociated = null;
      Node prevNormalSink = null;
      Node prevSink = null;
      Node prevSinkInfo = null;

      //top dummy by associated node
      Map adjMap = new HashMap();
      
      Node prevTopSameLayerDummy = null;
      Node prevTopExtentNode = null;
      Node prevBottomSameLayerDummy = null;
      Node prevBottomExtentNode = null;

      // Stacks of associated nodes opened by type 12 nodes in this layer; a type 13 node pops its
      // associated node if it is on top.
      List topDummyAssociations = new ArrayList(16);
      List bottomDummyAssociations = new ArrayList(16);

      //for each dummy/node from left to right
      for(ListCell n = layer.getList().firstCell(); n != null; n = n.succ())
      {
        Node node = (Node) n.getInfo();
        
        int nodeIndex = node.index();

        NodeData nd = dp.getNodeData(node);      
        
        //the node representing this node in the simplex graph
        Node layoutNode;
        
        // Type 12 nodes with the same associated node, even in different layers, map to one
        // simplex node, so they share one x.
        if(isAssociatedDummy(dp, node))
        {
          NodeData nd2 = dp.getNodeData(node);
          if (nd2.getType() == 12)
          {
            Node topDummy = (Node) topDummySinks.get(nd2.getAssociatedNode());
            if (topDummy == null)
            {
              topDummy = g.createNode();
              topDummySinks.put(nd2.getAssociatedNode(), topDummy);
            }
            layoutNode = topDummy;
            nodeInLayout[nodeIndex] = topDummy;
            // Remembers the type 12 node of this layer so a later type 13 node can ask
            // getMinDistance for the distance between the pair.
            adjMap.put(nd2.getAssociatedNode(), node);
            topDummyAssociations.add(nd2.getAssociatedNode());
            bottomDummyAssociations.add(nd2.getAssociatedNode());
          }
          else
          {
            Node bottomDummy = (Node) bottomDummySinks.get(nd2.getAssociatedNode());
            if (bottomDummy == null)
            {
              bottomDummy = g.createNode();
              bottomDummySinks.put(nd2.getAssociatedNode(), bottomDummy);
            }
            layoutNode = bottomDummy;
            nodeInLayout[nodeIndex] = bottomDummy;
            //connect from overlapping dummy if overlaps
            if (prevTopSameLayerDummy != null
              && dp.getNodeData(prevTopSameLayerDummy).getAssociatedNode()
                  == nd2.getAssociatedNode()) 
            {
              // A pending type 15 node whose associated node matches must lie left of this type 13
              // node by their minimum distance.
              addSeparationConstraint(nodeInLayout[prevTopSameLayerDummy.index()], layoutNode, getMinDistance(graph, layer, prevTopSameLayerDummy, node), 0, g, minLengthMap0, minLengthMap);
            }
            if (prevBottomSameLayerDummy != null
                && dp.getNodeData(prevBottomSameLayerDummy).getAssociatedNode()
                    == nd2.getAssociatedNode()) 
            {
               addSeparationConstraint(nodeInLayout[prevBottomSameLayerDummy.index()], layoutNode, getMinDistance(graph, layer, prevBottomSameLayerDummy, node), 0, g ,minLengthMap0, minLengthMap);
            }
            if (topDummyAssociations.size() > 0 && topDummyAssociations.get(topDummyAssociations.size() - 1) == nd2.getAssociatedNode()) 
            {
              topDummyAssociations.remove(topDummyAssociations.size() - 1);
            }
            if (bottomDummyAssociations.size() > 0 && bottomDummyAssociations.get(bottomDummyAssociations.size() - 1) == nd2.getAssociatedNode()) 
            {
              bottomDummyAssociations.remove(bottomDummyAssociations.size() - 1);
            }
          }
        }
        else if (isZeroWidthNode(dataProvider, node) && isZeroWidthNode(dataProvider, node.firstInEdge().source()) && !isCrossingEdgeMap.getBool(node.firstInEdge()))
        {
          //share the simplex node of the source
          layoutNode = nodeInLayout[node.firstInEdge().source().index()];
          nodeInLayout[nodeIndex] = layoutNode;
        }
        else
        {
          nodeInLayout[nodeIndex] = layoutNode = g.createNode();
        }

        // For nodes other than type 15, finds the smallest x among in-edge target points and upper
        // same-layer edge ends (rightExtent0), and among out-edge source points and lower
        // same-layer edge ends (leftExtent0).
        if (nd.getType() != 15)
        {
          double rightExtent0 = Double.MAX_VALUE;
          double leftExtent0 = Double.MAX_VALUE;
          if (node.inDegree() > 0)
          {
            for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge())
            {
              rightExtent0 = Math.min(rightExtent0, graph.getEdgeLayout(e).getTargetPoint().x);
            }
          }
          if (node.outDegree() > 0)
          {
            for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge())
            {
              leftExtent0 = Math.min(leftExtent0, graph.getEdgeLayout(e).getSourcePoint().x);
            }
          }
          ListCell firstSameLayerEdge = nd.getFirstSameLayerEdgeCell();
          if (firstSameLayerEdge != null)
          {
            ListCell e = firstSameLayerEdge;
            while (e != null)
            {
              Edge ed = (Edge) e.getInfo();
              double x = 0.0;
              if (ed.source() == node)
              {
                x = graph.getEdgeLayout(ed).getSourcePoint().x;
              }
              else
              {
                x = graph.getEdgeLayout(ed).getTargetPoint().x;
              }
              EdgeData edgeData = dataProvider.getEdgeData(ed);
              if (edgeData != null)
              {
                if (edgeData.isUpperSameLayerEdge())
                {
                  rightExtent0 = Math.min(rightExtent0, x);
                }
                else
                {
                  leftExtent0 = Math.min(leftExtent0, x);  
                }
              }
              e = e.succ();
            }
          }
          // A pending lower type 15 node must precede this node by its minimum distance less
          // leftExtent0, never less than 0. This node then becomes the node the next lower type 15
          // node measures from.
          if (leftExtent0 != Double.MAX_VALUE)
          {
            //lower connection
            if (prevBottomSameLayerDummy != null)
            {
              addSeparationConstraint(nodeInLayout[prevBottomSameLayerDummy.index()], layoutNode, Math.max(0, getMinDistance(graph, layer, prevBottomSameLayerDummy, null) - leftExtent0), 0, g, minLengthMap0, minLengthMap);
              prevBottomSameLayerDummy = null;
            }
            prevBottomExtentNode = node;
          }
          if (rightExtent0 != Double.MAX_VALUE)
          {
            //upper connection
            if (prevTopSameLayerDummy != null)
            {
              addSeparationConstraint(nodeInLayout[prevTopSameLayerDummy.index()], layoutNode, Math.max(0, getMinDistance(graph, layer, prevTopSameLayerDummy, null) - rightExtent0), 0, g, minLengthMap0, minLengthMap);
              prevTopSameLayerDummy = null;
            }
            prevTopExtentNode = node;
          }
        }

        // The first node of a layer keeps half its width plus its minimum distance from the left
        // border, and, in any lane but lane 0, from that lane's west boundary plus the lane's west
        // inset. Example: width 30 and distance 10 give 25, or 63000 after scaling.
        if (n.pred() == null)
        {
          //left
          addSeparationConstraint(source, layoutNode, getMinDistance(graph, layer, null, node) + graph.getWidth(node) * 0.5, 0, g, minLengthMap0, minLengthMap);
          if (laneIndex[nodeIndex] > 0)
          {
            addSeparationConstraint(laneSinks[laneIndex[nodeIndex] - 1], layoutNode, getMinDistance(graph, layer, null, node) + graph.getWidth(node) * 0.5 + laneWestInsets[laneIndex[nodeIndex]], 0, g, minLengthMap0, minLengthMap);
          }
        }
        else
        {
          //check laneIndex
          int pre = laneIndex[((Node) n.pred().getInfo()).index()];
          int current = laneIndex[node.index()];
          // With no lanes, laneCount is 0 and every laneIndex is -1, so these checks fail before
          // laneSinks, which stays null then, is read.
          if (pre != current && current > 0 && current <= laneSinks.length)
          {
            addSeparationConstraint(laneSinks[current - 1], layoutNode, getMinDistance(graph, layer, null, node) + laneWestInsets[current] + graph.getWidth(node) * 0.5, 0, g, minLengthMap0, minLengthMap);
          }
        }
        
        // Type 15 nodes are chained separately in an upper or a lower sub-layer. A node with no
        // edges takes its side from its first same-layer edge, or counts as upper if it has none;
        // otherwise it counts as upper when it has in-edges.
        if (nd.getType() == 15)
        {
          boolean upper = false;
          if (node.degree() == 0) 
          {
            ListCell firstSameLayerEdgeCell = nd.getFirstSameLayerEdgeCell();
            if (firstSameLayerEdgeCell != null) 
            {
              Edge edge = (Edge) firstSameLayerEdgeCell.getInfo();
              upper = (dataProvider.getEdgeData(edge)).isUpperSameLayerEdge();
            }
            else
            {
              upper = true;
            }
          }
          else
          {
            upper = node.inDegree() > 0;
          }
          if (upper)
          {
            //upper sub layer
            if (prevTopExtentNode != null)
            {
              // The preceding extent node must sit left by its largest upper edge x plus this
              // node's minimum distance, never less than 0.
              double rightExtent0 = -Double.MAX_VALUE;
              for (Edge e = prevTopExtentNode.firstInEdge(); e != null; e = e.nextInEdge())
              {
                rightExtent0 = Math.max(rightExtent0, graph.getEdgeLayout(e).getTargetPoint().x);
              }
              for (ListCell e = dataProvider.getNodeData(prevTopExtentNode).getFirstSameLayerEdgeCell(); e != null; e = e.succ())
              {
                Edge ed = (Edge) e.getInfo();
                double x = 0.0;
                if (ed.source() == node)
                {
                  x = graph.getEdgeLayout(ed).getSourcePoint().x;
                }
                else
                {
                  x = graph.getEdgeLayout(ed).getTargetPoint().x;
                }
                EdgeData edgeData = dataProvider.getEdgeData(ed);
                if (edgeData != null && edgeData.isUpperSameLayerEdge())
                {
                  rightExtent0 = Math.max(rightExtent0, x);
                }
              }

              addSeparationConstraint(nodeInLayout[prevTopExtentNode.index()], layoutNode, Math.max(0, rightExtent0 + getMinDistance(graph, layer, null, node)), 0, g, minLengthMap0, minLengthMap);
            }
            // Only the most recent open association is constrained, and clearing the stack means
            // later type 15 nodes ignore older ones.
            if (topDummyAssociations.size() > 0)
            {
              int lastAssociatedIndex = topDummyAssociations.size() - 1;
              Node lastAssociatedNode = (Node) topDummyAssociations.get(lastAssociatedIndex);
              topDummyAssociations.clear();
              Node last = (Node) topDummySinks.get(lastAssociatedNode);
              addSeparationConstraint(last, layoutNode, getMinDistance(graph, layer, null, node) * 0.5, 0, g, minLengthMap0, minLengthMap);
            }
            if (prevTopSameLayerDummy != null)
            {
              addSeparationConstraint(nodeInLayout[prevTopSameLayerDummy.index()], layoutNode, getMinDistance(graph, layer, prevTopSameLayerDummy, node), 0, g, minLengthMap0, minLengthMap);
            }
            
            // This node becomes the pending upper sub-layer node, and the extent node is consumed.
            prevTopSameLayerDummy = node;
            prevTopExtentNode = null;
          }
          else 
          {
            //lower sub layer
            if (prevBottomExtentNode != null)
            {
              double rightExtent0 = -Double.MAX_VALUE;
              for (Edge e = prevBottomExtentNode.firstOutEdge(); e != null; e = e.nextOutEdge())
              {
                rightExtent0 = Math.max(rightExtent0, graph.getEdgeLayout(e).getSourcePoint().x);
              }
              for (ListCell e = dataProvider.getNodeData(prevBottomExtentNode).getFirstSameLayerEdgeCell(); e != null; e = e.succ())
              {
                Edge ed = (Edge) e.getInfo();
                double x = 0.0;
                if (ed.source() == node)
                {
                  x = graph.getEdgeLayout(ed).getSourcePoint().x;
                }
                else
                {
                  x = graph.getEdgeLayout(ed).getTargetPoint().x;
                }
                EdgeData edgeData = dataProvider.getEdgeData(ed);
                if (edgeData != null && !edgeData.isUpperSameLayerEdge())
                {
                  rightExtent0 = Math.max(rightExtent0, x);
                }
              }

              addSeparationConstraint(nodeInLayout[prevBottomExtentNode.index()], layoutNode, Math.max(0, rightExtent0 + getMinDistance(graph, layer, null, node)), 0, g, minLengthMap0, minLengthMap);
            }
            if (bottomDummyAssociations.size() > 0)
            {
              int lastAssociatedIndex = bottomDummyAssociations.size() - 1;
              Node lastAssociatedNode = (Node) bottomDummyAssociations.get(lastAssociatedIndex);
              bottomDummyAssociations.clear();
              Node last = (Node) topDummySinks.get(lastAssociatedNode);
              addSeparationConstraint(last, layoutNode, getMinDistance(graph, layer, null, node) * 0.5, 0, g, minLengthMap0, minLengthMap);
            }
           
            if (prevBottomSameLayerDummy != null)
            {
              addSeparationConstraint(nodeInLayout[prevBottomSameLayerDummy.index()], layoutNode, getMinDistance(graph, layer, prevBottomSameLayerDummy, node), 0, g, minLengthMap0, minLengthMap);
            }
            prevBottomSameLayerDummy = node;
            prevBottomExtentNode = null;
          }
        }
        else if (n.succ() == null)
        {
          //right
          addSeparationConstraint(layoutNode, sink, getMinDistance(graph, layer, node, null) + graph.getWidth(node) * 0.5, 0, g, minLengthMap0, minLengthMap);
          // The last node keeps its half width and minimum distance from the right border, and
          // from its own lane's east boundary plus east inset; the last lane has no boundary node,
          // only sink.
          if (laneIndex[nodeIndex] >= 0 && laneIndex[nodeIndex] < laneSinks.length)
          {
            addSeparationConstraint(layoutNode, laneSinks[laneIndex[nodeIndex]], getMinDistance(graph, layer, node, null) + laneEastInsets[laneIndex[nodeIndex]] + graph.getWidth(node) * 0.5, 0, g, minLengthMap0, minLengthMap);
          }
        }
        else
        {
          //check laneIndex
          int next = laneIndex[((Node) n.succ().getInfo()).index()];
          int current = laneIndex[node.index()];
          // A node followed by a node of another lane must stay left of its own lane's east
          // boundary.
          if (next != current && current >= 0 && current < laneSinks.length)
          {
            addSeparationConstraint(layoutNode, laneSinks[current], getMinDistance(graph, layer, node, null) + laneEastInsets[current] + graph.getWidth(node) * 0.5, 0, g, minLengthMap0, minLengthMap);
          }
        }

        // Nodes other than type 2 and 3 form the main chain. A type 15 node in this branch adds no
        // chain constraints here; it was handled above.
        if (nd.getType() != 2 && nd.getType() != 3)
        {
          if (nd.getType() != 15)
          {
            if (prevBottomDummySink != null)
            {
              // Weight 1 pulls the pending dummy toward this node only when the dummy belongs to
              // this node; otherwise the weight is 0 and only the order is enforced. The pending
              // state is then cleared.
              addSeparationConstraint(prevBottomDummySink, layoutNode, graph.getWidth(node) * 0.5 + getMinDistance(graph, layer, prevBottomDummyInfo, node), prevBottomDummyData.getType() != 15 && prevBottomDummyData.getAssociatedNode() == node ? 1 : 0, g, minLengthMap0, minLengthMap);
              prevBottomDummyY0 = Double.MAX_VALUE;
              prevBottomDummySink = null;
              prevBottomDummyData = null;
              prevBottomDummyInfo = null;
              prevBottomAssociated = null;
            }
            if (prevTopDummySink != null)
            {
              addSeparationConstraint(prevTopDummySink, layoutNode, graph.getWidth(node) * 0.5 + getMinDistance(graph, layer, prevTopDummyInfo, node), prevTopDummyData.getType() != 15 && prevTopDummyData.getAssociatedNode() == node ? 1 : 0, g, minLengthMap0, minLengthMap);
              prevTopDummyY0 = -Double.MAX_VALUE;
              prevTopDummySink = null;
              prevTopDummyData = null;
              prevTopDummyInfo = null;
              prevTopAssociated = null;
            }
            if (prevSink != null)
            {
              // Neighbours in the main chain are kept apart by half of each width plus their
              // minimum distance.
              addSeparationConstraint(prevSink, layoutNode, 0.5 * (graph.getWidth(prevSinkInfo) + graph.getWidth(node)) + getMinDistance(graph, layer, prevSinkInfo, node), 0, g, minLengthMap0, minLengthMap);
            }
            if (nd.getType() == 0)
            {
              // Type 0 nodes are also chained among themselves in case a node of another type sits
              // between them and prevSink.
              if (prevNormalSink != null && prevNormalSink != prevSink)
              {
                addSeparationConstraint(prevNormalSink, layoutNode, 0.5 * (graph.getWidth(prevNormalNode) + graph.getWidth(node)) + getMinDistance(graph, layer, prevNormalNode, node), 0, g, minLengthMap0, minLengthMap);
              }
              prevNormalSink = layoutNode;
              prevNormalNode = node;
            }
            if (nd.getType() == 13)
            {
              //keep the sinks of the associated node separated
              Node associatedNode = nd.getAssociatedNode();
              Node topSink = (Node) topDummySinks.get(associatedNode);
              Node bottomSink = (Node) bottomDummySinks.get(associatedNode);
              // Adds at most one edge per pair of top and bottom sinks, even when several layers
              // hold type 13 nodes of the same associated node.
              if (!g.containsEdge(topSink, bottomSink))
              {
                separationEdges.add(createSeparationEdge(topSink, bottomSink, getMinDistance(graph, layer, (Node) adjMap.get(associatedNode), node), 0, g, minLengthMap0, minLengthMap));
              }
            }
            prevSink = layoutNode;
            prevSinkInfo = node;
          }
        }
        else
        {
          // Type 2 and 3 nodes form two sub-chains. A type 3 node follows the upper/lower flag of
          // its associated edge; a type 2 node counts as upper when it has in-edges.
          Node edgeNode = null;
          if (nd.getType() != 15)
          {
            edgeNode = nd.getAssociatedNode();
          }
          else
          {
            edgeNode = prevNormalNode;
          }
          boolean upperDummy = true;
          if (nd.getType() != 2 && nd.getType() != 15)
          {
            upperDummy = (dataProvider.getEdgeData(nd.getAssociatedEdge())).isUpperSameLayerEdge();
          }
          else
          {
            upperDummy = (node.inDegree() > 0);
          }
          if (upperDummy)
          {
            //upper
            if (prevTopDummySink != null)
            {
              // Follows the previous upper dummy, or the last main node if there is none, with
              // weight 1 when both belong to the same node.
              addSeparationConstraint(prevTopDummySink, layoutNode, getMinDistance(graph, layer, prevTopDummyInfo, node), prevTopAssociated == edgeNode ? 1 : 0, g, minLengthMap0, minLengthMap);
            }
            else if (prevSink != null)
            {
              addSeparationConstraint(prevSink, layoutNode, graph.getWidth(prevSinkInfo) * 0.5 + getMinDistance(graph, layer, prevSinkInfo, node), prevSinkInfo == edgeNode ? 1 : 0, g, minLengthMap0, minLengthMap);
            }
            // Tracks the lowest center y among pending upper dummies, used to decide whether a
            // later lower dummy must come after them.
            prevTopDummyY0 = Math.max(prevTopDummyY0, graph.getCenterY(node));

            //order jumper correctly
            if (prevBottomDummySink != null && prevBottomAssociated != edgeNode && prevBottomDummyY0 <= graph.getCenterY(node))
            {
              // A pending lower dummy of another node whose y is at or above this one must stay
              // left of it; the y bound then resets so this applies only once.
              addSeparationConstraint(prevBottomDummySink, layoutNode, getMinDistance(graph, layer, prevBottomDummyInfo, node), 0, g, minLengthMap0, minLengthMap);
              prevBottomDummyY0 = Double.MAX_VALUE;
            }

            if (nd.getType() != 15)
            {
              prevTopAssociated = edgeNode;
            }
            prevTopDummyInfo = node;
            prevTopDummyData = nd;
            prevTopDummySink = layoutNode;
          }
          else
          {
            //lower
            if (prevBottomDummySink != null)
            {
              addSeparationConstraint(prevBottomDummySink, layoutNode, getMinDistance(graph, layer, prevBottomDummyInfo, node), prevBottomAssociated == edgeNode ? 1 : 0, g, minLengthMap0, minLengthMap);
            }
            else if (prevSink != null)
            {
              addSeparationConstraint(prevSink, layoutNode, graph.getWidth(prevSinkInfo) * 0.5 + getMinDistance(graph, layer, prevSinkInfo, node), prevSinkInfo == edgeNode ? 1 : 0, g, minLengthMap0, minLengthMap);
            }
            // Tracks the highest center y among pending lower dummies, mirroring the upper case.
            prevBottomDummyY0 = Math.min(prevBottomDummyY0, graph.getCenterY(node));
            //order jumper correctly
            if (prevTopDummySink != null && prevTopAssociated != edgeNode && prevTopDummyY0 >= graph.getCenterY(node))
            {
              addSeparationConstraint(prevTopDummySink, layoutNode, getMinDistance(graph, layer, prevTopDummyInfo, node), 0, g, minLengthMap0, minLengthMap);
              prevTopDummyY0 = -Double.MAX_VALUE;
            }
            prevBottomDummyInfo = node;
            prevBottomDummySink = layoutNode;
            prevBottomDummyData = nd;
            if (nd.getType() != 15)
            {
              prevBottomAssociated = edgeNode;
            }
          }
        }

        // A same-layer edge adds a constraint only when its other end already has a simplex node.
        // Its other end lies in this layer, so only the right end adds one, from the left end,
        // with weight 1 pulling the two together.
        if (nd.sameLayerEdgeCount() > 0)
        {
          ListCell n0 = nd.getFirstSameLayerEdgeCell();
          while (n0 != null)
          {
            Edge e = (Edge) n0.getInfo();
            Node other = e.opposite(node);
            Node a = nodeInLayout[node.index()];
            Node b = nodeInLayout[other.index()];
            if(a != null && b != null){
              addSeparationConstraint(b, a, getMinDistance(graph, layer, other, node), 1, g, minLengthMap0, minLengthMap);
              ++separatedJumpers;
            }
            
            n0 = n0.succ();
          }
        }
      }
    }
    
    // Indexed by edge index despite its name; edges whose ends share a simplex node keep 0 and get
    // no helper node.
    int[] nodeWeight = new int[graph.E()];
    // Orders out-edges by the target's position in its layer; it reads the dataProvider field, so
    // it only works inside this call.
    Comparator sortByPosition2 = new Comparator()
    {
      public int compare(Object o, Object o1)
      {
        Edge e1 = (Edge) o;
        Edge e2 = (Edge) o1;
        return dataProvider.getNodeData(e1.target()).getPosition() - dataProvider.getNodeData(e2.target()).getPosition();
      }
    };

    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      // True when the out-degree is odd. Only then are the node's out-edges sorted, which reorders
      // them in the input graph itself.
      boolean even = (nc.node().outDegree() & 1) == 1;
      if (even)
        nc.node().sortOutEdges(sortByPosition2); 
      // Counts up to 0 at the middle edge. Example: out-degree 3 starts at -1, so the second edge
      // gets 40 + 160 = 200 if the base weight is unchanged.
      int halfDegreeB0 = (int) -nc.node().outDegree() / 2;
      for(Edge e = nc.node().firstOutEdge(); e != null; e = e.nextOutEdge(), ++halfDegreeB0)
      {
        int id = e.index();
        if (nodeInLayout[e.source().index()] != nodeInLayout[e.target().index()])
        {
          int w = edgeWeightBase;
          if(!isCrossingEdgeMap.getBool(e))
          {
            boolean zeroWidthSource = isZeroWidthNode(dataProvider, e.source());
            boolean zeroWidthTarget = isZeroWidthNode(dataProvider, e.target());
            
            // Non-crossing edges between two zero-width nodes get the large straightening weight;
            // an edge from a zero-width node only gets 41.
            if(zeroWidthSource && zeroWidthTarget)
            {
              w = nodeSpacing0;
            }
            else if (zeroWidthSource)
            {
              ++w;
            }
          }
          //emphasize the middle edge of an odd degree node
          w = even && halfDegreeB0 == 0 ? w + 4 * edgeWeightBase : w; 
          nodeWeight[id] = w;
        }
      }
    }
    Comparator sortByPosition1 = new Comparator()
    {
      public int compare(Object o, Object o1)
      {
        Edge e1 = (Edge) o;
        Edge e2 = (Edge) o1;
        return dataProvider.getNodeData(e1.source()).getPosition() - dataProvider.getNodeData(e2.source()).getPosition();
      }
    };
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      // Odd in-degree; the middle in-edge, ordered by source position, also gets 4 ×
      // edgeWeightBase, added to what the out-edge pass gave it.
      boolean innerNode = (nc.node().inDegree() & 1) == 1;
      if (innerNode)
      {
        nc.node().sortInEdges(sortByPosition1);
        int halfDegreeB0 = (int) -nc.node().inDegree() / 2;
        for(Edge e = nc.node().firstInEdge(); e != null; e = e.nextInEdge(), ++halfDegreeB0)
        {
          if (nodeInLayout[e.source().index()] != nodeInLayout[e.target().index()] && halfDegreeB0 == 0)
          {
            nodeWeight[e.index()] += 4 * edgeWeightBase; 
          }
        }
      }
    }
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      Edge e = ec.edge();
      int id = e.index();
      //the higher the degree of the end nodes, the lower the weight
      double factor = (1 - 0.1 * Math.min(8, e.source().outDegree() + e.target().inDegree() - 2));
      
      // The factor falls as the end degrees grow and stays between 0.2 and 1, since an edge's end
      // degrees sum to at least 2. Example: out-degree 3 and in-degree 2 give 0.7.
      double previousWeight = nodeWeight[id];
      double currentWeight = nodeWeight[id] * factor;

      // Crossing edges are halved, and with long segments broken also scaled by layer span.
      if (isCrossingEdgeMap.getBool(e))
      {
        double layerSpanFactor = 1.0;
        if (isBreakLongSegmentsEnabled())
        {
          Edge associatedEdge = dataProvider.getEdgeData(e).getAssociatedEdge();
          Node src;
          Node trg;
          if (associatedEdge != null)
          {
            src = associatedEdge.source();
            trg = associatedEdge.target();
          }
          else
          {
            src = e.source();
            trg = e.target();
          }
          NodeData srcData = dataProvider.getNodeData(src);
          NodeData trgData = dataProvider.getNodeData(trg);
          if (srcData != null && trgData != null)
          {
            // Span of the original edge over all layers. Example: an edge spanning 2 of 5 layers
            // gives 0.5, so the weight is multiplied by 0.25 in total.
            layerSpanFactor = (double) Math.abs(trgData.getLayer() - srcData.getLayer()) / (layers.size() - 1);
          }
        }
        currentWeight *= 0.5 * layerSpanFactor;
      }
      // Edges leaving a zero-width node keep a small extra weight after all scaling.
      if (isZeroWidthNode(dataProvider, e.source()) && currentWeight > 0)
      {
        currentWeight += 2.0;
      }

      // Any positive weight becomes at least 1 after truncation, while edges that had no weight
      // stay at 0. Example: 40 × 0.2 × 0.5 = 4, and 0.3 becomes 1.
      nodeWeight[id] = (int)(previousWeight > 0 ? Math.max(1, currentWeight) : 0);
    }

    //swimlane edges with weight
    if (laneSinks != null)
    {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
      {
        Edge e = ec.edge();
        int s = e.source().index();
        int t = e.target().index();

        // Only edges between two different lanes are scaled; an edge with a lane-less end keeps
        // its weight.
        if (laneIndex[s] != laneIndex[t] && laneIndex[s] >= 0 && laneIndex[t] >= 0)
        {
          int id = e.index();
          nodeWeight[id] = (int) (nodeWeight[id] * swimLaneCrossingWeight);
        }
      }
    }

    //create horizontal connections
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      Node n = nc.node();
      for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge())
      {
        int id = e.index();
        int w = nodeWeight[id];
        if (w > 0)
        {
          Node s = nodeInLayout[e.source().index()];
          Node t = nodeInLayout[e.target().index()];
          if (s != t)
          {
            //helper node pulling both end nodes towards each other
            Node edgeNode = g.createNode();
            // The helper node's two edges, each weighted w, cost w times the distance between the
            // two ends' port positions once the solver puts the helper at the smaller one.
            sourceOfEdge[id] = edgeNode;
            Edge inEdge = g.createEdge(edgeNode, s);
            Edge inEdge1 = g.createEdge(edgeNode, t);

            minLengthMap0.setInt(inEdge, w);
            minLengthMap0.setInt(inEdge1, w);

            //compute offset
            double offset1 = coordinateScale * graph.getSourcePointRel(e).getX();
            double offset2 = coordinateScale * graph.getTargetPointRel(e).getX();

            // The minimum lengths offset the helper so the cost is lowest when the ports, not the
            // centers, line up. Example: source port +2 and target port 0 give inEdge1 a length of
            // 5040, so the target center ends 5040 units right of the source center.
            if (offset1 > offset2)
            {
              int minLength = (int) Math.rint(offset1 - offset2);
              minLengthMap.setInt(inEdge, 0);
              minLengthMap.setInt(inEdge1, minLength);
            }
            else
            {
              minLengthMap.setInt(inEdge, (int) Math.rint(offset2 - offset1));
              minLengthMap.setInt(inEdge1, 0);
            }
          }
        }
      }
    }

    //anchor fixed nodes
    if(anchorFixedNodes && anyFixed)
    {
      // Each fixed node gets a helper joined to the shared anchor and to its simplex node with
      // weight fixedNodeWeight, and that simplex node sits best at anchor + coordinateScale ×
      // centerX.
      fixedNodeAnchor = g.createNode();
      int weight = fixedNodeWeight;
  
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
      {
        Node n = nc.node();
        if (isFixedNode(graph, dp, n, false))
        {
          Node sinkNode = nodeInLayout[n.index()];
          Node anchorNode = g.createNode();
          Edge outEdge = g.createEdge(anchorNode, fixedNodeAnchor);
          Edge outEdge1 = g.createEdge(anchorNode, sinkNode);
          minLengthMap0.setInt(outEdge, weight);
          minLengthMap0.setInt(outEdge1, weight);
    
          //compute offset of fixed node
          double offset = coordinateScale * graph.getCenterX(n);
          double offset2 = 0;
          // Negative x puts the offset on the edge to the anchor instead, so the fixed node sits
          // left of the anchor.
          if (offset > offset2)
          {
            int minLength = (int) Math.rint(offset - offset2);
            minLengthMap.setInt(outEdge, 0);
            minLengthMap.setInt(outEdge1, minLength);
          }
          else
          {
            minLengthMap.setInt(outEdge, (int) Math.rint(offset2 - offset));
            minLengthMap.setInt(outEdge1, 0);
          }
        }
      }
    }
    
    // Zero weights count as 1, so the sum stays positive even if every weight is 0.
    if(groupCompactionStrategy == GROUP_COMPACTION_MAX)
    {
      int sum = 0;
      for(EdgeCursor ec = g.edges(); ec.ok(); ec.next())
      {
        int w = minLengthMap0.getInt(ec.edge());
        sum += w == 0 ? 1 : w;
      }
      for(EdgeCursor ec = separationEdges.edges(); ec.ok(); ec.next())
      {
        minLengthMap0.setInt(ec.edge(), 2 * sum);
      }
    }
    else
    {
      for(EdgeCursor ec = separationEdges.edges(); ec.ok(); ec.next())
      {
        minLengthMap0.setInt(ec.edge(), 1);
      }
    }

    // Solves once as built, then again on the reversed graph; the negated second result places
    // nodes toward the opposite side, and the two are averaged.
    if (baryCenterMode)
    {
      int[] topIndex = new int[g.N()];
      RankAssignments.simplex(g, Maps.createIndexNodeMap(topIndex), minLengthMap0, minLengthMap);
      if(fixedNodeAnchor != null)
      {
        // Fixed nodes are corrected in each solution separately, against that solution's own
        // anchor position.
        adjustFixedNodePositions(graph, layers, dp, -topIndex[fixedNodeAnchor.index()], topIndex, nodeInLayout);
      }
      int[] bottomIndex = new int[g.N()];
      //solve the mirrored problem
      for(EdgeCursor ec = g.edges(); ec.ok(); ec.next())
      {  
        // Reversing every edge turns each minimum-length constraint around, which mirrors the
        // solution.
        g.reverseEdge(ec.edge());
      }
      // Helper edges are turned back so they again leave their helper node, and their port offsets
      // are swapped to match the mirrored direction.
      for(int i = 0; i < sourceOfEdge.length; i++)
      {
        Node n = sourceOfEdge[i];
        if(n != null)
        {
          Edge e = n.firstInEdge();
          Edge e1 = e.nextInEdge();
          g.reverseEdge(e);
          g.reverseEdge(e1);
          
          int p = minLengthMap.getInt(e);
          minLengthMap.setInt(e, minLengthMap.getInt(e1));
          minLengthMap.setInt(e1, p);
        }
      }
      RankAssignments.simplex(g, Maps.createIndexNodeMap(bottomIndex), minLengthMap0, minLengthMap);
      // Negating restores the original left-to-right direction of the mirrored solution.
      for(int i = 0; i < bottomIndex.length; i++)
      {
        bottomIndex[i] = -bottomIndex[i];
      }
      if(fixedNodeAnchor != null)
      {
        adjustFixedNodePositions(graph, layers, dp, -bottomIndex[fixedNodeAnchor.index()], bottomIndex, nodeInLayout);
      }
      int minimumGap = 0;
      if (fixedNodeAnchor != null){
        // Chosen so that the anchor's averaged coordinate becomes 0, putting fixed nodes at their
        // scaled x.
        minimumGap = -(topIndex[fixedNodeAnchor.index()] + bottomIndex[fixedNodeAnchor.index()]);
      }
      else
      {
        int lower = Integer.MAX_VALUE;
        int upper = Integer.MAX_VALUE;
        // After reversal, the former out-edges of source are its in-edges, so lower and upper hold
        // each solution's leftmost position less its border gap.
        if(source.inDegree() > 0)
        {
          for(Edge e = source.firstInEdge(); e != null; e = e.nextInEdge())
          {
            int src = e.source().index();
            int gap = minLengthMap.getInt(e);
            lower = Math.min(lower, topIndex[src] - gap);
            upper = Math.min(upper, bottomIndex[src] - gap);
          }
          minimumGap = -(lower + upper);
        }
        else
        {
          minimumGap = 0;
        }
      }
      // The sum of two solutions is halved here together with the coordinate scaling. Example: top
      // 5040 and bottom 10080 give 15120 / 5040 = 3.0, the mean of 2.0 and 4.0.
      double scaleFactor = 1.0 / (2 * coordinateScale);
      for(NodeCursor ec = graph.nodes(); ec.ok(); ec.next())
      {
        Node n = ec.node();
        int index = nodeInLayout[n.index()].index();
        // With an anchor, fixed nodes keep their current x; the corrected solution is not written
        // to them.
        if (fixedNodeAnchor == null || !isFixedNode(graph, dp, n, false))
        {
          graph.setCenter(n, ((double) (bottomIndex[index] + topIndex[index] + minimumGap)) * scaleFactor, graph.getCenterY(n));
        }
      }
      if (laneSinks != null)
      {
        //compute final swimlane coordinates and element dimensions
        Node[] snodes = laneSinks;
        // The lane arrays are reused to hold final bounds: lane 0 starts at the left border minus
        // its west inset, and every other lane starts where the previous one ends.
        laneWestInsets[0] = (double) (bottomIndex[source.index()] + topIndex[source.index()] + minimumGap) * scaleFactor - laneWestInsets[0];
        for (int i = 0; i < snodes.length; i++)
        {
          int index = snodes[i].index();
          laneEastInsets[i] = (double) (bottomIndex[index] + topIndex[index] + minimumGap) * scaleFactor;
          if (i > 0) 
          {
            laneWestInsets[i] = laneEastInsets[i - 1];
          }
        }
        if (snodes.length > 0)
        {
          laneWestInsets[snodes.length] = laneEastInsets[snodes.length - 1];
        }
        // The last lane has no boundary node, so its east bound is the right border plus its east
        // inset.
        laneEastInsets[snodes.length] += (double) (bottomIndex[sink.index()] + topIndex[sink.index()] + minimumGap) * scaleFactor;
      }
    }
    else
    {
      //solve network simplex
      int[] coordinate = new int[g.N()];
      RankAssignments.simplex(g, Maps.createIndexNodeMap(coordinate), minLengthMap0, minLengthMap);
      //return to original space
      
      double scaleFactor = 1.0 / coordinateScale;
      int min = 0;
      if (fixedNodeAnchor != null)
      {
        // Shifts the solution so the anchor lands on 0, where fixed nodes are measured from.
        min = -coordinate[fixedNodeAnchor.index()];
        adjustFixedNodePositions(graph, layers, dp, min, coordinate, nodeInLayout);
      }
      else
      {
        // Without an anchor, the leftmost border position found over source's out-edges moves to
        // 0. Example: a first node at 63000 with gap 63000 gives shift 0.
        int minimumGap = Integer.MAX_VALUE;
        if(source.outDegree() > 0)
        {
          for(Edge e = source.firstOutEdge(); e != null; e = e.nextOutEdge())
          {
            int trg = e.target().index();
            int gap = minLengthMap.getInt(e);
            minimumGap = Math.min(minimumGap, coordinate[trg] - gap);
          }
          min = -minimumGap;
        }
        else
        {
          min = 0;
        }
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
      {
        Node n = nc.node();
        if (fixedNodeAnchor == null || !isFixedNode(graph, dp, n, false))
        {
          // Example: 25200 + 0 divided by 2520 gives an x center of 10.0.
          double coordinateValue = min + coordinate[nodeInLayout[n.index()].index()];
          graph.setCenter(n, ((double) (coordinateValue)) * scaleFactor, graph.getCenterY(n));
        }
      }
      if (laneSinks != null)
      {
        //compute final swimlane coordinates and element dimensions
        Node[] snodes = laneSinks;
        // Same conversion of lane boundary nodes to lane bounds as in bary center mode, with one
        // solution instead of an average.
        laneWestInsets[0] = (double) (coordinate[source.index()] + min) * scaleFactor - laneWestInsets[0];
        for (int i = 0; i < snodes.length; i++)
        {
          laneEastInsets[i] = (double) (coordinate[snodes[i].index()] + min) * scaleFactor;
          if (i > 0) 
          {
            laneWestInsets[i] = laneEastInsets[i - 1];
          }
        }
        if (snodes.length > 0)
        {
          laneWestInsets[snodes.length] = laneEastInsets[snodes.length - 1];
        }
        laneEastInsets[snodes.length] += (double) (coordinate[sink.index()] + min) * scaleFactor;
      }
    }
    
    //store final swimlane coordinates and element dimensions
    if (laneSinks != null)
    {
      // Every node of a lane writes the same lane position and width to its own descriptor.
      for(int i = 0; i < layers.size(); i++)
      {
        int index2 = 0;
        for(ListCell n = layers.getLayer(i).getList().firstCell(); n != null; n = n.succ())
        {
          Node node = (Node) n.getInfo();
          indexInLayer[node.index()] = index2++;
          SwimLaneDescriptor sd = dataProvider.getNodeData(node).getSwimLaneDescriptor();
          if (sd != null)
          {
            int laneIndex1 = sd.getComputedLaneIndex();
            sd.setComputedLanePosition(laneWestInsets[laneIndex1]);
            sd.setComputedLaneWidth(laneEastInsets[laneIndex1] - laneWestInsets[laneIndex1]);
          }
        }
      }
    }

    // Clearing the fields means getMinDistance and the comparators no longer see node data after
    // this call.
    this.dataProvider = null;
    this.distanceCalculator = null;
  }
  
  

  /**
   * Moves each fixed node in topIndex to exactly coordinateScale × its x center, measured with
   * offset added, and shifts the non-fixed nodes around it to keep their order. Left of the first
   * fixed node, only leftward moves are copied. Between fixed nodes, positions are interpolated or
   * shifted, and after the last one, only rightward moves are copied.
   */
  private void adjustFixedNodePositions(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, int offset, int[] topIndex, Node[] nodeInLayout)
  {
    // Without exact placement the solver's result is left unchanged.
    if(!exactPlacementEnforced)
    {
      return;
    }
    for(int layerIndex = 0; layerIndex < layers.size(); layerIndex++)
    {
      Layer layer = layers.getLayer(layerIndex);
      
      ListCell prevFixedNode = null;
      
      int prevShift = 0;
      
      for(ListCell c = layer.getList().firstCell(); c != null; c = c.succ())
      {
        Node nd = (Node)c.getInfo();
        
        if(isFixedNode(graph, ldp, nd, false))
        {
          // Example: x center 100 targets 252000; a solved position of 250000 after the offset
          // gives shift 2000.
          int targetX = (int) Math.rint(graph.getCenterX(nd) * coordinateScale);
          int sourceX = (offset + topIndex[nodeInLayout[nd.index()].index()]);
          int shift = targetX - sourceX;
          
          // Even with no shift of its own, a node after a shifted one still runs the interpolation
          // between them.
          if(shift != 0 || prevShift != 0)
          {
            if(prevFixedNode == null)
            {
              //shift left prefix if necessary
              if(shift < 0)
              {
                // A leftward shift moves every node before the first fixed node by the same amount
                // so it stays left of it; a rightward shift leaves them, since the gap only grows.
                for(ListCell c2 = layer.getList().firstCell(); c2 != c; c2 = c2.succ())
                {
                  Node nd2 = (Node)c2.getInfo();
                  topIndex[nodeInLayout[nd2.index()].index()] += shift;
                }
              }
            }
            else
            {
              //interpolate position between previous and current node
              int diff = shift - prevShift;
              
              // When the right fixed node moves left relative to the left one, the nodes between
              // are rescaled into the narrower span. Example: left old 10000 (prevShift 2000),
              // right old 20000 (shift -1000), so a node at 15000 moves to 12000 + 3500 = 15500.
              if(diff < 0)
              {
                int index = 1;
                // The previous fixed node was already shifted, so its old position is recovered by
                // subtracting prevShift.
                int index1 = topIndex[nodeInLayout[((Node) prevFixedNode.getInfo()).index()].index()] - prevShift;
                int index2 = topIndex[nodeInLayout[nd.index()].index()];
  
                for(ListCell c2 = prevFixedNode.succ(); c2 != c; c2 = c2.succ(), index++)
                {
                  Node nd2 = (Node)c2.getInfo();
                  double f = ((double) topIndex[nodeInLayout[nd2.index()].index()] - index1) / (index2 - index1);
                  topIndex[nodeInLayout[nd2.index()].index()] = index1 + prevShift + (int) Math.rint(f * ((index2 + shift) - (index1 + prevShift)));
                }
              }
              else if(prevShift > 0)
              {
                //spread diff between prev and current by halving the diff
                int halfDiff = prevShift + diff / 2;
                
                // Otherwise, if the left node moved right, the nodes between move by prevShift
                // plus half the difference. Example: prevShift 2000 and shift 4000 move them by
                // 3000.
                for(ListCell c2 = prevFixedNode.succ(); c2 != c; c2 = c2.succ())
                {
                  Node nd2 = (Node)c2.getInfo();
                  topIndex[nodeInLayout[nd2.index()].index()] += halfDiff;
                }          
              }
              
            }
            
            // The fixed node itself is moved last, after its neighbours were placed relative to
            // its old position.
            topIndex[nodeInLayout[nd.index()].index()] += shift;
          }
          
          prevShift = shift;
          prevFixedNode = c;
        }
      }
      
      //shift suffix if necessary
      if(prevShift > 0 && prevFixedNode != null)
      {
        // Only a rightward last shift is copied to the following nodes, which keeps them right of
        // the moved fixed node.
        for(ListCell c2 = prevFixedNode.succ(); c2 != null; c2 = c2.succ())
        {
          Node nd2 = (Node)c2.getInfo();
          topIndex[nodeInLayout[nd2.index()].index()] += prevShift;
        }
      }
    }
  }

  /**
   * Rounds tightness to the nearest integer weight, so 0.4 becomes 0 and only enforces order,
   * while 1 also pulls src toward trg.
   */
  private final void addSeparationConstraint(Node src, Node trg, double distance, double tightness, Graph g, EdgeMap minLengthMap0, EdgeMap minLengthMap)
  {
    createSeparationEdge(src, trg, distance, (int) Math.rint(tightness), g, minLengthMap0, minLengthMap);
  }
  
  /**
   * The edge requires trg to lie at least distance right of src, scaled and rounded up. Example:
   * distance 12.5 gives 31500 units.
   */
  private final Edge createSeparationEdge(Node src, Node trg, double distance, int tightness, Graph g, EdgeMap minLengthMap0, EdgeMap minLengthMap)
  {
    Edge e = g.createEdge(src, trg);
    
    minLengthMap0.setInt(e, tightness);
    
    int minLength1 = (int) Math.ceil(coordinateScale * distance);
    
    minLengthMap.setInt(e, minLength1);
    
    return e;
  }

  protected double getMinDistance(LayoutGraph graph, Layer layer, Node v, Node w)
  {
    // Two neighbouring fixed nodes under exact placement need no gap, so their given positions are
    // never pushed apart by spacing; this reads the dataProvider field set during
    // assignSequenceCoordinates.
    if(exactPlacementEnforced && v != null && w != null && isFixedNode(graph, dataProvider, v, false) && isFixedNode(graph, dataProvider, w, false))
    {
      return 0.0;
    }
    if (distanceCalculator != null)
    {
      double distance = distanceCalculator.getMinDistance(graph, layer, dataProvider, v, w);
      // A negative result from the calculator is treated as no minimum distance.
      if (distance >= 0.0)
      {
        return distance;
      }
    }  
    return 0.0;
  }

  /**
   * When true, assignSequenceCoordinates flags every edge as crossing, so no zero-width nodes
   * share a simplex node and edge weights are scaled by layer span.
   */
  public boolean isBreakLongSegmentsEnabled()
  {
    return breakLongSegmentsEnabled;
  }

  public void setBreakLongSegmentsEnabled(boolean breakLongSegmentsEnabled)
  {
    this.breakLongSegmentsEnabled = breakLongSegmentsEnabled;
  }

  private boolean breakLongSegmentsEnabled = false;
}
