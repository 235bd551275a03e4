package y.layout.hierarchic;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.algo.GraphConnectivity;
import y.algo.NodeOrders;
import y.algo.SpanningTrees;
import y.algo.Transitivity;
import y.algo.Trees;
import y.base.DataAcceptor;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.layout.PortConstraintKeys;
import y.layout.hierarchic.incremental.GroupingSupport;
import y.util.Comparators;
import y.util.GraphHider;
import y.util.Maps;

public class LeanLayersLayerer implements Layerer {
   public boolean isUseEnhancedDistribution() {
      return useEnhancedDistribution;
   }

   public void setUseEnhancedDistribution(boolean useEnhancedDistribution) {
      this.useEnhancedDistribution = useEnhancedDistribution;
   }

   private boolean useEnhancedDistribution = true;

   public int getPreferredLayerWidth() {
      return preferredLayerWidth;
   }

   public void setPreferredLayerWidth(int preferredLayerWidth) {
      this.preferredLayerWidth = preferredLayerWidth;
   }

   // preferred maximum number of nodes per layer
   int preferredLayerWidth = 5;

   /*
    * Performs a layer assignment by iteratively running the lean
    * distribution heuristic, starting from intermediate solutions of previous
    * iterations until no better solution is found.
    */
   private int assignNodeLayerIterative(LayoutGraph graph, NodeMap layerMap, EdgeList criticalEdges) {

      int currentBestSolution = assignNodeLayer(graph, layerMap, criticalEdges,
                                                false);
      NodeMap bestLayers = graph.createNodeMap();
      copyLayers(graph, layerMap, bestLayers);
      int newSolution = assignNodeLayer(graph, layerMap, criticalEdges, true);

      while (currentBestSolution > newSolution) {
         currentBestSolution = newSolution;
         copyLayers(graph, layerMap, bestLayers);
         newSolution = assignNodeLayer(graph, layerMap, criticalEdges, true);
      }

      copyLayers(graph, bestLayers, layerMap);
      graph.disposeNodeMap(bestLayers);
      return currentBestSolution;
   }

