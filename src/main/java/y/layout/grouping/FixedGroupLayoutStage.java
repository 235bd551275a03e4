package y.layout.grouping;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.CompositeLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.layout.router.OrthogonalEdgeRouter;
import y.util.GraphHider;

/**
 * A stage for layouting graphs with avoiding to change group borders.
 */
public class FixedGroupLayoutStage extends AbstractLayoutStage
{
	private GraphHider nodeHider;
	//structures for restoring
	private Map sourceEdgeOrigins;
	private Map targetEdgeOrigins;
	private Map groupOffsets;
	private DataProvider nodeIdProvider;
	private DataProvider parentIdProvider;
	private DataProvider groupProvider;

  private byte interEdgeRoutingStyle = 0;

  /** Indicates that the edge routing of edges connecting nodes of different groups
   * should be adopted by the replaced layout algorithm */
  public static final byte ROUTING_STYLE_ADOPT = 0;

  /** Indicates that the orthogonal edge routing algorithm <code>OrthogonalEdgeRouter</code>
   * should be applied to edges connecting nodes of different groups */
  public static final byte ROUTING_STYLE_ORTHOGONAL = 3;

  /** Indicates that ede routing of edges connecting nodes of different groups
   * should be cleared, i.e., all bendpoints will be removed from such edges. */
  public static final byte ROUTING_STYLE_STRAIGHTLINE = 4;

  private Layouter orthogonalRouter;

  /**
   * Specifies how edges connecting nodes of different groups are routed.
   *
   * @see #getInterEdgeroutingStyle
   */
  public void setInterEdgeRoutingStyle(byte style)
  {
    interEdgeRoutingStyle = style;
  }

  /** Returns the byte flag that determines how inter-edges will be layouted by the
   * replaced layout algorithm.
   * @see #setInterEdgeRoutingStyle
   */
  public byte getInterEdgeroutingStyle()
  {
    return interEdgeRoutingStyle;
  }

  /** Specifies the edge router that will be used to layout all edges connecting
   * nodes of different groups. The default edge routing algorithm is the
   * {@link y.layout.router.OrthogonalEdgeRouter}.
   * @see #getOrthogonalEdgeRouter()
   */
  public void setOrthogonalEdgeRouter(Layouter layouter)
  {
    this.orthogonalRouter = layouter;
  }

  /** Returns the edge router that is used to layout all inter-edges if the
   * inter-edge routing style is equal to <code>ROUTING_STYLE_ORTHOGONAL</code>.
   * @see #setOrthogonalEdgeRouter
   */
  public Layouter getOrthogonalEdgeRouter()
  {
    if ( orthogonalRouter == null )
    {
      orthogonalRouter = createDefaultRouter();
    }
    return orthogonalRouter;
  }

  //creates a default edge router: y.layout.router.OrthogonalEdgeRouter hiding group nodes
  private Layouter createDefaultRouter()
  {
    OrthogonalEdgeRouter oer = new OrthogonalEdgeRouter();
    oer.setSphereOfAction( (byte) 2 );
    oer.setLocalCrossingMinimizationEnabled( true );
    oer.setMinimumDistance( 4 );
    oer.setMinimumDistanceToNode( 0 );
    oer.setCenterToSpaceRatio( 0.8d );
    oer.setInnerPortsEnabled( false );
    return new CompositeLayouter(new GroupNodeHider(), oer);
  }


  public boolean canLayout(LayoutGraph graph)
  {
    if(getCoreLayouter() != null){
	    prepareGroups(graph);
	    boolean result = getCoreLayouter().canLayout(graph);
    	restoreGroups(graph, false);
	    return result;
    }
    else return true;
  }

  public void doLayout(LayoutGraph graph)
  {
    if(getCoreLayouter() != null) {
      prepareGroups(graph);
	    try{
		    doLayoutCore(graph);
	    }
	    finally{
		    restoreGroups(graph, true);
	    }
    }
  }


  //prepare graph and the edges of thegroups 
  void prepareGroups(LayoutGraph graph){
      nodeHider = new GraphHider(graph);
      Grouping grouper = new Grouping(graph);
      sourceEdgeOrigins = new HashMap();
      targetEdgeOrigins = new HashMap();
      groupOffsets = new HashMap();
      // first collect all edges going in and out and reroute them to the group nodes
      NodeCursor nc = graph.nodes();
      while (nc.ok()) {
        Node node = nc.node();
        if (grouper.isGroupNode(node) && grouper.getParent(node) == grouper.getRoot()) {
          EdgeCursor ec = grouper.getEdgesGoingIn(node).edges();
          while (ec.ok()) {
            Edge e = ec.edge();
            if (e.target() != node) {
              targetEdgeOrigins.put(e, e.target());
              YPoint point = graph.getTargetPointAbs(e);
              graph.changeEdge(e,e.source(),node);
              graph.setTargetPointAbs(e, point);
            }
            ec.next();
          }
          ec = grouper.getEdgesGoingOut(node).edges();
          while (ec.ok()) {
            Edge e = ec.edge();
            if (e.source() != node) {
              sourceEdgeOrigins.put(e, e.source());
              YPoint point = graph.getSourcePointAbs(e);
              graph.changeEdge(e,node,e.target());
              graph.setSourcePointAbs(e,point);
            }
            ec.next();
          }
          //store offset relative to the group
          Rectangle2D r = LayoutTool.getBoundingBox(graph, grouper.getDescendants(node).nodes());
          YPoint offset = new YPoint(r.getX() - graph.getX(node), r.getY() - graph.getY(node));
          groupOffsets.put(node,offset);
        }
        nc.next();
      }

      // hide all children of a group node
      NodeList nonRoot = new NodeList();
      nc = graph.nodes();
      while (nc.ok()) {
        Node node = nc.node();
        if (grouper.getParent(node) != grouper.getRoot()) {
          nonRoot.push(node);
        }
        nc.next();
      }

      nc = nonRoot.nodes();
      while (nc.ok()) {
        Node node = nc.node();
        nodeHider.hide(node);
        nc.next();
      }

      // free all structures that are no longer used
      grouper.dispose();

      //temporarily remove the grouping data providers
      groupProvider = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
      nodeIdProvider = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
      parentIdProvider = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
      graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
      graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
  }
  
