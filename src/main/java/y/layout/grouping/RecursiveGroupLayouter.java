package y.layout.grouping;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.util.GraphPartitionManager;

/**
 * This layouter layouts nested groups by traversing the grouping hierarchy
 * from the innermost groups outwards. Each group's contents are laid out by
 * the core layouter on their own, so that the core layouter can work without
 * changes or modifications. {@link Grouping} is used to do the bookkeeping
 * of the hierarchy. By default, a {@link MinimumSizeGroupBoundsCalculator}
 * is used to set the bounds of group nodes.
 */
public class RecursiveGroupLayouter extends AbstractLayoutStage
{
  private NodeMap originalNodePositions;
  private EdgeMap translatedEdges;
  private GroupBoundsCalculator groupBoundsCalculator;

  private DataProvider nodeIdProvider;
  private DataProvider parentNodeIdProvider;
  private DataProvider groupProvider;

  /*
   * Since we reattach edges to temporary targets we have to store the original
   * sources and targets of all edges.
   */
  private Map originalSourceNodes;
  private Map originalTargetNodes;

  /*
   * Strongly constrained edge points of all edges are recorded, since
   * the layout run might modify them.
   */
  private Map sourcePointRels;
  private Map targetPointRels;
  
  private DataProvider sourcePortConstraintProvider;
  private DataProvider targetPortConstraintProvider;


  /**
   * Creates a new RecursiveGroupLayouter without a core layouter and with the
   * MinimumSizeGroupBoundsCalculator as the default group bounds calculator. 
   * 
   * To set a core layouter to layout the graph, use the 
   * 
   * {@link AbstractLayoutStage#setCoreLayouter(y.layout.Layouter)} method.
   */
  public RecursiveGroupLayouter()
  {
    this(null, new MinimumSizeGroupBoundsCalculator());
  }
  

  /**
   * Creates a new RecursiveGroupLayouter with the given core layouter
   * and the MinimumSizeGroupBoundsCalculator as the default 
   * group bounds calculator.
   *
   * @param coreLayouter The core layouter used to layout the contents of each group.
   */
  public RecursiveGroupLayouter(final Layouter coreLayouter)
  {
    this(coreLayouter, new MinimumSizeGroupBoundsCalculator());
  }


  /**
   * Creates a new RecursiveGroupLayouter with the given core layouter
   * and a specific group bounds calculator.
   *
   * @param coreLayouter The core layouter used to layout the contents of each group.
   * @param groupBoundsCalculator The strategy to be used for calculating the
   * bounds of group nodes.
   */
  public RecursiveGroupLayouter(final Layouter coreLayouter, final GroupBoundsCalculator groupBoundsCalculator)
  {
    setCoreLayouter(coreLayouter);
    this.groupBoundsCalculator = groupBoundsCalculator;
  }


  /**
   * Indicates whether or not the given graph can be layouted.
   * A RecursiveGroupLayouter instance can layout any non-null graph.
   */
  public boolean canLayout(LayoutGraph graph)
  {
    return graph != null; 
  }


