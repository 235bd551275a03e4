package y.layout.router;

import java.util.HashSet;
import java.util.Set;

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
import y.base.YList;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviderAdapter;

/**
 * Layout stage that appropriately handles group nodes in graphs.
 * This is usually done by 'looking out of a group node' for outgoing edges
 * and handling each group node like a normal node. The crossing cost ensures
 * that edges do not cross edges from inside the group node.
 * For this functionality to work reliably the incident edges of a group need
 * to be routed at the end.
 * The data provider, {@link y.layout.grouping.GroupingKeys#GROUP_DPKEY}, defines
 * which nodes are group and which ones are normal nodes.
 */
public class GroupNodeRouterStage extends AbstractLayoutStage
{
  boolean skipRouting = false;
  static final Object GROUP_BORDER_NODE_KEY = "GroupNodeRouterStage#GROUP_BORDER_NODE_DBKEY";
  boolean createGroupBorderNodes = true;

  
  /**
   * Instantiates a new GroupNodeRouterStage.
   */
  public GroupNodeRouterStage()
  {
  }

  /**
   * Instantiates a new GroupNodeRouterStage with the given core layout algorithm.
   *
   * @param coreLayouter the core layout algorithm.
   */
  public GroupNodeRouterStage(Layouter coreLayouter)
  {
    super(coreLayouter);
  }

  /* (non-Javadoc)
  * @see y.layout.AbstractLayoutStage#canLayout(LayoutGraph)
  */
  public boolean canLayout(LayoutGraph graph)
  {
    if (getCoreLayouter() == null) {
      return true;
    }
    CoreLayouterSwapStage swapStage = new CoreLayouterSwapStage(this);
    // has core layouter set in constructor
    doLayout(graph);
    return swapStage.canLayout(graph);
  }