  //restore graph and edge edgedata; after a canLayout query, routeInterEdges is false and the
  //inter-edges keep their routes
  void restoreGroups(LayoutGraph graph, boolean routeInterEdges){
      //reattach data providers
      graph.addDataProvider(GroupingKeys.GROUP_DPKEY, groupProvider);
      graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, nodeIdProvider);
      graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentIdProvider);
      
      //unhide hidden nodes...
      nodeHider.unhideAll();

      EdgeMap edges = graph.createEdgeMap();
      
      //move group interiors back to their stored offsets
      Grouping grouper = new Grouping(graph);
      NodeCursor ncc = graph.nodes();
      while (ncc.ok()) {
        Node node = ncc.node();
        if (grouper.isGroupNode(node) && grouper.getParent(node) == grouper.getRoot()) {
          NodeList children = grouper.getDescendants(node);
          YPoint offset = (YPoint)groupOffsets.get(node);
          Rectangle2D b = LayoutTool.getBoundingBox(graph,children.nodes());
          double deltaX =
            graph.getX(node) + offset.x - b.getX();
          double deltaY =
          graph.getY(node) + offset.y - b.getY();
          LayoutTool.moveSubgraph(graph,children.nodes(),deltaX,deltaY);
        }
        ncc.next();
      }

      //restore inter-edges
      Iterator ec = sourceEdgeOrigins.keySet().iterator();
      while(ec.hasNext()){
          Edge e = (Edge)ec.next();
          YPoint point = graph.getSourcePointAbs(e); 
          graph.changeEdge(e,(Node)sourceEdgeOrigins.get(e),e.target());
          graph.setSourcePointAbs(e, point);
          edges.setBool(e,true);
      }
      ec = targetEdgeOrigins.keySet().iterator();
      while(ec.hasNext()){
          Edge e = (Edge)ec.next();
          YPoint point = graph.getTargetPointAbs(e);
          graph.changeEdge(e,e.source(),(Node)targetEdgeOrigins.get(e));
          graph.setTargetPointAbs(e, point);
          edges.setBool(e,true);
      }


      //handle the restored inter-edges
      if(!routeInterEdges) {
        //query only: leave the inter-edges as they were
      }
      else if(interEdgeRoutingStyle == ROUTING_STYLE_STRAIGHTLINE) {
        EdgeCursor ecc = graph.edges();
        while (ecc.ok()) {
          Edge e = ecc.edge();
          if (edges.getBool(e)) LayoutTool.resetPath(graph, e);
          ecc.next();
        }
      }
      else if(interEdgeRoutingStyle == ROUTING_STYLE_ORTHOGONAL) {
        DataProvider dp= graph.getDataProvider(Layouter.SELECTED_EDGES);
        graph.addDataProvider(Layouter.SELECTED_EDGES, edges);
        getOrthogonalEdgeRouter().doLayout(graph);
        //the edge map is disposed below, so put back the previous selection
        if (dp != null) graph.addDataProvider(Layouter.SELECTED_EDGES, dp);
        else graph.removeDataProvider(Layouter.SELECTED_EDGES);
      }
      else if(interEdgeRoutingStyle == ROUTING_STYLE_ADOPT){
          //source
          DataProvider dpsp = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
          ec = sourceEdgeOrigins.keySet().iterator();
          while(ec.hasNext()){
              Edge e = (Edge)ec.next();
              if(!isStrongPortConstraint(e,dpsp)) graph.setSourcePointRel(e,YPoint.ORIGIN);
          }
          //target
          DataProvider dptp = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
          ec = targetEdgeOrigins.keySet().iterator();
          while(ec.hasNext()){
              Edge e = (Edge)ec.next();
              if(!isStrongPortConstraint(e,dptp)) graph.setTargetPointRel(e,YPoint.ORIGIN);
          }
      }
      grouper.dispose();
      graph.disposeEdgeMap(edges);
  }

  boolean isStrongPortConstraint(Edge e, DataProvider dp){
      if(dp == null) return false;
      if(!(dp.get(e) instanceof PortConstraint)) return false;
      return ((PortConstraint)dp.get(e)).isStrong();
  }
}