  /**
   * Perform the layout by recursively laying out all groups and
   * contiguous nodes and edges.
   *
   * @param graph the graph to be layouted
   */
  public void doLayout( final LayoutGraph graph )
  {
    final Layouter coreLayouter = getCoreLayouter();
    if (y.layout.grouping.Grouping.isGrouped(graph))
    {
      y.layout.grouping.Grouping grouping = new y.layout.grouping.Grouping(graph);
      initializeState(graph);
  
      final DataProvider parentIdDp = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      final GraphPartitionManager gsh = new GraphPartitionManager(graph, parentIdDp);
      final DataProvider nodeIdDp = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);

      if (coreLayouter != null)
      {
        originalNodePositions = graph.createNodeMap();
      }

      /*
       * Temporarily remove the grouping data providers; they are restored
       * after the layout.
       */
      detachGroupProviders(graph);

      /*
       * Record the edge points of all edges with strong port constraints.
       */
      recordEdgePoints(graph);


      /*
       * Visit the descendants in reverse order, so that inner groups are
       * laid out before their parents.
       */
      for (ListCell cell = grouping.getDescendants(grouping.getRoot()).lastCell(); cell != null; cell = cell.pred())
      {
        final Node groupNode = (Node) cell.getInfo();
        if(!grouping.isGroupNode(groupNode))
        {
          continue;
        }

        // Hide all current nodes and edges except those processed at the current layouting step.
        gsh.displayPartition(nodeIdDp.get(groupNode));

        if (coreLayouter != null)
        {
          // parent nodes might have contracted edges, while in fact edges should go to their groups
          reattachEdgesToGroups(graph, grouping);
          coreLayouter.doLayout(graph);
        }

        final Rectangle2D bounds = groupBoundsCalculator.calculateBounds(graph, groupNode, grouping.getChildren(groupNode));
        graph.unhide(groupNode);
        graph.setSize(groupNode, bounds.getWidth(), bounds.getHeight());
        graph.setLocation(groupNode, bounds.getX(), bounds.getY());

        if (coreLayouter != null)
        {
          final NodeLayout groupLayout = graph.getNodeLayout(groupNode);
          originalNodePositions.set(groupNode, new Point2D.Double(groupLayout.getX(), groupLayout.getY()));

          // parent nodes might have contracted edges
          restoreEdgeEndpoints(graph, grouping);
        }
      }

      final NodeList children = grouping.getChildren(grouping.getRoot());
      gsh.displayPartition((children!= null) && (children.size() > 0) ? parentIdDp.get(children.firstNode()) : null);

      if (coreLayouter != null)
      {
        // parent nodes might have contracted edges
        reattachEdgesToGroups(graph, grouping);
        coreLayouter.doLayout(graph);

        // parent nodes might have contracted edges
        restoreEdgeEndpoints(graph, grouping);
      }

      // Re-establish all previously hidden nodes.
      gsh.unhideAll();

      if (coreLayouter != null)
      {
        translatedEdges = graph.createEdgeMap();
        translateGroupContents(graph, grouping, grouping.getRoot(), 0, 0);
        graph.disposeEdgeMap(translatedEdges);
        translatedEdges = null;
      }

      restoreEdgePoints(graph);

      restoreGroupProviders(graph);

      graph.disposeNodeMap(originalNodePositions);
      originalNodePositions = null;
      grouping.dispose();
    } else if (coreLayouter != null)
    {
      // no grouping, invoke core layout only
      coreLayouter.doLayout(graph);
    }
  }


  /**
   * translate all nodes inside the group and edges inside and between
   * descendant nodes.
   */
  private void translateGroupContents(final LayoutGraph graph, final y.layout.grouping.Grouping grouping, final Node group, final double dx, final double dy)
  {
    for (ListCell cell = grouping.getChildren(group).firstCell(); cell != null; cell = cell.succ())
    {
      final Node child = (Node) cell.getInfo();
      final NodeLayout layout = graph.getNodeLayout(child);
      layout.setLocation(layout.getX() + dx, layout.getY() + dy);

      for (EdgeCursor ec = child.edges(); ec.ok(); ec.next())
      {
        final Edge edge = ec.edge();
        if (!translatedEdges.getBool(edge))
        {
          final Node opposite = edge.opposite(child);
          if (grouping.getParent(opposite) == group || grouping.getRepresentative(opposite, grouping.getParent(child)) != null)
          {
            translateEdge(graph, edge, dx, dy);
            translatedEdges.setBool(edge, true);
          }
        }
      }

      if (grouping.isGroupNode(child))
      {
        // Translate edges attached to the group node
        for (EdgeCursor ec = grouping.getEdgesGoingIn(child).edges(); ec.ok(); ec.next())
        {
          final Edge edge = ec.edge();
          if (!translatedEdges.getBool(edge))
          {
            final Node source = edge.source();
            final Node target = edge.target();
            if (grouping.getRepresentative(source, grouping.getParent(target)) == null
                && grouping.getRepresentative(target, grouping.getParent(source)) == null)
            {
              translateEdge(graph, edge, dx, dy);
              translatedEdges.setBool(edge, true);
            }
          }
        }

        for (EdgeCursor ec = grouping.getEdgesGoingOut(child).edges(); ec.ok(); ec.next())
        {
          final Edge edge = ec.edge();
          if (!translatedEdges.getBool(edge))
          {
            final Node source = edge.source();
            final Node target = edge.target();
            if (grouping.getRepresentative(source, grouping.getParent(target)) == null
                && grouping.getRepresentative(target, grouping.getParent(source)) == null)
            {
              translateEdge(graph, edge, dx, dy);
              translatedEdges.setBool(edge, true);
            }
          }
        }

        // translate the group contents in absolute coordinates of the child's
        // relative position to the original position of the child.
        final Point2D.Double orig = (Point2D.Double) originalNodePositions.get(child);
        translateGroupContents(graph, grouping, child, layout.getX() - orig.x, layout.getY() - orig.y);
      }
    }
  }


  private void translateEdge(final LayoutGraph graph, final Edge edge, final double dx, final double dy)
  {
    final EdgeLayout layout = graph.getEdgeLayout(edge);
    for (int i = 0; i < layout.pointCount(); ++i)
    {
      final YPoint p = layout.getPoint(i);
      layout.setPoint(i, p.x + dx, p.y + dy);
    }
  }


  /**
   * Returns the strategy to be used for calculating the
   * initial bounds for group nodes.
   * @return the strategy to be used for calculating the
   * initial bounds for group nodes.
   */
  public GroupBoundsCalculator getGroupBoundsCalculator()
  {
    return groupBoundsCalculator;
  }


  /**
   * Sets the strategy to be used for calculating the
   * initial bounds for group nodes.
   * @param groupBoundsCalculator the strategy to be used for calculating the
   * initial bounds for group nodes.
   */
  public void setGroupBoundsCalculator(final GroupBoundsCalculator groupBoundsCalculator)
  {
    this.groupBoundsCalculator = groupBoundsCalculator;
  }


  private void detachGroupProviders(LayoutGraph graph)
  {
    // Detach the data providers
    groupProvider = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    nodeIdProvider = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    parentNodeIdProvider = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
    graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
    graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
  }


  private void restoreGroupProviders(LayoutGraph graph)
  {
    // Restore the data providers
    graph.addDataProvider(GroupingKeys.GROUP_DPKEY, groupProvider);
    graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, nodeIdProvider);
    graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentNodeIdProvider);
  }


  /*
   * Store the edge points for each edge with a strong port constraint.
   */
  private void recordEdgePoints(final LayoutGraph graph)
  {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      final Edge edge = ec.edge();
      if ((sourcePortConstraintProvider!=null) && hasStrongPortConstraint(edge, sourcePortConstraintProvider))
      {
        sourcePointRels.put(edge, graph.getSourcePointRel(edge));
      }
      if ((targetPortConstraintProvider!=null) && hasStrongPortConstraint(edge, targetPortConstraintProvider))
      {
        targetPointRels.put(edge, graph.getTargetPointRel(edge));
      }
    }
  }


  /*
   * Restore the edge points for each edge with a strong port constraint.
   */
  private void restoreEdgePoints(final LayoutGraph graph)
  {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      final Edge edge = ec.edge();
      YPoint point = (YPoint) sourcePointRels.get(edge);
      if ((point!=null) && (graph.getSourcePointRel(edge).compareTo(point) != 0))
      {
        graph.setSourcePointRel(edge, point);
      }
      point = (YPoint) targetPointRels.get(edge);
      if ((point!=null) && (graph.getTargetPointRel(edge).compareTo(point) != 0))
      {
        graph.setTargetPointRel(edge, point);
      }
    }
  }


  private void initializeState(final LayoutGraph graph)
  {
    originalSourceNodes = new HashMap();
    originalTargetNodes = new HashMap();
    sourcePointRels = new HashMap();
    targetPointRels = new HashMap();

    sourcePortConstraintProvider = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    targetPortConstraintProvider = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
  }


  private void reattachEdgesToGroups(final LayoutGraph graph, final y.layout.grouping.Grouping grouping)
  {
    Node groupNode;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      groupNode = nc.node();
      if(grouping.isGroupNode(groupNode))
      {
        for (EdgeCursor ec = grouping.getEdgesGoingIn(groupNode).edges(); ec.ok(); ec.next())
        {
          final Edge inEdge = ec.edge();
          // Edges already ending at the group node are left as they are.
          if (inEdge.target() == groupNode)
          {
            continue;
          }

          /*
           * Depending on whether or not the source node is currently visible,
           * the edge is attached to the group node directly or via the
           * representative of its source.
           */
          if (inEdge.source().getGraph() != null)
          {
            originalTargetNodes.put(inEdge, inEdge.target());
            final YPoint originalPoint = graph.getTargetPointAbs(inEdge);
            final YPoint offset = getAccumulatedOffset(graph, grouping, inEdge.target(), groupNode);
            graph.changeEdge(inEdge, inEdge.source(), groupNode);
            graph.setTargetPointAbs(inEdge, new YPoint(originalPoint.x + offset.x, originalPoint.y + offset.y));
            /*
             * we have to make the edge visible to make its geometry visible to
             * the layouter.
             */
            if (inEdge.getGraph() == null)
            {
              graph.unhide(inEdge);
            }
          }
          else
          {
            /*
             * Only reattach if the representative of the source node
             * is currently visible.
             */
            final Node rep = grouping.getRepresentative(inEdge.source(), grouping.getParent(groupNode));
            if (rep != null && rep.getGraph() != null)
            {
              originalTargetNodes.put(inEdge, inEdge.target());
              final YPoint originalPoint = graph.getTargetPointAbs(inEdge);
              final YPoint offset = getAccumulatedOffset(graph, grouping, inEdge.target(), groupNode);
              graph.changeEdge(inEdge, inEdge.source(), groupNode);
              graph.setTargetPointAbs(inEdge, new YPoint(originalPoint.x + offset.x, originalPoint.y + offset.y));
            }
          }
        }

        for (EdgeCursor ec = grouping.getEdgesGoingOut(groupNode).edges(); ec.ok(); ec.next())
        {
          final Edge outEdge = ec.edge();
          // Edges already starting at the group node are left as they are.
          if (outEdge.source() == groupNode)
          {
            continue;
          }

          /*
           * Depending on whether or not the target node is currently visible,
           * the edge is attached to the group node directly or via the
           * representative of its target.
           */
          if (outEdge.target().getGraph() != null)
          {
            originalSourceNodes.put(outEdge, outEdge.source());
            final YPoint originalPoint = graph.getSourcePointAbs(outEdge);
            final YPoint offset = getAccumulatedOffset(graph, grouping, outEdge.source(), groupNode);
            graph.changeEdge(outEdge, groupNode, outEdge.target());
            graph.setSourcePointAbs(outEdge, new YPoint(originalPoint.x + offset.x, originalPoint.y + offset.y));
            /*
             * We have to make the edge visible to make its geometry visible to
             * the layouter.
             */
            if (outEdge.getGraph() == null)
            {
              graph.unhide(outEdge);
            }
          }
          else
          {
            /*
             * Only reattach if the representative of the target node
             * is currently visible.
             */
            final Node rep = grouping.getRepresentative(outEdge.target(), grouping.getParent(groupNode));
            if (rep != null && rep.getGraph() != null)
            {
              originalSourceNodes.put(outEdge, outEdge.source());
              final YPoint originalPoint = graph.getSourcePointAbs(outEdge);
              final YPoint offset = getAccumulatedOffset(graph, grouping, outEdge.source(), groupNode);
              graph.changeEdge(outEdge, groupNode, outEdge.target());
              graph.setSourcePointAbs(outEdge, new YPoint(originalPoint.x + offset.x, originalPoint.y + offset.y));
            }
          }
        }
      }
    }
  }


  /*
   * Restore all original source nodes and target nodes
   */
  private void restoreEdgeEndpoints(final LayoutGraph graph, y.layout.grouping.Grouping grouping)
  {
    // Need a copy, since changing edges will invalidate the graph's edge cursors.
    final EdgeList originalEdges = new EdgeList(graph.edges());
    Node endNode;
    for (EdgeCursor ec = originalEdges.edges(); ec.ok(); ec.next())
    {
      Edge edge = ec.edge();
      if (null != (endNode = (Node)originalSourceNodes.get(edge)))
      {
        YPoint point = graph.getSourcePointAbs(edge);
        YPoint vec = getAccumulatedOffset(graph, grouping, endNode, grouping.getParent(edge.source()));
        graph.changeEdge(edge, endNode, edge.target());
        graph.setSourcePointAbs(edge, new YPoint(point.x - vec.x, point.y - vec.y));
        // Hide it again, if it was hidden before.
        if (edge.getGraph() != null)
        {
          graph.hide(edge);
        }
      }
    }
    for (EdgeCursor ec = originalEdges.edges(); ec.ok(); ec.next())
    {
      Edge edge = ec.edge();
      if (null != (endNode = (Node)originalTargetNodes.get(edge)))
      {
        YPoint point = graph.getTargetPointAbs(edge);
        YPoint vec = getAccumulatedOffset(graph, grouping, endNode, grouping.getParent(edge.target()));
        graph.changeEdge(edge, edge.source(), endNode);
        graph.setTargetPointAbs(edge, new YPoint(point.x - vec.x, point.y - vec.y));
        // Hide it again, if it was hidden before.
        if (edge.getGraph() != null)
        {
          graph.hide(edge);
        }
      }
    }
  }


  private boolean hasStrongPortConstraint(final Edge edge, final DataProvider pcProvider)
  {
    final PortConstraint pc = (PortConstraint)pcProvider.get(edge);
    return pc != null ? pc.isStrong() : false;
  }


  private YPoint getNodeOffset(final LayoutGraph graph, final Node node)
  {
    YPoint vec = null;
    final NodeLayout layout = graph.getNodeLayout(node);

    if (originalNodePositions != null)
    {
      final Point2D.Double p = (Point2D.Double) originalNodePositions.get(node);
      if (p != null)
      {
        vec = new YPoint(layout.getX() - p.x, layout.getY() - p.y);
      }
    }
    return vec != null ? vec : new YPoint();
  }


  private YPoint getAccumulatedOffset(final LayoutGraph graph, final y.layout.grouping.Grouping grouping, final Node v, final Node w)
  {
    YPoint vec = new YPoint();
    Node p = v;
    if (originalNodePositions != null)
    {
      for (p = grouping.getParent(v); p != null; p = grouping.getParent(p))
      {
        if(p == w) break;
        vec = YPoint.add(vec, this.getNodeOffset(graph, p));
      }
    }
    return vec;
  }

}
