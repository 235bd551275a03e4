/*
 * Routes large graphs orthogonally by splitting the nodes into spatial patches and calling the
 * core layouter several times on reduced views of the same graph. doLayout first tries several
 * partition sizes through partitionNodes and computeTiles and keeps the size that yields the
 * fewest tiles. It then routes only the edges that cross patches, with rectangular dummy nodes
 * from createTiles standing in for the remaining nodes. Finally it routes each patch on its own,
 * with unhideRoutedEdges showing the nearby crossing edges and the router limited to the
 * non-crossing ones. While doLayout runs, the graph is repeatedly hidden, unhidden and extended,
 * and the router's sphere of action and the SELECTED_EDGES provider are swapped. The original
 * state of all three is restored before it returns.
 */
package y.layout.router;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.util.D;
import y.util.DataProviders;
import y.util.GraphHider;
import y.util.GraphPartitionManager;
import y.util.Maps;

/**
 * Special &quot;divide and conquer&quot; stage for large graph instances that
 * are routed by an {@link OrthogonalEdgeRouter} in the core layouter.
 * <p>
 * The nodes are split into spatial partitions (patches). First, only the edges
 * that connect different patches are routed, together with their end nodes and
 * dummy nodes that represent the tiles covered by the remaining nodes.
 * Afterwards, each patch is processed on its own, routing only the edges that
 * do not connect different patches.
 * <p>
 * The stage is only active if the router routes all edges and the graph size
 * reaches the activation threshold.
 *
 * @see AbstractLayoutStage#getCoreLayouter()
 */
public class PatchRouterStage extends AbstractLayoutStage
{
  /**
   * Static, so it is shared by all instances; when true, D.bug prints problem sizes, tile counts
   * and subgraph sizes.
   */
  private static boolean debug = false;
  /**
   * Compared with graph.N() + graph.E() in canUsePatchRouting; it also sets the smallest trial
   * partition size in doLayout.
   */
  private int activationThreshold = 1000;

  /**
   * Creates a new patch router with the specified core layouter.
   * @param coreLayouter The layouter that performs the actual layout algorithm
   * on the optimized input instance.
   * @see AbstractLayoutStage#getCoreLayouter()
   */
  public PatchRouterStage( Layouter coreLayouter )
  {
    setCoreLayouter( coreLayouter );
  }

  public boolean canLayout( LayoutGraph graph )
  {
    return getCoreLayouter().canLayout( graph );
  }

  /**
   * Sets the activation threshold for the stage.
   * This stage might decide to disable itself if the graph size is below a
   * certain thresold.
   * @see #getActivationThreshold()
   * @see #canUsePatchRouting(LayoutGraph, OrthogonalEdgeRouter)
   */
  public void setActivationThreshold( int activationTreshold )
  {
    // No range check is made; the value is used as is against N() + E() and divided by 4 for the
    // first trial partition size.
    this.activationThreshold = activationTreshold;
  }

  /**
   * Returns the activation threshold for the stage.
   * This stage might decide to disable itself if the graph size is below a
   * certain thresold.
   * @see #setActivationThreshold(int)
   * @see #canUsePatchRouting(LayoutGraph, OrthogonalEdgeRouter)
   */
  public int getActivationThreshold()
  {
    return activationThreshold;
  }