  /**
   * Performs the layout algorithm.
   *
   * @param graph the graph to layout.
   */
  public void doLayout(final LayoutGraph graph)
  {
    final OrthogonalEdgeRouter router = findOrthogonalEdgeRouter();

    // 1st.step: replace all connections from group nodes to their border
    // 2nd.step: in the 2nd pass hide all the group nodes again.
    // why? if we would hide the group nodes immediately and connect its edges with the nodes of
    // the subtree the subtree-nodes would inherit the crossing costs of the nodes
    // outside of the subtree. But all the edges of the subtree don't cross between
    // each other---> so no crossing costs.
    final DataProvider groupDP = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    boolean createGroupBorderNodes = this.createGroupBorderNodes;
    if (router != null && router.getCrossingCost() <= 0) {
      createGroupBorderNodes = false;
    }
    if (!Grouping.isFlat(graph) && router != null) {
      final EdgeMap sourceNodeMap = graph.createEdgeMap();
      final EdgeMap targetNodeMap = graph.createEdgeMap();
      final EdgeList groupEdges = new EdgeList();
      final NodeList groupNodes = new NodeList();
      final NodeMap groupBorderMap = graph.createNodeMap();

      if (createGroupBorderNodes) {
        graph.addDataProvider(GROUP_BORDER_NODE_KEY, groupBorderMap);
      }

      Grouping grouping = new Grouping(graph);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
          // if node is a group node
        if (groupDP.getBool(node)) {
          groupEdges.addAll(node.edges());
          groupNodes.add(node);

          if (createGroupBorderNodes) {
            Node n = graph.createNode();
            NodeLayout nl = graph.getLayout(node);
            graph.setSize(n, router.getMinimumDistance(), router.getMinimumDistance());
            graph.setCenter(n, nl.getX(), nl.getY());
            YList ptlist = new YList();
            ptlist.add(new YPoint(nl.getX() + nl.getWidth(), nl.getY()));
            ptlist.add(
                new YPoint(nl.getX() + nl.getWidth(), nl.getY() + nl.getHeight()));
            ptlist.add(new YPoint(nl.getX(), nl.getY() + nl.getHeight()));
            graph.setPoints(graph.createEdge(n, n), ptlist);
            groupBorderMap.setBool(n, true);
          }

          graph.hide(node);
        }
      }

      final DataProvider selectedEdgesProvider = graph.getDataProvider(Layouter.SELECTED_EDGES);
      final DataProvider selectedNodesProvider = graph.getDataProvider(Layouter.SELECTED_NODES);
      final byte originalSphereOfAction = router.getSphereOfAction();
      // sphere of action 2: selected edges only, 4: edges at selected nodes
      DataProviderAdapter sphereFilter = new DataProviderAdapter() {
            @Override
            public boolean getBool(Object dataHolder)
            {
              Edge e = (Edge) dataHolder;

              if ((originalSphereOfAction == 2 && !selectedEdgesProvider.getBool(e))) {
                return false;
              } else if (originalSphereOfAction == 4) {
                if (!selectedNodesProvider.getBool(e.source()) && !selectedNodesProvider.getBool(e.target())){
                  return false;
                }
              } else { // all
                if (groupBorderMap.getBool(e.source())) {
                  return false;
                }
              }
              return true;
            }
          };

      router.setSphereOfAction((byte) 2);
      graph.addDataProvider(Layouter.SELECTED_EDGES, sphereFilter);
      getCoreLayouter().doLayout(graph);

      DataProviderAdapter groupFilter = new DataProviderAdapter() {
        @Override
        public boolean getBool(Object dataHolder) {
          Edge e = (Edge) dataHolder;
          // skip if layout is restricted to selected nodes or edges
          if ((originalSphereOfAction == 2 && !selectedEdgesProvider.getBool(e))) {
            return false;
          } else if (originalSphereOfAction == 4) {
            if (!selectedNodesProvider.getBool(e.source()) && !selectedNodesProvider.getBool(e.target())){
              return false;
            }
          } else { // all
            if (groupBorderMap.getBool(e.source())) {
              return false;
            }
          }
          return groupDP.getBool(e.source()) || groupDP.getBool(e.target());
        }
      };
      graph.addDataProvider(Layouter.SELECTED_EDGES, groupFilter);

      int iteration = 0;
      iteration++;

      EdgeList edges2perform = new EdgeList(groupEdges.edges());
      Set<Node> occupiedNodes = new HashSet<Node>();

      EdgeList edges = new EdgeList();
      while (true) {
        edges.clear();
        occupiedNodes.clear();
        for (ListCell lc = edges2perform.firstCell(); lc != null; lc = lc.succ()) {
          final Edge e = (Edge) lc.getInfo();
          if (!occupiedNodes.contains(e.source()) && !occupiedNodes.contains(e.target())) {
            if (!graph.contains(e.source())) {
              for (Node n = grouping.getParent(e.source()); n != null; n = grouping.getParent(n)) {
                occupiedNodes.add(n);
              }
              occupiedNodes.addAll(grouping.getDescendants(e.source()));
            }
            if (!graph.contains(e.target())) {
              for (Node n = grouping.getParent(e.target()); n != null; n = grouping.getParent(n)) {
                occupiedNodes.add(n);
              }
              occupiedNodes.addAll(grouping.getDescendants(e.target()));
            }
            edges.add(e);
            edges2perform.removeCell(lc);
          }
        }
        if (edges.isEmpty()) {
          break;
        }
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
          final Edge e = ec.edge();
          // "unhide" nodes plus edge (if necessary) for performing layout below
          if (!graph.contains(e.source())) {
            graph.unhide(e.source());
          }
          if (!graph.contains(e.target())) {
            graph.unhide(e.target());
          }
          if (!graph.contains(e)) {
            graph.unhide(e);
          }
        }
        getCoreLayouter().doLayout(graph);

        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
          final Edge e = ec.edge();
          if (groupDP.getBool(e.source())) {
            Node newSource = graph.createNode();
            graph.setSize(newSource, 5, 5);
            YList path = graph.getPathList(e);
            graph.setCenter(newSource, (YPoint) path.first());
            Node oldSource = e.source();
            graph.changeEdge(e, newSource, e.target());
            graph.setPath(e, path);
            sourceNodeMap.set(e, oldSource);
          }
          if (groupDP.getBool(e.target())) {
            Node newTarget = graph.createNode();
            graph.setSize(newTarget, 5, 5);
            YList path = graph.getPathList(e);
            graph.setCenter(newTarget, (YPoint) path.last());
            Node oldTarget = e.target();
            graph.changeEdge(e, e.source(), newTarget);
            graph.setPath(e, path);
            targetNodeMap.set(e, oldTarget);
          }
        }

