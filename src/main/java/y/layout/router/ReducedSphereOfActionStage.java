/*
 * Shrinks the graph passed to the core layouter when the OrthogonalEdgeRouter found in its core
 * chain only routes part of the edges. doLayout collects the nodes named by the router's
 * selection, pads their bounding box, and hides every edge whose path misses the box and every
 * node that is neither inside it nor an end node of a kept edge. Four thin wall nodes are placed
 * around the box before the core layouter runs. The walls are then removed and all hidden elements
 * are restored. isReductionApplicable decides whether this happens at all, and otherwise the graph
 * goes to the core layouter unchanged.
 */
package y.layout.router;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.util.GraphHider;

/**
 * Restricts the sphere of action for orthogonal edge routing.
 * This stage cuts off a subgraph around the selected nodes or edges from the
 * current layout graph in order to work with a reduced problem instance.
 * <br>
 * The reduced layout graph is then processed by the core layouter of this
 * stage and finally, the hidden elements are restored. The reduced graph is
 * fenced with four dummy nodes around its bounding box, so that the core
 * layouter does not use any space outside the reduced instance.
 * <br>
 * The reduction area is the bounding box of the affected nodes, enlarged by
 * the larger of 50 and five times the router's minimum distance.
 *
 * @see AbstractLayoutStage#getCoreLayouter()
 */
public class ReducedSphereOfActionStage extends AbstractLayoutStage
{
  /**
   * Compared with graph.N() + graph.E(); graphs below 200 elements by default are not reduced.
   */
  private int activationThreshold = 200;

  /**
   * Creates a new instance
   * @param coreLayouter The layouter that performs the actual layout algorithm
   * on the optimized input instance.
   * @see AbstractLayoutStage#getCoreLayouter()
   */
  public ReducedSphereOfActionStage( Layouter coreLayouter )
  {
    setCoreLayouter( coreLayouter );
  }

  public boolean canLayout( LayoutGraph graph )
  {
    return getCoreLayouter().canLayout( graph );
  }

  public void doLayout( LayoutGraph graph )
  {
    // The router is needed both to read the sphere of action and to get the minimum distance used
    // for padding.
    OrthogonalEdgeRouter router = findOrthogonalEdgeRouter();
    if( router == null )
    {
      throw new IllegalStateException( "No OrthogonalEdgeRouter in coreLayouter" );
    }
    
    // With sphere value 0, or a graph that is too small, nothing is hidden and the core layouter
    // sees the whole graph.
    if( !isReductionApplicable( graph, router ) )
    {
      //no applicable state, run core layouter
      getCoreLayouter().doLayout( graph );
      return;
    }
    
    //compute reduced graph
    NodeList reducedNodeSet = new NodeList();
    // Sphere value 4 takes the nodes that are true in SELECTED_NODES plus all of their neighbours;
    // without that provider the set stays empty.
    if( router.getSphereOfAction() == 4 )
    {
      DataProvider selectedNodesDP = graph.getDataProvider( Layouter.SELECTED_NODES );
      if( selectedNodesDP != null )
      {
        for( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() )
        {
          if( selectedNodesDP.getBool( nc.node() ) )
          {
            reducedNodeSet.add( nc.node() );
            // A node can be added more than once, through several selected neighbours; this does
            // not change the bounding box.
            for( NodeCursor ncOnNodes = nc.node().neighbors(); ncOnNodes.ok(); ncOnNodes.next() )
            {
              reducedNodeSet.add( ncOnNodes.node() );
            }
          }
        }
      }
    }
    else if( router.getSphereOfAction() == 2 )
    {
      // Sphere value 2 takes both end nodes of every edge that is true in SELECTED_EDGES.
      DataProvider selectedEdgesDP = graph.getDataProvider( Layouter.SELECTED_EDGES );
      if( selectedEdgesDP != null )
      {
        for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
        {
          if( selectedEdgesDP.getBool( ec.edge() ) )
          {
            reducedNodeSet.add( ec.edge().source() );
            reducedNodeSet.add( ec.edge().target() );
          }
        }
      }
    }
    
    //compute bb of that list and enlarge it
    Rectangle2D reductionBox = LayoutTool.getBoundingBox( graph, reducedNodeSet.nodes() );
    // The pad is at least 50: a minimum distance of 4 gives max(20, 50) = 50, and 15 gives max(75,
    // 50) = 75.
    double minimumDistance = Math.max( 5 * router.getMinimumDistance(), 50 );
    reductionBox.setFrame( reductionBox.getX() - minimumDistance, reductionBox.getY() - minimumDistance,
                           reductionBox.getWidth() + ( 2 * minimumDistance ),
                           reductionBox.getHeight() + ( 2 * minimumDistance ) );
    
    //the graph is reduced using the following rules:
    //  the reduction hides all edges whose paths don't intersect the reduction box,
    //    the source/target nodes of the remaining edges stay in the reduced graph.
    //  each other node which doesn't intersect the reduction box
    //    will be hidden, too.
    GraphHider graphHider = new GraphHider( graph );
    // Records the end nodes of every kept edge, so the node pass below never hides an end node of
    // a visible edge.
    Set reductionNodes = new HashSet();
    EdgeCursor ec = graph.edges();
    while( ec.ok() )
    {
      Edge tmpEdge = ec.edge();
      //does an edge path intersect the reduction box?
      if( LayoutTool.pathIntersectsRect( graph, tmpEdge, reductionBox ) )
      {
        reductionNodes.add( tmpEdge.source() );
        reductionNodes.add( tmpEdge.target() );
      }
      else graphHider.hide( tmpEdge );
      ec.next();
    }
    //hide unused and out of bb nodes
    NodeCursor nc = graph.nodes();
    while( nc.ok() )
    {
      Node tmpNode = nc.node();
      NodeLayout lay = graph.getLayout( tmpNode );
      // A node is hidden only if it is both outside the box and not an end node of a kept edge;
      // edges of hidden nodes were already hidden above.
      if( !reductionBox.intersects( lay.getX(), lay.getY(), lay.getWidth(), lay.getHeight() ) && !reductionNodes.contains( tmpNode ) )
        graphHider.hide( tmpNode );
      nc.next();
    }
    
    //hiding complete, now create tempNodes on the bb sides of the reduced graph
    Node leftWall = graph.createNode();
    // Each wall is 10 units thick and lies just outside the box; the left and right walls are 20
    // taller than the box, starting at y - 10, so they meet the top and bottom walls at the
    // corners.
    graph.setSize( leftWall, 10, 20 + reductionBox.getHeight() );
    graph.setLocation( leftWall, reductionBox.getX() - 10, reductionBox.getY() - 10 );
    Node rightWall = graph.createNode();
    graph.setSize( rightWall, 10, 20 + reductionBox.getHeight() );
    graph.setLocation( rightWall, reductionBox.getX() + reductionBox.getWidth(), reductionBox.getY() - 10 );
    Node topWall = graph.createNode();
    graph.setSize( topWall, 20 + reductionBox.getWidth(), 10 );
    graph.setLocation( topWall, reductionBox.getX() - 10, reductionBox.getY() - 10 );
    Node bottomWall = graph.createNode();
    graph.setSize( bottomWall, 20 + reductionBox.getWidth(), 10 );
    graph.setLocation( bottomWall, reductionBox.getX() - 10, reductionBox.getY() + reductionBox.getHeight() );
    
    // The core layouter sees only the reduced graph plus the four walls, which keep routes inside
    // the box.
    getCoreLayouter().doLayout( graph );
    
    //remove boundaryNodes
    graph.removeNode( leftWall );
    graph.removeNode( rightWall );
    graph.removeNode( topWall );
    graph.removeNode( bottomWall );
    
    //unhide all hidden elements
    graphHider.unhideAll();
  }
  