  public void doLayout( LayoutGraph graph )
  {
    // The stage can only work when an OrthogonalEdgeRouter sits somewhere in the core chain,
    // because it must rewrite that router's sphere of action.
    OrthogonalEdgeRouter router = findOrthogonalEdgeRouter();
    if( router == null )
    {
      throw new IllegalStateException( "No OrthogonalEdgeRouter in coreLayouter" );
    }
    
    // Below the threshold, or with a restricted sphere of action, the graph is handed to the core
    // layouter unchanged.
    if( !canUsePatchRouting( graph, router ) )
    {
      getCoreLayouter().doLayout( graph );
      return;
    }
    
    // Holds the patch id of every node, as ints from 0 to partitionCount - 1.
    NodeMap partitionMap = graph.createNodeMap();
    int optimalTileCount, optimalProblemSize;
    int minimalTileCount = Integer.MAX_VALUE;
    
    // With the default threshold of 1000, this gives min(250, 200) = 200.
    int minimalProblemSize = Math.min( getActivationThreshold() / 4, 200 );
    
    optimalProblemSize = minimalProblemSize;
    // The int is doubled through a compound assignment; starting from 200, the trial sizes are
    // 200, 400, 800 and 1600, and the next value, 3200, ends the loop.
    for( int problemSize = minimalProblemSize; problemSize <= Math.max( minimalProblemSize, 2000 ); problemSize *= 2.0 )
    {
      if( debug ) D.bug( "problemSize = " + problemSize );
      
      // Each trial overwrites partitionMap, so the final partitioning must be computed again after
      // the loop.
      int partitionCount = partitionNodes( graph, partitionMap, problemSize );
      int tmpNodesPerPartition = graph.N() / partitionCount;
      
      Set tiles = computeTiles( graph, partitionMap );
      optimalTileCount = tiles.size();
      // A size wins only if it lowers the tile count and its average nodes per partition also stay
      // below the best tile count found so far; ties keep the smaller, earlier size.
      if( optimalTileCount < minimalTileCount &&
          tmpNodesPerPartition < minimalTileCount )
      {
        minimalTileCount = optimalTileCount;
        optimalProblemSize = problemSize;
      }
    }
    
    //compute the best partitioning
    int partitionCount = partitionNodes( graph, partitionMap, optimalProblemSize );
    // Calling partitionNodes with optimalProblemSize just before this line replaces whatever the
    // last trial left in partitionMap, so tiles and partitionCount match the chosen size.
    Set tiles = computeTiles( graph, partitionMap );
    
    //maps an node to boolean value, true iff the node sits on
    //  partition/tile border
    NodeMap tileBorderNodes = graph.createNodeMap();
    
    //maps an edge to boolean value true iff the edge connects different partitions
    EdgeMap connectingEdges = graph.createEdgeMap();
    // Crossing edges are kept in a list so that each patch pass can test them again in
    // unhideRoutedEdges.
    EdgeList longEdges = new EdgeList();
    NodeList longNodes = new NodeList();
    
    EdgeCursor ec = graph.edges();
    while( ec.ok() )
    {
      Edge e = ec.edge();
      // An edge is a crossing edge when its end nodes carry different patch ids; both of its end
      // nodes take part in the first routing pass.
      if( partitionMap.getInt( e.source() ) != partitionMap.getInt( e.target() ) )
      {
        connectingEdges.setBool( e, true );
        longEdges.add( e );
        
        //select source and target nodes for the long graph
        tileBorderNodes.setBool( e.source(), true );
        tileBorderNodes.setBool( e.target(), true );
      }
      ec.next();
    }
    
    //hide intra-partition edges
    GraphHider edgeHider = new GraphHider( graph );
    // Edges are hidden before nodes, so edgeHider holds exactly the intra-patch edges and
    // nodeHider holds the nodes that have no crossing edge.
    ec = graph.edges();
    while( ec.ok() )
    {
      if( !connectingEdges.getBool( ec.edge() ) ) edgeHider.hide( ec.edge() );
      ec.next();
    }
    
    //generate the base graph of the patches
    GraphHider nodeHider = new GraphHider( graph );
    // After this loop only crossing edges and their end nodes are left; every other node is
    // represented by the tiles added below.
    NodeCursor nc = graph.nodes();
    while( nc.ok() )
    {
      if( !tileBorderNodes.getBool( nc.node() ) )
        nodeHider.hide( nc.node() );
      nc.next();
    }
    
    //create dummy nodes for each created tile
    List tileNodes = new ArrayList( tiles.size() );
    // Every tile rectangle becomes a new node with the tile's exact bounds, so the router treats
    // the covered area as an obstacle.
    Iterator tileit = tiles.iterator();
    while( tileit.hasNext() )
    {
      Rectangle2D r = (Rectangle2D) tileit.next();
      Node tileNode = graph.createNode();
      tileNodes.add( tileNode );
      graph.setSize( tileNode, r.getWidth(), r.getHeight() );
      graph.setLocation( tileNode, r.getX(), r.getY() );
    }
    
    // In the next core layout call only the crossing edges are routed, around their end nodes and
    // the tile nodes.
    if( debug ) D.bug( "long edge graph: N=" + graph.N() + "  E=" + graph.E() );
    //routing of the long edges
    getCoreLayouter().doLayout( graph );
    
    //remove tile nodes
    Iterator tileNodeIt = tileNodes.iterator();
    // Tile nodes are deleted before anything is unhidden, so they never appear in the patch
    // passes.
    while( tileNodeIt.hasNext() )
    {
      graph.removeNode( (Node) tileNodeIt.next() );
    }
    
    
    // Nodes are restored before edges, in reverse of the hiding order, so every returning edge
    // finds both of its end nodes in the graph.
    nodeHider.unhideAll();
    edgeHider.unhideAll();
    
    //remember the original sphere of action
    byte sos = router.getSphereOfAction();
    //save selected objects
    DataProvider selectedEdges = graph.getDataProvider( Layouter.SELECTED_EDGES );
    
    //new sphere of action is: route only edges that do not connect partitions
    router.setSphereOfAction( (byte) 2 );
    // Sphere value 2 is the one whose case in ReducedSphereOfActionStage reads SELECTED_EDGES; the
    // negated connectingEdges map selects exactly the intra-patch edges, so crossing edges keep
    // their routes from the first pass.
    graph.addDataProvider( Layouter.SELECTED_EDGES, DataProviders.createNegatedDataProvider( (DataProvider) connectingEdges ) );
    
    
    // The manager groups nodes by the ints in partitionMap, so ids 0 to partitionCount - 1 match
    // the loop below.
    GraphPartitionManager partitionManager = new GraphPartitionManager( graph, (DataProvider) partitionMap );
    //hide all nodes!
    partitionManager.hideAll();
    
    //dynamic arrays for storing revealed nodes and edges per patch
    NodeList ridNodes = new NodeList();
    // Both lists are reused across patches: unhideRoutedEdges clears and refills them, and
    // hideListed empties them again.
    EdgeList ridEdges = new EdgeList();
    
    //patch by patch processing
    Integer patchId;
    // Each pass shows one patch, routes its inner edges and hides it again before the next patch,
    // so the core layouter only ever sees one patch plus the crossing edges near it.
    for( int i = 0; i < partitionCount; i++ )
    {
      patchId = new Integer( i );
      //unhide targeted partition's nodes
      partitionManager.unhidePartition( patchId );
      //reveal long edges and nodes near the current patch
      unhideRoutedEdges( ridEdges, ridNodes, longEdges, graph );
      
      if( debug ) D.bug( "patch graph " + i + ": N=" + graph.N() + "  E=" + graph.E() );
      // This call routes only the selected intra-patch edges; the unhidden crossing edges and
      // their end nodes act as fixed context.
      getCoreLayouter().doLayout( graph );
      
      //hide current interested edges and nodes
      hideListed( ridEdges, ridNodes, graph );
      
      // Hiding the patch last restores the fully hidden state that the next iteration expects.
      partitionManager.hidePartition( patchId );
    }
    //unhide all patches
    partitionManager.unhideAll();
    
    //restore the original selected edges data provider
    if( selectedEdges != null ) graph.addDataProvider( Layouter.SELECTED_EDGES, selectedEdges );
    else graph.removeDataProvider( Layouter.SELECTED_EDGES );
    // The caller's SELECTED_EDGES provider, or its absence, and the sphere of action are both
    // restored after all patches are done.
    router.setSphereOfAction( sos );
    
    //dispose temp structures.
    graph.disposeEdgeMap( connectingEdges );
    // The three maps were created on this graph in doLayout and are released here.
    graph.disposeNodeMap( tileBorderNodes );
    graph.disposeNodeMap( partitionMap );
  }
  