   private static void copyLayers(Graph graph, DataProvider from, DataAcceptor to) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
         to.set(nc.node(), from.get(nc.node()));
      }
   }

   /*
    * Computes for every group id shared by the source and target group of an
    * edge the range of layers that lie strictly between the end nodes of
    * those edges.
    */
   private void collectGroupRanges(Graph graph, DataProvider layerMap,
                                   Map layerRanges) {
      DataProvider sourceGroup = graph
            .getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
      DataProvider targetGroup = graph
            .getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
         Edge e = ec.edge();
         if (sourceGroup != null && targetGroup != null &&
             targetGroup.get(e) != null &&
             targetGroup.get(e).equals(sourceGroup.get(e))) {
            Object groupID = targetGroup.get(e);
            int[] defaultRange = (int[]) layerRanges.get(groupID);
            if (defaultRange == null) {
               defaultRange = new int[] { Integer.MAX_VALUE, Integer.MIN_VALUE };
               layerRanges.put(groupID, defaultRange);
            }
            defaultRange[0] = Math.min(defaultRange[0],
                                       layerMap.getInt(e.source()) + 1);
            defaultRange[0] = Math.min(defaultRange[0],
                                       layerMap.getInt(e.target()) + 1);
            defaultRange[1] = Math.max(defaultRange[1],
                                       layerMap.getInt(e.source()) - 1);
            defaultRange[1] = Math.max(defaultRange[1],
                                       layerMap.getInt(e.target()) - 1);
         }
      }
   }

   /**
    * Computes for every node the size of its subtree in the tree rooted at the root of the graph.
    */
   private static void assignSubtreeSizes(Graph graph, NodeMap size) {
      Node v = Trees.getRoot(graph);
      computeSubtreeSize(v, size);
   }

   private static int computeSubtreeSize(Node v, NodeMap size) {
      int result = 1;
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
         result += computeSubtreeSize(e.target(), size);
      }
      size.setInt(v, result);
      return result;
   }

   /**
    * Counts for every node in the graph the nodes related to it in the transitive closure of the graph.
    */
   private static void countReachableNodes(Graph graph, NodeMap subtree_size) {
      Graph copy = new Graph();
      NodeMap node2copy = graph.createNodeMap();
      NodeMap copy2node = copy.createNodeMap();
      NodeCursor nc;
      for (nc = graph.nodes(); nc.ok(); nc.next()) {
         Node v = nc.node();
         Node u = copy.createNode();
         node2copy.set(v, u);
         copy2node.set(v, u);
      }
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
         Edge e = ec.edge();
         copy.createEdge((Node) node2copy.get(e.source()),
                         (Node) node2copy.get(e.target()));
      }

      Transitivity.transitiveClosure(copy);

      // set up mark array
      NodeMap mark = copy.createNodeMap();
      for (nc = copy.nodes(); nc.ok(); nc.next()) {
         // initialize mark array to -1
         mark.setInt(nc.node(), -1);
      }
      // count nodes by marking them with the index of the node by which
      // they have been reached most recently.
      for (nc = copy.nodes(); nc.ok(); nc.next()) {
         Node v = nc.node();
         int vIndex = v.index();
         int count = v.outDegree();
         for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            mark.setInt(e.target(), v.index());
         }
         for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            for (Edge e2 = v.firstInEdge(); e2 != null; e2 = e2.nextInEdge()) {
               Node source = e2.source();
               if (mark.getInt(source) != vIndex) {
                  mark.setInt(source, vIndex);
                  ++count;
               }
            }
         }
         subtree_size.setInt(copy2node.get(v), count);
      }
   }

   /*
    * Counts the nodes reachable from v and from its unvisited group siblings,
    * plus the nodes from which those can be reached without passing visited
    * nodes.
    */
   int countUnvisitedReachable(Graph graph, Node v, boolean[] visited) {
      int result = 0;
      boolean[] tmpVisited = new boolean[graph.N()];
      for (NodeCursor nc = collectSiblingTargets(graph, v, visited).nodes(); nc
            .ok(); nc.next()) {
         result += countForwardReach(nc.node(), tmpVisited);
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
         Node u = nc.node();
         if (visited[u.index()])
            tmpVisited[u.index()] = true;
      }
      boolean[] tmp = new boolean[graph.N()];
      for (int i = 0; i < tmpVisited.length; i++) {
         tmp[i] = visited[i] || tmpVisited[i];
      }
      boolean[] mark = new boolean[graph.N()];
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
         Node u = nc.node();
         if (tmpVisited[u.index()]) {
            result += countBackwardReach(u, tmp, mark);
            for (int i = 0; i < mark.length; i++) {
               tmp[i] = tmp[i] || mark[i];
            }
         }
      }
      return result;
   }

   private NodeList collectSiblingTargets(Graph graph, Node v, boolean[] visited) {
      NodeList result = new NodeList(v);
      DataProvider sourceGroup = graph
            .getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
      if (sourceGroup != null && v.inDegree() == 1) {
         Edge anchor = v.firstInEdge();
         Object groupID = sourceGroup.get(anchor);
         for (Edge e = anchor.source().firstOutEdge(); e != null; e = e
               .nextOutEdge()) {
            if (e != anchor) {
               if (groupID != null && groupID.equals(sourceGroup.get(e))
                   && !visited[e.target().index()])
                  result.add(e.target());
            }
         }
      }
      return result;
   }

   private int countForwardReach(Node u, boolean[] visited) {
      int result = 0;
      if (!visited[u.index()]) {
         result++;
         visited[u.index()] = true;
      }
      for (Edge e = u.firstOutEdge(); e != null; e = e.nextOutEdge()) {
         Node target = e.target();
         if (!visited[target.index()])
            result += countForwardReach(target, visited);
      }
      return result;
   }

   private int countBackwardReach(Node u, boolean[] visited, boolean[] result) {
      int count = 0;
      if (!result[u.index()]) {
         count++;
         result[u.index()] = true;
      }
      for (Edge e = u.firstInEdge(); e != null; e = e.nextInEdge()) {
         Node source = e.source();
         if (!visited[source.index()] && !result[source.index()])
            count += countBackwardReach(source, visited, result);
      }
      return count;
   }

   /*
    * Assigns every node a distinct rank in a topological order, preferring
    * the sources whose unvisited reach is smallest.
    */
   private void assignTopologicalRanks(Graph graph, NodeMap layerMap, Node root) {
      int[] degree = new int[graph.nodeCount()];
      NodeList sources = new NodeList();
      boolean[] visited = new boolean[graph.N()];
      int currentLayer = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
         Node v = nc.node();
         degree[v.index()] = v.inDegree();
         if (degree[v.index()] == 0)
            sources.add(v);
      }
      while (!sources.isEmpty()) {
         int minUnvisitedReach = Integer.MAX_VALUE;

         ListCell bestCell = null;
         for (ListCell cell = sources.firstCell(); cell != null; cell = cell
               .succ()) {
            Node v = (Node) cell.getInfo();
            int count = countUnvisitedReachable(graph, v, visited);
            if (hasCrossingPath(graph, v, visited, root))
               count -= graph.N();
            if (count < minUnvisitedReach) {
               minUnvisitedReach = count;
               bestCell = cell;
            }
         }

         // select the source with the smallest count
         Node v = (Node) bestCell.getInfo();
         sources.removeCell(bestCell);
         for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            // decrease degree of target node
            if (--degree[e.target().index()] == 0) {
               sources.add(e.target());
            }
         }
         visited[v.index()] = true;
         // assign layer index
         layerMap.setInt(v, currentLayer++);
      }
   }

   private boolean hasCrossingPath(Graph graph, Node u, boolean[] visited, Node root) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
         Edge e = ec.edge();
         if (e.source() == root)
            continue;
         if (visited[e.source().index()]) {
            if (!visited[e.target().index()]) {
               // check whether u reaches the target via unvisited nodes
               Node target = e.target();
               boolean[] reach = new boolean[graph.N()];
               countBackwardReach(target, visited, reach);
               if (reach[u.index()])
                  return true;
            }
         }
      }
      return false;
   }

   /**
    * Returns true if v has a single predecessor that is either the root or has more than one
    * successor on v's layer or below.
    */
   private boolean isMovableUpward(Node v, NodeMap layerMap, Node root) {
      if (v.inDegree() == 1) {
         Node source = v.firstInEdge().source();
         if (source == root)
            return true;
         int currentLayer = layerMap.getInt(v);
         int outDegree = 0;
         for (Edge e = source.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            if (layerMap.getInt(e.target()) >= currentLayer)
               ++outDegree;
         }
         return outDegree > 1;
      }
      return false;
   }

   /**
    * Returns true if v has a single successor that is either the root or has more than one
    * predecessor on v's layer or above.
    * @param v node to consider
    * @param layerMap node-layer assignment
    * @param root root node of the graph (special treatment)
    */
   private boolean isMovableDownward(Node v, NodeMap layerMap, Node root) {
      if (v.outDegree() == 1) {
         Node target = v.firstOutEdge().target();
         if (target == root) {
            return true;
         }
         int currentLayer = layerMap.getInt(v);
         int inDegree = 0;
         for(Edge e = target.firstInEdge(); e != null; e = e.nextInEdge()) {
            if (layerMap.getInt(e.source()) <= currentLayer) {
               ++inDegree;
            }
         }
         return inDegree > 1;
      }
      return false;
   }


   public void setStartFromSketch(boolean startFromSketch) {
      this.startFromSketch = startFromSketch;
   }

   boolean startFromSketch = false;


   /*
    * Returns true if the given layer contains at least countUnassignedNodes
    * nodes.
    */
   private boolean hasAtLeastNodesInLayer(Graph graph, DataProvider layerMap,
                                          int layer, int countUnassignedNodes) {
      int count = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
         if (layerMap.getInt(nc.node()) == layer) {
            ++count;
         }
      }
      return count >= countUnassignedNodes;
   }

   /*
    * Hides all edges that are not part of a minimum spanning tree weighted by
    * the sizes of the source groups.
    */
   private void hideNonTreeEdges(LayoutGraph graph, GraphHider gHider) {
      DataProvider sourceGroup = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);

      // ensure that the graph is connected
      EdgeList introducedEdges = GraphConnectivity.makeConnected(graph);

      // compute for every source group the number of edges with that group
      Map sibling2count = new HashMap();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
         Edge e = ec.edge();
         if (sourceGroup != null) {
            Object groupID = sourceGroup.get(e);
            if (groupID != null) {
               Integer count = (Integer) sibling2count.get(groupID);
               if (count != null) {
                  sibling2count.put(groupID, new Integer(count.intValue() + 1));
               } else {
                  sibling2count.put(groupID, new Integer(1));
               }
            }
         }
      }
      // divide the edge weight by the number of group members for the edges
      // with that source group
      EdgeMap weights = Maps.createHashedEdgeMap();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
         Edge e = ec.edge();
         weights.setDouble(e, 1);
         if (sourceGroup != null) {
            Object groupId = sourceGroup.get(e);
            if (groupId != null) {
               Integer count = (Integer) sibling2count.get(groupId);
               if (count != null) {
                  weights.setDouble(e, 1 / ((double) count.intValue()));
               } else {
                  weights.setDouble(e, 1);
               }
            }
         }
      }
      // compute a minimum spanning tree
      EdgeList tree = SpanningTrees.minimum(graph, weights);
      while (!introducedEdges.isEmpty()) {
         graph.removeEdge(introducedEdges.popEdge());
      }
      for (EdgeCursor ec = tree.edges(); ec.ok(); ec.next()) {
         if (ec.edge().getGraph() == null) {
            tree.removeAt(ec);
         }
      }
      // hide all edges not part of the tree
      EdgeList nonTreeEdges = new EdgeList(graph.edges());
      nonTreeEdges.removeAll(tree);
      gHider.hide(nonTreeEdges);
   }


   /*
    * Moves nodes toward their successors as long as the layers they pass
    * are not too dense.
    */
   private void spreadLayersUpward(Graph graph, NodeMap layerMap,
                                   int numberOfLayers, Node root) {
      final NodeMap theLayerMap = layerMap;
      Comparator layerMapComparator = new Comparator() {
         public int compare(Object arg0, Object arg1) {
            return theLayerMap.getInt(arg1) - theLayerMap.getInt(arg0);
         }
      };
      // apply layer coloring algorithm in descending layer order
      NodeList spreadOrder = new NodeList(graph.getNodeArray());
      spreadOrder.sort(layerMapComparator);
      DataProvider sourceGroup = graph
            .getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
      DataProvider targetGroup = graph
            .getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
      while (!spreadOrder.isEmpty()) {
         Node v = spreadOrder.popNode();
         int currentLayer = layerMap.getInt(v);
         // count number of nodes in every layer
         int[] layerDensity = new int[numberOfLayers];
         for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            ++layerDensity[layerMap.getInt(nc.node())];
         }
         // count number of ordinary edges that cross every layer
         for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (e.source() == root)
               continue;
            if (sourceGroup != null && targetGroup != null) {
               if (sourceGroup.get(e) != targetGroup.get(e)) {
                  if (sourceGroup.get(e) != null) {
                     if (sourceGroup.get(e).equals(targetGroup.get(e)))
                        continue;
                  }
               } else if (sourceGroup.get(e) != null)
                  continue;
            }
            int from = Math.min(layerMap.getInt(e.source()), layerMap.getInt(e
                  .target())) + 1;
            int to = Math.max(layerMap.getInt(e.source()), layerMap.getInt(e
                  .target())) - 1;
            for (int i = from; i <= to; i++) {
               ++layerDensity[i];
            }
         }

         // count number of group edges that cross every layer
         Map sibling2range = new HashMap();
         collectGroupRanges(graph, layerMap, sibling2range);

         for (Iterator it = sibling2range.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            int[] range = (int[]) entry.getValue();
            int from = range[0];
            int to = range[1];
            for (int i = from; i <= to; i++) {
               ++layerDensity[i];
            }
         }

         // maximum number of occupants per layer
         int maxResidence = getPreferredLayerWidth();

         // find the lowest layer index among the successors
         int highestSuccessor = Integer.MAX_VALUE;
         for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            highestSuccessor = Math.min(layerMap.getInt(e.target()),
                                        highestSuccessor);
         }
         if (highestSuccessor < Integer.MAX_VALUE)
            for (int j = currentLayer + 1; j < highestSuccessor; j++) {
               // layer j local density fulfils limited occupation
               if (layerDensity[j] < maxResidence
                   || layerDensity[j] >= maxResidence && !isMovableDownward(v, layerMap, root)) {
                  layerMap.setInt(v, j);
               } else {
                  break;
               }
            }
      }
   }

   private int normalizeLayers(Graph graph, DataProvider layerMap,
                               DataAcceptor acceptor) {
      if(graph.isEmpty())
              return 0;
      Node[] nodes = graph.getNodeArray();
      Arrays.sort(nodes, Comparators.createIntDataComparator(layerMap));
      int firstLayer = layerMap.getInt(nodes[0]);
      int oldLayerNumber = firstLayer;
      int removed = firstLayer;
      for (int i = 0; i < nodes.length; i++) {
         int currentLayer = layerMap.getInt(nodes[i]);
         if (currentLayer - oldLayerNumber > 1)
            removed += currentLayer - oldLayerNumber - 1;
         acceptor.setInt(nodes[i], currentLayer - removed);
         oldLayerNumber = currentLayer;
      }

      return oldLayerNumber - removed + 1;
   }

   public int assignNodeLayer(LayoutGraph graph, NodeMap layerMap,
                              EdgeList criticalEdges) {

      if(useEnhancedDistribution)
         return assignLayersWithVirtualRoot(graph, layerMap, criticalEdges);
      else
         return assignNodeLayerIterative(graph, layerMap, criticalEdges);
   }

   private int assignLayersWithVirtualRoot(LayoutGraph graph, NodeMap layerMap, EdgeList criticalEdges) {
      int numberOfLayers = 0;
      // remove the group nodes from the graph.
      GraphHider gHider = new GraphHider(graph);
      DataProvider groupingSupport = graph
            .getDataProvider("groupingSupport");
      GroupingSupport gSupport = (GroupingSupport) groupingSupport
            .get(graph);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
         Node v = nc.node();
         if (gSupport.isGroupNode(v))
            gHider.hide(v);
      }

      // connect all sources to a temporary root
      Node root = graph.createNode();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
         Node v = nc.node();
         if (v == root || v.inDegree() != 0)
            continue;
         graph.createEdge(root, v);
      }

      // assign a topological layering
      if (!startFromSketch) {
         assignTopologicalRanks(graph, layerMap, root);
         numberOfLayers = graph.N() + 1;
      } else {
         AsIsLayerer layerer = new AsIsLayerer();
         // place the root above all other nodes
         graph.setLocation(root, 0, -Double.MAX_VALUE);
         numberOfLayers = layerer.assignNodeLayer(graph, layerMap, criticalEdges);
      }

      NodeMap maxlayer = Maps.createIndexNodeMap(new int[graph.N()]);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
         propagateMaxLayer(maxlayer, nc.node(), layerMap);
      }
      NodeMap reach = Maps.createIndexNodeMap(new int[graph.N()]);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
         Node v = nc.node();
         NodeList sub_reach = GraphConnectivity.getSuccessors(graph, new NodeList(v), Integer.MAX_VALUE);
         reach.setInt(v, sub_reach.size());
      }
      final NodeMap theLayerMap = layerMap;
      final NodeMap subtreeMap = reach;
      Comparator layerMapComparator = new Comparator() {
         public int compare(Object arg0, Object arg1) {
            int diff = theLayerMap.getInt(arg0) - theLayerMap.getInt(arg1);
            if (diff==0) diff = subtreeMap.getInt(arg0) - subtreeMap.getInt(arg1);
            return diff;
         }
      };

      // apply layer coloring algorithm in ascending layer order
      NodeList spreadOrder = new NodeList(graph.getNodeArray());
      spreadOrder.sort(layerMapComparator);
      DataProvider sourceGroup = graph
            .getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
      DataProvider targetGroup = graph
            .getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
      while (!spreadOrder.isEmpty()) {
         Node v = spreadOrder.popNode();

         int currentLayer = layerMap.getInt(v);
         // count number of nodes in every layer
         int[] layerDensity = new int[numberOfLayers];
         for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            ++layerDensity[layerMap.getInt(nc.node())];
         }
         // count number of ordinary edges that cross every layer
         for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (e.source() == root)
               continue;
            if (sourceGroup != null && targetGroup != null) {
               if (sourceGroup.get(e) != targetGroup.get(e)) {
                  if (sourceGroup.get(e) != null) {
                     if (sourceGroup.get(e).equals(targetGroup.get(e)))
                        continue;
                  }
               } else if (sourceGroup.get(e) != null)
                  continue;
            }
            int from = Math.min(layerMap.getInt(e.source()), layerMap.getInt(e
                  .target())) + 1;
            int to = Math.max(layerMap.getInt(e.source()), layerMap.getInt(e
                  .target())) - 1;
            for (int i = from; i <= to; i++) {
               ++layerDensity[i];
            }
         }

         // count number of group edges that cross every layer
         Map sibling2range = new HashMap();
         collectGroupRanges(graph, layerMap, sibling2range);

         for (Iterator it = sibling2range.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            int[] range = (int[]) entry.getValue();
            int from = range[0];
            int to = range[1];
            for (int i = from; i <= to; i++) {
               ++layerDensity[i];
            }
         }

         // maximum number of occupants per layer
         int maxResidence = getPreferredLayerWidth();

         int highestSuccessor = -1;
         for(Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
            highestSuccessor = Math.max(layerMap.getInt(e.source()),
                  highestSuccessor);
         }
         // move the node toward its predecessors
         for (int j = currentLayer - 1; j > highestSuccessor; j--) {
            // layer j local density fulfils limited occupation
            if (layerDensity[j] < maxResidence
                  || layerDensity[j] >= maxResidence && !isMovableUpward(v, layerMap, root)) {
               layerMap.setInt(v, j);
            } else {
               break;
            }
         }
      }

      spreadLayersUpward(graph, layerMap, numberOfLayers, root);

      // remove the temporary root
      int highestLayer = 0;
      if (root != null) {
         graph.removeNode(root);
         for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            layerMap.setInt(v, layerMap.getInt(v) - 1);
         }
      }

      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
         Node v = nc.node();
         highestLayer = Math.max(highestLayer, layerMap.getInt(v));
      }

      // normalize node layer indices
      numberOfLayers = normalizeLayers(graph, layerMap, layerMap);

      // restore group nodes.
      gHider.unhideAll();

      return numberOfLayers;
   }

   private void propagateMaxLayer(NodeMap maxlayer, Node v, DataProvider layerMap) {
      int max = layerMap.getInt(v);
      for(Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
         max = Math.max(max, layerMap.getInt(e.target()));
      }
      maxlayer.setInt(v, max);
   }

   /**
    * Assigns the nodes of a graph to layers, either in reverse DFS completion order of the graph
    * with edges sorted by spanning tree subtree sizes, or starting from the given layering if
    * startFromSketch is set, and then moves nodes toward their predecessors into sparse layers.
    */
   public int assignNodeLayer(LayoutGraph graph, NodeMap layerMap, EdgeList criticalEdges, boolean startFromSketch) {
      int layerCount = 0;
      // remove the group nodes from the graph.
      GraphHider gHider = new GraphHider(graph);
      DataProvider groupingSupport = graph.getDataProvider("groupingSupport");
      GroupingSupport gSupport = (GroupingSupport) groupingSupport.get(graph);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
         Node v = nc.node();
         if (gSupport.isGroupNode(v))
            gHider.hide(v);
      }

      EdgeMap isRoot = Maps.createHashedEdgeMap();
      Node root = graph.createNode();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
         Node v = nc.node();
         if (v == root || v.inDegree() != 0)
            continue;
         isRoot.setBool(graph.createEdge(root, v), true);
      }

      hideNonTreeEdges(graph, gHider);

      // compute subtree sizes of the spanning tree
      NodeMap subtree_size = Maps.createIndexNodeMap(new int[graph.N()]);
      assignSubtreeSizes(graph, subtree_size);

      // order edges according to subtree size of targets
      graph.sortEdges(null, Comparators.createIntDataTargetComparator(subtree_size));
      gHider.unhideEdges();


      if(!startFromSketch) {
         NodeList dfs = NodeOrders.dfsCompletion(graph);
         dfs.reverse();

         layerCount = 0;
         for(NodeCursor nc = dfs.nodes(); nc.ok(); nc.next()) {
            layerMap.setInt(nc.node(), layerCount++);
         }

      } else {
         layerMap.setInt(root,-1);
         layerCount = 0;
         for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            layerMap.setInt(nc.node(), layerMap.getInt(nc.node()) + 1);
            layerCount = Math.max(layerCount,layerMap.getInt(nc.node()));
         }
         layerCount++;
      }

      NodeMap maxlayer = Maps.createIndexNodeMap(new int[graph.N()]);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
         propagateMaxLayer(maxlayer, nc.node(), layerMap);
      }

      final NodeMap theLayerMap = layerMap;
      final NodeMap subtreeMap = subtree_size;
      Comparator layerMapComparator = new Comparator() {
         public int compare(Object arg0, Object arg1) {
            int diff = theLayerMap.getInt(arg0) - theLayerMap.getInt(arg1);
            if (diff==0) diff = subtreeMap.getInt(arg0) - subtreeMap.getInt(arg1);
            return diff;
         }
      };

      // apply layer coloring algorithm in ascending layer order
      NodeList spreadOrder = new NodeList(graph.getNodeArray());
      spreadOrder.sort(layerMapComparator);
      DataProvider sourceGroup = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
      DataProvider targetGroup = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);

      while (!spreadOrder.isEmpty()) {
         Node v = spreadOrder.popNode();

         int currentLayer = layerMap.getInt(v);
         // count number of nodes in every layer
         int[] layerDensity = new int[layerCount];
         for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            ++layerDensity[layerMap.getInt(nc.node())];
         }
         // count number of ordinary edges that cross every layer
         for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (e.source() == root) continue;
            if (sourceGroup != null && targetGroup != null) {
               if (sourceGroup.get(e) != targetGroup.get(e)) {
                  if (sourceGroup.get(e) != null) {
                     if (sourceGroup.get(e).equals(targetGroup.get(e)))
                        continue;
                  }
               } else if (sourceGroup.get(e) != null)
                  continue;
            }
            int from = Math.min(layerMap.getInt(e.source()), layerMap.getInt(e.target()));
            int to = Math.max(layerMap.getInt(e.source()), layerMap.getInt(e.target()));
            for (int i = from + 1; i <= to - 1; i++) {
               ++layerDensity[i];
            }
         }

         // count number of group edges that cross every layer
         Map sibling2range = new HashMap();
         collectGroupRanges(graph, layerMap, sibling2range);

         for (Iterator it = sibling2range.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            int[] range = (int[]) entry.getValue();
            int from = range[0];
            int to = range[1];
            for (int i = from; i <= to; i++) {
               ++layerDensity[i];
            }
         }

         // maximum number of occupants per layer
         int maxResidence = getPreferredLayerWidth();

         int highestPredecessor = -1;
         for(Edge e = v.firstInEdge();e != null;e = e.nextInEdge()) {
            highestPredecessor = Math.max(layerMap.getInt(e.source()),
                    highestPredecessor);
         }
         // move the node toward its predecessors
         for (int j = currentLayer-1; j > highestPredecessor; j--) {
            // layer j local density fulfils limited occupation
            if (layerDensity[j] < maxResidence
                    || layerDensity[j] >= maxResidence && !isMovableUpward(v, layerMap, root)) {
               layerMap.setInt(v, j);
            } else {
               break;
            }
         }
      }

      // remove the temporary root

      if(root != null) {
         graph.removeNode(root);
         for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            layerMap.setInt(v, layerMap.getInt(v) - 1);
         }
      }
      // restore group nodes.
      gHider.unhideAll();

      // determine the highest layer index
      layerCount = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
         Node v = nc.node();
         layerCount = Math.max(layerCount, layerMap.getInt(v));
      }

      return layerCount+1;
   }
}