        for (NodeCursor nc = groupNodes.nodes(); nc.ok(); nc.next()) {
          // "remove" nodes again for next iteration
          if (graph.contains(nc.node())) {
            graph.hide(nc.node());
          }
        }

      }
      for (NodeCursor nc = groupNodes.nodes(); nc.ok(); nc.next()) {
          if (!graph.contains(nc.node())) {
            graph.unhide(nc.node());
          }
      }

      // now replace edges again, map edges to their destinations
      for (EdgeCursor ec = groupEdges.edges(); ec.ok(); ec.next()) {
        final Edge e = ec.edge();

        // prepare
        Node s = (Node) sourceNodeMap.get(e);
        Node sOld = null;
        Node tOld = null;

        if (s == null) {
          s = e.source();
        }
        else {
          sOld = e.source();
        }

        Node t = (Node) targetNodeMap.get(e);

        if (t == null) {
          t = e.target();
        }
        else {
          tOld = e.target();
        }

        // move edge itself
        YList path = graph.getPathList(e);
        graph.changeEdge(e, s, t);
        graph.setPath(e, path);

        // remove fake nodes
        if (sOld != null) {
          graph.removeNode(sOld);
        }

        if (tOld != null && tOld != sOld) {
          graph.removeNode(tOld);
        }
      }

      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if (groupBorderMap.getBool(nc.node())) {
            graph.removeNode(nc.node());
        }
      }

      router.setSphereOfAction(originalSphereOfAction);
      // clean up
      graph.removeDataProvider(Layouter.SELECTED_EDGES);
      graph.removeDataProvider(GROUP_BORDER_NODE_KEY);
      if (selectedEdgesProvider != null) {
        graph.addDataProvider(Layouter.SELECTED_EDGES, selectedEdgesProvider);
      }

      graph.disposeEdgeMap(sourceNodeMap);
      graph.disposeEdgeMap(targetNodeMap);
      graph.disposeNodeMap(groupBorderMap);
      grouping.dispose();
    } else {
      doLayoutCore(graph);
    }
  }

  /**
   * Tries to find an OrthogonalEdgeRouter in the core layouter chain.
   * @return an OrthogonalEdgeRouter or <code>null</code>
   */
  OrthogonalEdgeRouter findOrthogonalEdgeRouter() {
    for (Layouter l = getCoreLayouter(); l instanceof LayoutStage; l = ((LayoutStage) l).getCoreLayouter()) {
      if (l instanceof OrthogonalEdgeRouter) {
        return (OrthogonalEdgeRouter)l;
      }
    }
    return null;
  }

  /**
   * This class simply replaces the CoreLayouter of its outer class during the
   * canLayout() method. It does not actually do any layouting itself but passes
   * the task to <code>doLayout</code> only.
   */
  class CoreLayouterSwapStage extends AbstractLayoutStage
  {
    Layouter savedCoreLayouter;
    boolean layoutable = true;
    LayoutStage stage;

    public CoreLayouterSwapStage(LayoutStage stage) {
      this.stage = stage;
      this.savedCoreLayouter = stage.getCoreLayouter();
      stage.setCoreLayouter(this);
    }

    /* (non-Javadoc)
     * @see y.layout.AbstractLayoutStage#doLayout(LayoutGraph)
     */
    public void doLayout(LayoutGraph graph)
    {
      if (!savedCoreLayouter.canLayout(graph)) {
        layoutable = false;
      }
    }

    /* (non-Javadoc)
     * @see y.layout.AbstractLayoutStage#canLayout(LayoutGraph)
     */
    public boolean canLayout(LayoutGraph graph)
    {
      stage.setCoreLayouter(savedCoreLayouter);
      return layoutable;
    }
  }
}