  /**
   * Descends through nested LayoutStages by way of getCoreLayouter and returns the first
   * OrthogonalEdgeRouter it meets; returns null as soon as a layouter in the chain is not a
   * LayoutStage.
   */
  OrthogonalEdgeRouter findOrthogonalEdgeRouter()
  {
    for( Layouter coreLayouter = getCoreLayouter(); coreLayouter instanceof LayoutStage; )
    {
      if( coreLayouter instanceof OrthogonalEdgeRouter ) return (OrthogonalEdgeRouter) coreLayouter;
      coreLayouter = ( (LayoutStage) coreLayouter ).getCoreLayouter();
    }
    
    return null;
  }
  
  /**
   * Hides all listed edges first and then the listed nodes, leaving both lists empty for the next
   * unhideRoutedEdges call.
   */
  void hideListed( EdgeList listedEdges, NodeList listedNodes, LayoutGraph graph )
  {
    while( !listedEdges.isEmpty() ) graph.hide( listedEdges.popEdge() );
    while( !listedNodes.isEmpty() ) graph.hide( listedNodes.popNode() );
  }
  
  
  /**
   * Clears the given routed edge and node lists and unhides those candidate
   * edges that have a path point inside the padded bounding box of the
   * currently visible graph, together with their hidden end nodes. Hidden end
   * nodes of candidate edges whose bounds intersect that box are unhidden, too.
   * All newly unhidden edges are stored in the first edge list, all newly
   * unhidden nodes in the node list.
   */
  void unhideRoutedEdges( EdgeList routedEdges, NodeList routedNodes, EdgeList candidateEdges, LayoutGraph graph )
  {
    Rectangle2D candidateBox;
    Rectangle2D layout = new Rectangle2D.Double();
    YCursor yc;
    Edge e;
    double margin;
    
    // Clearing first means the lists hold only the elements unhidden by this call, which
    // hideListed then hides again.
    routedEdges.clear();
    routedNodes.clear();
    
    //compute bounding-box of this graph and pad it with margin
    candidateBox = LayoutTool.getBoundingBox( graph, graph.nodes() );
    // The fixed 10-unit pad also catches crossing edges that pass just outside the visible patch;
    // for example, a box at (100,100) of size 50x40 becomes (90,90) of size 70x60.
    margin = 10;
    candidateBox.setFrame( candidateBox.getX() - margin,
                           candidateBox.getY() - margin,
                           candidateBox.getWidth() + ( 2.0 * margin ),
                           candidateBox.getHeight() + ( 2.0 * margin ) );
    
    EdgeCursor ec = candidateEdges.edges();
    while( ec.ok() )
    {
      e = ec.edge();
      // Only the edge's stored path points are tested, not the segments between them.
      yc = graph.getPathList( e ).cursor();
      
      //does any path point lie inside the box?
      while( yc.ok() )
      {
        YPoint p = (YPoint) yc.current();
        // Points outside the box are skipped; the first point inside unhides the edge and its
        // missing end nodes, and break ends the point scan.
        if( !candidateBox.contains( p.x, p.y ) )
        {
          yc.next();
          continue;
        }
        
        //yes: unhide hidden endpoints, add them to the list and unhide the edge
        routedEdges.add( e );
        
        // A node whose getGraph() is null is treated as hidden; checking this stops a node from
        // being unhidden or listed twice.
        if( e.source().getGraph() == null )
        {
          graph.unhide( e.source() );
          routedNodes.add( e.source() );
        }
        if( e.target().getGraph() == null )
        {
          graph.unhide( e.target() );
          routedNodes.add( e.target() );
        }
        graph.unhide( e );
        break;
      }
      
      
      //is a hidden node intersecting this graph's bb?
      NodeLayout lay = graph.getLayout( e.source() );
      layout.setFrame( lay.getX(), lay.getY(), lay.getWidth(), lay.getHeight() );
      // An end node is also shown when its bounds reach into the box, even if no path point does,
      // so the router avoids it; its edge stays hidden in that case.
      if( e.source().getGraph() == null && candidateBox.intersects( layout ) )
      {
        graph.unhide( e.source() );
        routedNodes.add( e.source() );
      }
      
      lay = graph.getLayout( e.target() );
      layout.setFrame( lay.getX(), lay.getY(), lay.getWidth(), lay.getHeight() );
      if( e.target().getGraph() == null && candidateBox.intersects( layout ) )
      {
        graph.unhide( e.target() );
        routedNodes.add( e.target() );
      }
      ec.next();
    }
  }
  
  
  /**
   * Splits a copy of the node array recursively, alternating between x and y order, and returns
   * the number of patch ids written into partitionMap.
   */
  int partitionNodes( LayoutGraph graph, NodeMap partitionMap, int minimumSetSize )
  {
    Node[] nodeArray = graph.getNodeArray();
    Comparator xComparator = new CoordinateComparator( graph, true );
    Comparator yComparator = new CoordinateComparator( graph, false );
    
    return splitPartitions( partitionMap, minimumSetSize, nodeArray, 0, nodeArray.length, xComparator, yComparator, true, 0 );
  }
  
