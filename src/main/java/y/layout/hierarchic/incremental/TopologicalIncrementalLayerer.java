package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.algo.GraphConnectivity;
import y.algo.RankAssignments;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.layout.hierarchic.WeightedLayerer;
import y.util.GraphPartitionManager;

/**
 * Incremental layerer that inserts new nodes into an existing layering.
 * New nodes connected to the already layered component are ranked using the
 * {@link y.algo.RankAssignments#simplex(y.base.Graph, y.base.NodeMap, y.base.EdgeMap, y.base.EdgeMap)
 * simplex rank assignment} algorithm; other connected components are layered
 * separately and merged into the result.
 */
public class TopologicalIncrementalLayerer implements Layerer
{

  /**
   * Layerer instance used to lay out connected components of new nodes.
   */
  private Layerer separateComponentsLayerer = new OldLayererWrapper( new WeightedLayerer() );
  /**
   * Instance that merges the layerings of separate components.
   */
  private LayeredComponentsMerger layeredComponentsMerger = new DefaultLayeredComponentsMerger();

  void setAlgorithmProperties( final Map map )
  {
    Object obj = map.get( "IncrementalLayerer.separateComponentsLayerer" );
    if ( obj instanceof Layerer )
    {
      setSeparateComponentsLayerer( ( Layerer ) obj );
    }
    obj = map.get( "IncrementalLayerer.layeredComponentsMerger" );
    if ( obj instanceof LayeredComponentsMerger )
    {
      setLayeredComponentsMerger( ( LayeredComponentsMerger ) obj );
    }
  }

