package y.layout.hierarchic.incremental;

import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.NodeLayout;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.util.DataProviderAdapter;
import y.util.GraphHider;

/**
 * Arranges top level group nodes and their descendants into non-overlapping 
 * swimlane substructures.
 * <p>
 * This stage requires three data providers typically already present in graphs with group nodes:
 * <ul>
 * <li>{@link GroupingKeys#GROUP_DPKEY}: A boolean per node data provider indicating
 * whether a node is a group node.
 * <li>{@link GroupingKeys#NODE_ID_DPKEY}: A per node data provider returning 
 * identifier objects of type {@link Object} that uniquely identify a node
 * within a graph.
 * <li>{@link GroupingKeys#PARENT_NODE_ID_DPKEY}: A per node data provider returning
 * the identifier of the parent group node.
 * </ul>
 * If one of them is missing, the core layouter is simply invoked.
 * Additionally, if this stage encounters a {@link GroupingKeys#GROUP_NODE_INSETS_DPKEY} it will use its value
 * to provide left and right swimlane insets for the corresponding top level group node.
 * </p>
 * Besides these built-in layout data providers, it creates a per-node data provider 
 * {@link IncrementalHierarchicLayouter#SWIMLANE_DESCRIPTOR_DPKEY} holding a {@link SwimLaneDescriptor}
 * for every node of the given layout graph and associates it with the registered core stage instance.
 * This data provider can be used to configure the incremental hierarchic layouter.
 */
public class TopLevelGroupToSwimlaneStage extends AbstractLayoutStage
{

  /**
   * Whether to use the bary centers of the top level group nodes in the given layout graph to
   * order the swimlanes structures, or to respect their relative ordering in the 
   * input graph.
   */
  private boolean fromSketchSwimlaneOrderingEnabled;
  private double spacing;


  public boolean isFromSketchSwimlaneOrderingEnabled()
  {
    return fromSketchSwimlaneOrderingEnabled;
  }

  public double getSpacing()
  {
    return spacing;
  }

  public void setSpacing( final double spacing )
  {
    this.spacing = spacing;
  }

  public void setFromSketchSwimlaneOrderingEnabled( final boolean fromSketchSwimlaneOrderingEnabled )
  {
    this.fromSketchSwimlaneOrderingEnabled = fromSketchSwimlaneOrderingEnabled;
  }

  public boolean canLayout( final LayoutGraph graph )
  {
    return getCoreLayouter() != null && getCoreLayouter().canLayout( graph );
  }