  /**
   * Recursively halves nodeSet[first, end) until a range is smaller than the limit, gives each
   * such range one id starting at myPartitionId, and returns the next free id.
   */
  int splitPartitions(
              NodeMap partitionMap,
              final int minimumSetSize,
              final Node[] nodeSet,
              final int first,
              final int end,
              Comparator xComparator,
              Comparator yComparator,
              boolean sortAlongY,
              int myPartitionId
              )
  {
    // This is one less than the range length; for example, first = 0 and end = 10 give 9.
    final int setSize = end-first-1;
    
    // Leaves assign one id to every node in the range and advance the counter by one, so ids are
    // dense and in recursion order.
    if( setSize < minimumSetSize )
    {
      //create partition
      for( int i = first; i < end; i++ ) partitionMap.setInt( nodeSet[ i ], myPartitionId );
      myPartitionId++;
    }
    else
    {
      // Despite the flag's name, true sorts by x first; the flag is inverted for each child, so
      // cuts alternate between x and y.
      if( sortAlongY )
      {
        Arrays.sort( nodeSet, first, end, xComparator );
      }
      else
      {
        Arrays.sort( nodeSet, first, end, yComparator );
      }
      
      // With setSize = 9 the cut is at first + 4, so [0,4) and [4,10) are recursed on; the second
      // call starts at the id the first one returned.
      int lowerId = splitPartitions( partitionMap, minimumSetSize, nodeSet, first, first + setSize/2, xComparator, yComparator, !sortAlongY, myPartitionId );
      myPartitionId = splitPartitions( partitionMap, minimumSetSize, nodeSet, first + setSize/2, end, xComparator, yComparator, !sortAlongY, lowerId ); //inclusive mid
    }
    
    return myPartitionId;
  }
  