  /**
   * Sets the activation threshold for this stage.
   * This stage might decide to disable itself if the graph size is below a
   * given threshold.
   * @see #getActivationThreshold()
   * @see #isReductionApplicable(LayoutGraph, OrthogonalEdgeRouter)
   */
  public void setActivationThreshold( int activationThreshold )
  {
    this.activationThreshold = activationThreshold;
  }

  /**
   * Returns the activation threshold for this stage.
   * This stage might decide to disable itself if the graph size is below a
   * given threshold.
   * @see #setActivationThreshold(int)
   * @see #isReductionApplicable(LayoutGraph, OrthogonalEdgeRouter)
   */
  public int getActivationThreshold()
  {
    return activationThreshold;
  }

  //auxiliary: tries to find a LayoutStage that supplies an OrthogonalEdgerouter
  OrthogonalEdgeRouter findOrthogonalEdgeRouter()
  {
    // Walks down nested LayoutStages and returns the first OrthogonalEdgeRouter found, or null
    // once the chain reaches a layouter that is not a LayoutStage.
    for( Layouter coreLayouter = getCoreLayouter(); coreLayouter instanceof LayoutStage; )
    {
      if( coreLayouter instanceof OrthogonalEdgeRouter )
        return (OrthogonalEdgeRouter) coreLayouter;
      coreLayouter = ( (LayoutStage) coreLayouter ).getCoreLayouter();
    }
    
    return null;
  }

  /**
   * Determines if this stage expects successful results and thus should be
   * enabled or if it can't produce acceptable layout results and should be
   * disabled.
   * @param graph The graph to be layouted.
   * @param router The core stage's {@link y.layout.router.OrthogonalEdgeRouter
   * orthogonal edge router}.
   * @return <code>true</code> if the stage expects that it can produce
   * acceptable results; <code>false</code> otherwise.
   * @see #setActivationThreshold(int)
   * @see #getActivationThreshold()
   */
  boolean isReductionApplicable( LayoutGraph graph, OrthogonalEdgeRouter router )
  {
    //reduction is not applicable when all edges are routed
    if( router.getSphereOfAction() == 0 ) return false;
    
    //check input graph's size
    if( graph.N() + graph.E() < getActivationThreshold() ) return false;
    
    // Reduction needs both a nonzero sphere of action and at least getActivationThreshold() nodes
    // plus edges; for example, 120 nodes and 90 edges give 210, which passes the default 200.
    return true;
  }
}