  public void assignLayers( final LayoutGraph graph, final Layers layers, final LayoutDataProvider ldp )
  {
    final DataProvider incrDP = graph.getDataProvider( HierarchicLayouter.INCREMENTAL_NODES_DPKEY );
    if ( incrDP == null )
    {
      return;
    }

    final java.util.List incrNodes = new ArrayList( 64 );
    for ( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() )
    {
      final Node n = nc.node();
      if ( incrDP.getBool( n ) )
      {
        incrNodes.add( n );
      }
    }

    final Graph ln = new Graph();

    final NodeMap compNM = graph.createNodeMap();
    final int noc = GraphConnectivity.connectedComponents( graph, compNM );
    final int[] newToOldComponentId = new int[noc];
    for ( int i = 0; i < newToOldComponentId.length; i++ )
    {
      newToOldComponentId[i] = i;
    }

    final Node[] inLayered2lg = new Node[graph.N()];

    final EdgeMap weightMap = ln.createEdgeMap();
    final EdgeMap lengthMap = ln.createEdgeMap();
    final NodeMap rankMap = ln.createNodeMap();

    final NodeMap dummyMap = ln.createNodeMap();

    // one node per existing layer, chained by edges
    final Node[] ranks2lg = new Node[layers.size()];

    // this factor will allow crossing-minimal layering at the expense
    // of additional edge-lengths
    final int w2 = layers.size() + incrNodes.size() + 2;

    final int componentId = layers.size() > 0 ? compNM.getInt( layers.getLayer( 0 ).getList().firstNode() ) : -1;

    int highestEdgeWeight = w2;
    for ( int r = 0; r < ranks2lg.length; r++ )
    {
      // create new rank vertex
      final Node rn = ln.createNode();
      ranks2lg[r] = rn;

      // collect edge counts per rank
      int weightSum = 0;
      final NodeList l = layers.getLayer( r ).getList();
      for ( ListCell lc = l.firstCell(); lc != null; lc = lc.succ() )
      {
        final Node n = ( Node ) lc.getInfo();
        weightSum += n.inDegree();
        inLayered2lg[n.index()] = rn;
        // map the component of every already layered node to the main component
        newToOldComponentId[compNM.getInt( n )] = componentId;
      }
      if ( r > 0 )
      {
        final Edge e = ln.createEdge( ranks2lg[r - 1], rn );
        lengthMap.setInt( e, 1 );
        weightMap.setInt( e, weightSum );
        highestEdgeWeight = Math.max( highestEdgeWeight, weightSum );
      }
    }

    // set compo nm values to consistent values for now all nodes that will
    // be newly in the "main" component
    for ( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() )
    {
      final Node n = nc.node();
      if ( newToOldComponentId[compNM.getInt( n )] == componentId )
      {
        compNM.setInt( n, componentId );
      }
    }

    // collect constraints
    final java.util.List incrConstraints = new ArrayList( 32 + incrNodes.size() );
    for ( Iterator it = incrNodes.iterator(); it.hasNext(); )
    {
      final Node n = ( Node ) it.next();
      if ( compNM.getInt( n ) != componentId )
      {
        continue;
      }
      final Node nUC = ln.createNode();
      inLayered2lg[n.index()] = nUC;

      int degreeUndirected = 0;
      Edge e;
      Edge lEdge;
      // handle incoming edges
      for ( e = n.firstInEdge(); e != null; e = e.nextInEdge() )
      {
        if ( e.isSelfLoop() )
        {
          continue;
        }
        degreeUndirected++;
        final Node nL = inLayered2lg[e.source().index()];
        if ( nL != null )
        {
          // there might be an edge already, built from target node
          final Edge lne = nL.getEdgeTo( nUC );
          if ( lne == null )
          {
            lEdge = ln.createEdge( nL, nUC );
            incrConstraints.add( lEdge );
            weightMap.setInt( lEdge, 1 );
          }
          else
          {
            weightMap.setInt( lne, weightMap.getInt( lne ) + 1 );
          }
        }
      }
      // handle outgoing edges
      for ( e = n.firstOutEdge(); e != null; e = e.nextOutEdge() )
      {
        if ( e.isSelfLoop() )
        {
          continue;
        }
        degreeUndirected++;
        final Node nL = inLayered2lg[e.target().index()];
        if ( nL != null )
        {
          // there might be an edge already, built from source node
          final Edge lne = nUC.getEdgeTo( nL );
          if ( lne == null )
          {
            lEdge = ln.createEdge( nUC, nL );
            incrConstraints.add( lEdge );
            weightMap.setInt( lEdge, 1 );
          }
          else
          {
            weightMap.setInt( lne, weightMap.getInt( lne ) + 1 );
          }
        }
      }

    }

    // allocate dummy nodes for ranking
    for ( int i = 0; i < incrConstraints.size(); i++ )
    {
      final Edge coEdge = ( Edge ) incrConstraints.get( i );
      final int oldWeight = weightMap.getInt( coEdge );
      final int newWeight = oldWeight * highestEdgeWeight;

      Node dummy = ln.createNode();
      dummyMap.setBool( dummy, true );
      final Edge dummyCon = ln.createEdge( dummy, coEdge.target() );
      lengthMap.setInt( dummyCon, 1 );
      weightMap.setInt( dummyCon, newWeight );
      // set the weight of coEdge to consider the crossings
      // we want crossing-minimum layer assignments only:
      weightMap.setInt( coEdge, w2 * newWeight );
      // at the expense of increasing path lengths

      ln.changeEdge( coEdge, dummy, coEdge.source() );
    }

    RankAssignments.simplex( ln, rankMap, weightMap, lengthMap );

    int baseRank = Integer.MAX_VALUE;
    for ( final NodeCursor nc = ln.nodes(); nc.ok(); nc.next() )
    {
      if ( !dummyMap.getBool( nc.node() ) )
      {
        baseRank = Math.min( baseRank, rankMap.getInt( nc.node() ) );
      }
    }
    int baseRankNormalized = 0;
    for ( int i = 0; i < ranks2lg.length; i++ )
    {
      final int rs2lg = rankMap.getInt( ranks2lg[i] ) - baseRank;
      while ( rs2lg > baseRankNormalized )
      {
        layers.insert( ( byte ) 0, baseRankNormalized );
        baseRankNormalized++;
      }
      baseRankNormalized++;
    }

    for ( Iterator it = incrNodes.iterator(); it.hasNext(); )
    {
      final Node n = ( Node ) it.next();
      if ( compNM.getInt( n ) != componentId )
      {
        continue;
      }
      final Node nNC = inLayered2lg[n.index()];
      if ( nNC != null )
      {
        int r = rankMap.getInt( nNC ) - baseRank;
        while ( r >= layers.size() )
        {
          layers.insert( ( byte ) 0, layers.size() );
        }
        layers.getLayer( r ).add( n );
      }
      else
      {
        if ( layers.size() == 0 )
        {
          layers.insert( ( byte ) 0, 0 );
        }
        layers.getLayer( 0 ).add( n );
      }
    }

    // layer separate components:
    final GraphPartitionManager gpm = new GraphPartitionManager( graph, compNM );
    for ( int i = 0; i < newToOldComponentId.length; i++ )
    {
      int cId = newToOldComponentId[i];
      if ( cId == componentId )
      {
        // handled above
        continue;
      }
      gpm.displayPartition( new Integer( cId ) );
      final Layers gLayers = layers.createInstance();

      separateComponentsLayerer.assignLayers( graph, gLayers, ldp );

      layeredComponentsMerger.merge( graph, ldp, gLayers, layers );
    }

    // make all nodes visible again
    gpm.unhideAll();
    graph.disposeNodeMap( compNM );
  }

  /**
   * Gets the layerer instance that is used to lay out connected components of
   * new nodes.
   */
  public Layerer getSeparateComponentsLayerer()
  {
    return separateComponentsLayerer;
  }

  /**
   * Sets the layerer instance that will be used to lay out connected components of
   * new nodes.
   */
  public void setSeparateComponentsLayerer( final Layerer layerer )
  {
    if ( layerer == null )
    {
      throw new NullPointerException(  );
    }
    separateComponentsLayerer = layerer;
  }

  /**
   * Gets the layered components merger instance that is used to combine layerings of
   * separate components.
   */
  public LayeredComponentsMerger getLayeredComponentsMerger()
  {
    return layeredComponentsMerger;
  }

  /**
   * Sets the layered components merger instance that is used to combine layerings of
   * separate components.
   */
  public void setLayeredComponentsMerger( final LayeredComponentsMerger merger )
  {
    if ( merger == null )
    {
      throw new NullPointerException(  );
    }
    layeredComponentsMerger = merger;
  }

}