  /**
   * Returns the mean of (width + height) / 2 over all nodes, for example 0.5 * ((30 + 10) + (50 +
   * 30)) / 2 = 30 for nodes of 30x10 and 50x30.
   */
  double averageNodeSize( LayoutGraph graph )
  {
    double averageSize = 0;
    // Returns 0 for an empty graph, which also avoids dividing by zero below.
    if( graph.isEmpty() ) return 0;
    
    for( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() )
    {
      averageSize += graph.getWidth( nc.node() ) + graph.getHeight( nc.node() );
    }
    
    return averageSize /= ( 2.0 * graph.N() );
  }
  
  
  /**
   * Marks the end nodes of crossing edges, then tries tile edge lengths around the average node
   * size and returns the tile set from createTiles for the length that gives the fewest tiles.
   */
  Set computeTiles( LayoutGraph graph, DataProvider tiledNodes )
  {
    double tileDim = averageNodeSize( graph );
    double tileDimLower, tileDimUpper;
    // An index-based boolean map sized to graph.N(); all entries start false.
    NodeMap tileBorderNodes = Maps.createIndexNodeMap( new boolean[ graph.N() ] );
    
    for( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() )
    {
      Edge tmp = ec.edge();
      if( tiledNodes.getInt( tmp.source() ) != tiledNodes.getInt( tmp.target() ) )
      {
        tileBorderNodes.setBool( tmp.source(), true );
        tileBorderNodes.setBool( tmp.target(), true );
      }
    }
    
    //answer default case
    Set tiles = createTiles( graph, tileBorderNodes, tileDim );
    
    if( debug ) D.bug( "tileDim = " + tileDim + "   tileCount = " + tiles.size() );
    
    // Starting at the average size, for example 30, the lengths 15 (halving stops at or below 10)
    // and then 60, 120, 240, 480 and 960 (doubling stops at 1000 or above) are tried.
    double currentMinimumDim = tileDim;
    double minimumTileCount = tiles.size();
    //search for bottom size
    for( tileDimLower = tileDim/2.0; tileDimLower > 10.0; tileDimLower /= 2.0 )
    {
      Set tmpTiles = createTiles( graph, tileBorderNodes, tileDimLower );
      
      if( debug ) D.bug( "tileDim = " + tileDimLower + "   tileCount = " + tmpTiles.size() );
      
      // Strictly fewer tiles are required, so on ties the average size, or the first length tried,
      // is kept.
      if( tmpTiles.size() < minimumTileCount )
      {
        minimumTileCount = tmpTiles.size();
        currentMinimumDim = tileDimLower;
      }
    }
    //search for upper size
    for( tileDimUpper = tileDim*2.0; tileDimUpper < 1000; tileDimUpper *= 2.0 )
    {
      Set tmpTiles = createTiles( graph, tileBorderNodes, tileDimUpper );
      
      if( debug ) D.bug( "tileDim = " + tileDimUpper + "   tileCount = " + tmpTiles.size() );
      
      if( tmpTiles.size() < minimumTileCount )
      {
        minimumTileCount = tmpTiles.size();
        currentMinimumDim = tileDimUpper;
      }
    }
    
    // The tile set is built again for the winning length because the trial sets were not kept.
    return createTiles( graph, tileBorderNodes, currentMinimumDim );
  }
  