  public void doLayout( final LayoutGraph graph )
  {
    if ( graph.isEmpty() )
    {//nothing to do
      return;
    }
    /**
     * Query the descriptors for the top level nodes.
     * find the top level nodes,
     * find all things that belong to them and put it on swim lane per top level node.
     */
    final DataProvider dataProvider = graph.getDataProvider( GroupingKeys.GROUP_DPKEY );
    final DataProvider dataProviderId = graph.getDataProvider( GroupingKeys.NODE_ID_DPKEY );
    final DataProvider parentIdKey = graph.getDataProvider( GroupingKeys.PARENT_NODE_ID_DPKEY );
    if ( dataProvider == null || dataProviderId == null || parentIdKey == null )
    {//nothing to do without grouping datas
      getCoreLayouter().doLayout( graph );
      return;
    }

    final Set existingGroupIds = new HashSet();
    {
      final NodeCursor nodes = graph.nodes();
      for ( ; nodes.ok(); nodes.next() )
      {
        final Node node = nodes.node();
        existingGroupIds.add( dataProviderId.get( node ) );
      }
    }

    final NodeList roots = new NodeList();
    final Map descriptorMap = new HashMap();
    final Map id2Node = new HashMap();
    int index = 0;
    final DataProvider groupInsets = graph.getDataProvider( GroupingKeys.GROUP_NODE_INSETS_DPKEY );
    {
      final NodeCursor nodes = graph.nodes();
      for ( ; nodes.ok(); nodes.next() )
      {
        final Node node = nodes.node();
        id2Node.put( dataProviderId.get( node ), node );
        if ( dataProvider.getBool( node ) && !existingGroupIds.contains( parentIdKey.get( node ) ) && !roots.contains( node ) )
        {
          roots.add( node );
          final NodeSortKey nodeSortKey = new NodeSortKey( graph, node, index++ );
          final InsetSwimLaneDescriptor descriptor = new InsetSwimLaneDescriptor( nodeSortKey );
          descriptor.setRightLaneInset( 0 );
          descriptor.setLeftLaneInset( 0 );

          if(groupInsets!=null){
            final Object insets = groupInsets.get( node );
            if(insets instanceof Insets){
              final Insets i = ( Insets ) insets;
              descriptor.setLeftLaneInset( i.left );
              descriptor.setRightLaneInset( i.right );
            }
          }
          descriptor.originalLeftInset = descriptor.getLeftLaneInset();
          descriptor.originalRightInset = descriptor.getRightLaneInset();
          descriptor.setRightLaneInset( descriptor.getRightLaneInset() + spacing );
          descriptor.setIndexFixed( fromSketchSwimlaneOrderingEnabled );
          descriptorMap.put( node, descriptor );
        }
      }
    }

    // hide top level group nodes for ordering and force sketch based ordering of
    // their positions.
    final GraphHider hider = new GraphHider( graph );

    final Comparator swimlaneComparator = new Comparator()
    {
      public int compare( final Object o1, final Object o2 )
      {
        return ( ( Comparable ) descriptorMap.get( o1 ) ).compareTo( descriptorMap.get( o2 ) );
      }
    };
    hider.hide( roots );
    { // reset all hidden edges
      final EdgeCursor ec = hider.hiddenEdges();

      for ( ; ec.ok(); ec.next() )
      {
        LayoutTool.resetPath( graph, ec.edge() );
      }
    }

    if ( !graph.isEmpty() )
    { // hide nodes to separate (sketch-ordered) groups, to order them out of the groups ...

      final SwimLaneDescriptor defaultDescriptor = new SwimLaneDescriptor( new NodeSortKey( graph, null, ++index ) );
      defaultDescriptor.setIndexFixed( false );
      defaultDescriptor.setLeftLaneInset( 0 );
      defaultDescriptor.setRightLaneInset( spacing );


      final DataProviderAdapter adapter = new DataProviderAdapter()
      {
        public Object get( final Object dataHolder )
        {
          final Object id = parentIdKey.get( dataHolder );
          final Object node = id2Node.get( id );
          if ( roots.contains( node ) )
          {
            return parentIdKey.get( node );
          }
          return id;
        }

      };
      graph.removeDataProvider( GroupingKeys.PARENT_NODE_ID_DPKEY );
      graph.addDataProvider( GroupingKeys.PARENT_NODE_ID_DPKEY, adapter );

      final NodeMap swimlaneDescriptorMap = graph.createNodeMap();
      final Set rootsInDirectHierarchy = new HashSet();
      { // for each node in the graph element and their parents to figure out which swim lane it belongs to.
        final NodeCursor nc = graph.nodes();
        for ( ; nc.ok(); nc.next() )
        {
          final Node node = nc.node();
          Object parentId = parentIdKey.get( node );
          while ( true ){
            if ( !existingGroupIds.contains( parentId ) )
            {// not in a swim lane, append to default
              swimlaneDescriptorMap.set( node, defaultDescriptor );
              break;
            }
            else
            {
              final Node parent = ( Node ) id2Node.get( parentId );
              if ( roots.contains( parent ) )
              {//means it is a root node that could have its own position, stop and find root node's position
                swimlaneDescriptorMap.set( node, ( SwimLaneDescriptor ) descriptorMap.get( parent ) );
                rootsInDirectHierarchy.add( parent );
                break;
              }else
              {//continue to look for parents
                parentId = parentIdKey.get( parent );
              }
            }
          }
        }
      }

      if(rootsInDirectHierarchy.size() != roots.size() && fromSketchSwimlaneOrderingEnabled)
      { // append all swim lanes that have no nodes to other swim lanes to fill in the space.

        roots.sort( swimlaneComparator );
        SwimLaneDescriptor previous = null;
        double prependWidth = 0.0D;
        for ( final NodeCursor end = roots.nodes(); end.ok(); end.next() )
        {
          final Node swimLaneNode = end.node();
          final SwimLaneDescriptor swimLaneDescriptor = ( SwimLaneDescriptor ) descriptorMap.get( swimLaneNode );
          if(!rootsInDirectHierarchy.contains( swimLaneNode )){
            final NodeLayout nodeLayout = graph.getLayout( swimLaneNode );
            final double nodeWidth = nodeLayout.getWidth();
            if(previous==null){
              prependWidth += nodeWidth+spacing;
            }else{
              previous.setRightLaneInset( previous.getRightLaneInset() + nodeWidth+spacing );
            }
          }else
          {
            swimLaneDescriptor.setLeftLaneInset( swimLaneDescriptor.getLeftLaneInset() + prependWidth );
            prependWidth = 0.0D;
            previous = swimLaneDescriptor;
          }
        }
      }
      DataProvider existingDescriptorsDp = graph.getDataProvider( IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY );
      if ( existingDescriptorsDp != null )
      {
        graph.removeDataProvider( existingDescriptorsDp );
      }

      graph.addDataProvider( IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY, swimlaneDescriptorMap );
      getCoreLayouter().doLayout( graph );
      // restore parent ids
      graph.removeDataProvider( GroupingKeys.PARENT_NODE_ID_DPKEY );
      graph.addDataProvider( GroupingKeys.PARENT_NODE_ID_DPKEY, parentIdKey );
      graph.removeDataProvider( IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY );
      if ( existingDescriptorsDp != null )
      {
        graph.addDataProvider( IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY, existingDescriptorsDp );
      }
      graph.disposeNodeMap( swimlaneDescriptorMap );

      final Rectangle bounds = graph.getBoundingBox();
      hider.unhideAll();

      // determine max vertical bounds of top_level components. as inset feed those to all vertical sizes.
      double top = bounds.y;
      double bottom = bounds.y + bounds.height;
      if ( groupInsets == null )
      {
        top -= 10;
        bottom += 10;
      }else
      {
        final NodeCursor nc = roots.nodes();
        for ( ; nc.ok(); nc.next() )
        {
          final Object insets = groupInsets.get( nc.node() );
          if(insets instanceof Insets){
            final Insets insetsValue = ( Insets ) insets;
            top = Math.min( bounds.y-insetsValue.top, top );
            bottom = Math.max( bounds.y+bounds.height+insetsValue.bottom, bottom );
          }
        }
      }

      {//bottom and bounds
        boolean seenLeft = false;
        double swimLaneDespairY = Double.NaN;
        double maxX = -Double.MAX_VALUE;
        if ( rootsInDirectHierarchy.isEmpty() )
        {
          // they were all part of the default swimlane (the appended ones)
          seenLeft = true;
          swimLaneDespairY = defaultDescriptor.getComputedLanePosition() + defaultDescriptor.getComputedLaneWidth();
          maxX = swimLaneDespairY;
        }

        for ( final NodeCursor nc = roots.nodes(); nc.ok(); nc.next() )
        {
          final Node swimLane = nc.node();
          final SwimLaneDescriptor descriptor = ( SwimLaneDescriptor ) descriptorMap.get( swimLane );
          final NodeLayout targetLayout = graph.getNodeLayout( swimLane );
          if ( descriptor.getComputedLaneIndex() >= 0 )
          {
            double bonusLeftInset = 0.0D;
            double bonusRightInset = 0.0D;
            if(descriptor instanceof InsetSwimLaneDescriptor){
              final InsetSwimLaneDescriptor iDescriptor = ( InsetSwimLaneDescriptor ) descriptor;
              bonusLeftInset = descriptor.getLeftLaneInset() - iDescriptor.originalLeftInset;
              bonusRightInset = descriptor.getRightLaneInset() - iDescriptor.originalRightInset;
            }
            targetLayout.setSize( descriptor.getComputedLaneWidth()-(bonusLeftInset+bonusRightInset), bottom - top );
            targetLayout.setLocation( descriptor.getComputedLanePosition()+bonusLeftInset, top );
            swimLaneDespairY = targetLayout.getX() + targetLayout.getWidth();
            maxX = Math.max( swimLaneDespairY, maxX );
            if(!seenLeft && fromSketchSwimlaneOrderingEnabled)
            {
              //cumulate position towards negative
              final NodeCursor pc = roots.nodes();
              for(; pc.ok() && pc.current()!=swimLane; pc.next())
              {
                //search the swim-lane pos
              }
              pc.prev(); // step back to the root preceding this swimlane
              double nextX = targetLayout.getX();
              for(; pc.ok(); pc.prev())
              {
                final NodeLayout pl = graph.getLayout( pc.node() );
                pl.setSize( pl.getWidth(), bottom - top );
                pl.setLocation( nextX-pl.getWidth()-spacing, top );
                nextX -= pl.getWidth()+spacing;
              }
            }
            seenLeft = true;
          }else if(seenLeft&& fromSketchSwimlaneOrderingEnabled)
          {
            targetLayout.setSize( targetLayout.getWidth(), bottom-top );
            targetLayout.setLocation( swimLaneDespairY + spacing, top );
            swimLaneDespairY = targetLayout.getX() + targetLayout.getWidth();
          }
        }
        if(!fromSketchSwimlaneOrderingEnabled)
        { // append the default group to the layout
          for ( final NodeCursor nc = roots.nodes(); nc.ok(); nc.next() )
          {
            final Node swimLane = nc.node();
            final SwimLaneDescriptor descriptor = ( SwimLaneDescriptor ) descriptorMap.get( swimLane );
            if(descriptor.getComputedLaneIndex()<0)
            {
              final NodeLayout targetLayout = graph.getNodeLayout( swimLane );
              targetLayout.setSize( targetLayout.getWidth(), bottom-top );
              targetLayout.setLocation( maxX + spacing, top );
              maxX = targetLayout.getX() + targetLayout.getWidth();
            }
          }
        }
      }
    }
    else
    {
      hider.unhideAll();
      if ( fromSketchSwimlaneOrderingEnabled )
      {
        roots.sort( swimlaneComparator );
      }

      // need to do all of the layout ...  everything is hidden
      double maxHeight = 0.0D;

      for ( final NodeCursor nc = roots.nodes(); nc.ok(); nc.next() )
      {
        final Node s = nc.node();
        final NodeLayout l = graph.getLayout( s );
        maxHeight = Math.max( maxHeight, l.getHeight() );
      }

      double currentStartX = 0;
      for ( final NodeCursor nc = roots.nodes(); nc.ok(); nc.next() )
      {
        final Node s = nc.node();
        final NodeLayout l = graph.getLayout( s );
        l.setSize( l.getWidth(), maxHeight );
        l.setLocation( currentStartX, 0 );
        currentStartX += l.getWidth() + spacing;
      }
    }
  }

  private static class InsetSwimLaneDescriptor extends SwimLaneDescriptor
  {
    double originalLeftInset;
    double originalRightInset;

    private InsetSwimLaneDescriptor( final Comparable member )
    {
      super( member );
    }
  }

  private static class NodeSortKey implements Comparable
  {
    private final LayoutGraph graph;
    private final Node node;
    private int index;

    public NodeSortKey( final LayoutGraph graph, final Node node, final int index )
    {
      this.graph = graph;
      this.node = node;
      this.index = index;
    }

    public int compareTo( final Object o )
    {
      final NodeSortKey that = ( NodeSortKey ) o;
      if ( node == null )
      {
        return o == this ? 0 : -1;
      }
      else if ( that.node == null )
      {
        return 1;
      }
      else
      {
        final NodeLayout l1 = graph.getLayout( node );
        final NodeLayout l2 = graph.getLayout( that.node );
        final double centerPos = l1.getX() + l1.getWidth() * 0.5 - ( l2.getX() + l2.getWidth() * 0.5 );
        return centerPos < 0 ? -1 : ( centerPos > 0 ? 1 : ( index - that.index ) );
      }
    }
  }
}