  /**
   * Builds obstacle rectangles on a square grid of side tileDim: grid cells under border nodes are
   * collected, non-border nodes are mapped to cells or to their own bounds, and horizontal then
   * vertical neighbours are merged.
   */
  Set createTiles( LayoutGraph graph, DataProvider borderNodes, final double tileDim )
  {
    Set tiles = new HashSet();
    Set borderTiles = new HashSet();
    
    double nodeTileStartX, nodeTileStartY, nodeTileWidth, nodeTileHeight;
    Rectangle2D.Double nodeTile = new Rectangle2D.Double();
    
    //compute all tiles overlapped by one node
    NodeCursor nc = graph.nodes();
    while( nc.ok() )
    {
      Node tmpNode = nc.node();
      // The first pass only looks at nodes marked in borderNodes, meaning the end nodes of
      // crossing edges.
      if( !borderNodes.getBool( tmpNode ) )
      {
        nc.next();
        continue;
      }
      
      //node intersects one or more tiles, mark them!
      nodeTileStartX = graph.getX( tmpNode );
      nodeTileStartY = graph.getY( tmpNode );
      nodeTileWidth = graph.getWidth( tmpNode );
      nodeTileHeight = graph.getHeight( tmpNode );
      
      //int the case of a border node, all intersecting  tiles are marked
      for( double startX = Math.floor( nodeTileStartX/tileDim ) * tileDim;
        startX < nodeTileStartX + nodeTileWidth; startX += tileDim )
      {
        for( double startY = Math.floor( nodeTileStartY/tileDim ) * tileDim;
          startY < nodeTileStartY + nodeTileHeight; startY += tileDim )
        {
          nodeTile.setFrame( startX, startY, tileDim, tileDim );
          // nodeTile is reused for every cell, so getBounds2D stores a separate rectangle in the
          // set.
          if( !borderTiles.contains( nodeTile ) ) borderTiles.add( nodeTile.getBounds2D() );
        }
      }
      nc.next();
    }
    
    //for each unlocked node that intersect a marked tile
    //  then answer this node, otherwise its starttile
    nc = graph.nodes();
    while( nc.ok() )
    {
      Node tmpNode = nc.node();
      // The second pass handles only the nodes that do not touch a crossing edge; these are the
      // nodes hidden in doLayout.
      if( borderNodes.getBool( tmpNode ) )
      {
        nc.next();
        continue;
      }
      
      nodeTileStartX = graph.getX( tmpNode );
      nodeTileStartY = graph.getY( tmpNode );
      nodeTileWidth = graph.getWidth( tmpNode );
      nodeTileHeight = graph.getHeight( tmpNode );
      
      // Cells of the node are added one by one until one of them is a border cell; cells added
      // before that stay in the set.
      double startX, startY;
      tileSearch:
      for( startX = Math.floor( nodeTileStartX/tileDim ) * tileDim;
        startX < nodeTileStartX + nodeTileWidth; startX += tileDim )
      {
        for( startY = Math.floor( nodeTileStartY/tileDim ) * tileDim;
          startY < nodeTileStartY + nodeTileHeight; startY += tileDim )
        {
          nodeTile.setFrame( startX, startY, tileDim, tileDim );
          // Rectangle2D equality compares coordinates and size, so a newly built cell matches the
          // stored border cell at the same grid position.
          if( borderTiles.contains( nodeTile ) )
          {
            // A node that touches a border cell is represented by its exact bounds, so the tile
            // does not cover the grid area occupied by the border nodes.
            nodeTile.setFrame( nodeTileStartX, nodeTileStartY, nodeTileWidth, nodeTileHeight );
            tiles.add( nodeTile.getBounds2D() );
            break tileSearch;
          }
          else if( !tiles.contains( nodeTile ) )
            tiles.add( nodeTile.getBounds2D() );
        }
      }
      nc.next();
    }
    
    //merge rectangular regions
    Rectangle2D.Double[] rectSet = new Rectangle2D.Double[ tiles.size() ];
    // toArray gives a snapshot for sorting while the merge loop edits the set itself.
    rectSet = (Rectangle2D.Double[]) tiles.toArray( rectSet );
    
    //first merge cycle: horizontally adjacent tiles of the same row
    Arrays.sort( rectSet, new Comparator() {
          // Orders by y, then by x, so tiles in the same row are adjacent and sorted left to
          // right.
          public int compare( Object o1, Object o2 )
          {
            double diff;
            Rectangle2D.Double r1 = (Rectangle2D.Double) o1;
            Rectangle2D.Double r2 = (Rectangle2D.Double) o2;
            
            if( ( diff = r1.y - r2.y ) < 0 ) return -1;
            else if( diff > 0 ) return 1;
            else if( ( diff = r1.x - r2.x ) < 0 ) return -1;
            else if( diff > 0 ) return 1;
            else return 0;
          }
        }
          );
    int i;
    // This indexes the first element only when the set holds at least one tile.
    Rectangle2D.Double prev = rectSet.length > 0 ? rectSet[ 0 ] : null;
    for( i = 1; i < rectSet.length; i++ )
    {
      Rectangle2D.Double next = rectSet[ i ];
      
      // Merges when the next rectangle starts exactly where prev ends in x and both share the same
      // top and bottom edges.
      if( prev.getMaxX() == next.getMinX() &&
          prev.getMinY() == next.getMinY() &&
          prev.getMaxY() == next.getMaxY() )
      {
        // prev is removed before setFrame because its hash depends on its bounds; it is re-added
        // after growing, and next is absorbed into it.
        tiles.remove( prev );
        tiles.remove( next );
        
        prev.setFrame( prev.x, prev.y, prev.width + next.width, prev.height );
        tiles.add( prev );
      }
      else prev = next;
    }
    
    //second merge cycle: vertically adjacent regions of equal horizontal extent
    rectSet = new Rectangle2D.Double[ tiles.size() ];
    // The merged rows are snapshotted again, and the new array is sorted by x and then y, so
    // column neighbours become adjacent.
    rectSet = (Rectangle2D.Double[]) tiles.toArray( rectSet );
    
    Arrays.sort( rectSet, new Comparator() {
          public int compare( Object o1, Object o2 )
          {
            double diff;
            Rectangle2D.Double r1 = (Rectangle2D.Double) o1;
            Rectangle2D.Double r2 = (Rectangle2D.Double) o2;
            
            if( ( diff = r1.x - r2.x ) < 0 ) return -1;
            else if( diff > 0 ) return 1;
            else if( ( diff = r1.y - r2.y ) < 0 ) return -1;
            else if( diff > 0 ) return 1;
            else return 0;
          }
        }
          );
    
    // After the merge loop ends, prev has grown into the combined rectangle and can absorb further
    // neighbours of the same run.
    prev = rectSet.length > 0 ? rectSet[ 0 ] : null;
    for( i = 1; i < rectSet.length; i++ )
    {
      Rectangle2D.Double next = rectSet[ i ];
      
      // Only rectangles with identical left and right edges, stacked without a gap, are joined, so
      // the result stays rectangular.
      if( prev.getMaxY() == next.getMinY() &&
          prev.getMinX() == next.getMinX() &&
          prev.getMaxX() == next.getMaxX() )
      {
        tiles.remove( prev );
        tiles.remove( next );
        
        prev.setFrame( prev.x, prev.y, prev.width, prev.height + next.height );
        tiles.add( prev );
      }
      else prev = next;
    }
    
    // The rectangles returned are the merged tiles that doLayout turns into dummy obstacle nodes.
    return tiles;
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
  boolean canUsePatchRouting( LayoutGraph graph, OrthogonalEdgeRouter router )
  {
    //is this stage applicable?
    if( router.getSphereOfAction() != 0 )
    {
      // Only sphere-of-action value 0 passes; any other value sends doLayout straight to the core
      // layouter.
      return false;
    }
    
    //check graph's size
    if( graph.N() + graph.E() < getActivationThreshold() )
    {
      // The sum of nodes and edges is compared; for example, 600 nodes and 500 edges give 1100,
      // which is at least the default 1000, so the stage is active.
      return false;
    }
    return true;
  }
  
  /**
   * Orders nodes by their upper-left x or y, as chosen by horizontal, and uses the other
   * coordinate to break ties; it is used for the alternating cuts in splitPartitions.
   */
  static class CoordinateComparator implements Comparator
  {
    LayoutGraph graph;
    boolean horizontal;
    
    CoordinateComparator( LayoutGraph graph, boolean horizontal )
    {
      this.graph = graph;
      this.horizontal = horizontal;
    }
    
    /**
     * The coordinates are compared by sign rather than cast to int, so fractional differences such
     * as 0.3 still order the nodes.
     */
    public int compare( Object o1, Object o2 )
    {
      final double diff =
          horizontal ? graph.getX( (Node) o1 ) - graph.getX( (Node) o2 ) :
                       graph.getY( (Node) o1 ) - graph.getY( (Node) o2 );

      if( diff > 0 )
      {
        return 1;
      }
      else if( diff < 0 )
      {
        return -1;
      }
      else
      {
        // Nodes tied on the main coordinate are ordered by the other one; only nodes at the same
        // location compare as equal.
        final double diff2 =
            !horizontal ? graph.getX( (Node) o1 ) - graph.getX( (Node) o2 ) :
                          graph.getY( (Node) o1 ) - graph.getY( (Node) o2 );

        if( diff2 > 0 )
        {
          return 1;
        }
        else if( diff2 < 0 )
        {
          return -1;
        }
      }
      return 0;
    }
  }
}
