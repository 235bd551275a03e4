package y.layout;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.grouping.Grouping;
import y.util.Maps;
import y.util.YRandom;

/**
 * A utility class for arranging nodes in <em>swimlanes</em> a.k.a <em>pools</em>.
 * The algorithm tries to put adjacent nodes in the same swimlane and adjacent 
 * swimlanes close to one another in order to avoid long edges.
 */
public class Swimlanes {

  /**
   * Mode that instructs {@link Swimlanes#arrangeSwimlanes(y.layout.LayoutGraph, y.base.DataProvider, int, int)}
   * to only take group edges into account.
   * That means that new edges will be added between the swimlanes of all members of each group,
   * regardless of the actual edge structure.
   */
  public static final byte MODE_ONLY_GROUPS = 1;

  /**
   * Mode that instructs {@link Swimlanes#arrangeSwimlanes(y.layout.LayoutGraph, y.base.DataProvider, int, int)}
   * to ignore group edges even if the graph is grouped.
   * Only the original edges will be taken into account.
   */
  public static final byte MODE_IGNORE_GROUPS = 0;

  /**
   * Mode that instructs {@link Swimlanes#arrangeSwimlanes(y.layout.LayoutGraph, y.base.DataProvider, int, int)}
   * to take both group edges and original edges into account.
   * If the graph isn't grouped than this is equivalent to {@link Swimlanes#MODE_IGNORE_GROUPS}.
   */
  public static final byte MODE_MIXED = 2;

  private static final int GROUP_EDGE_WEIGHT = 10;
  private static final int EDGE_WEIGHT = 1;

  /**
   * Calculates a possibly optimal swimlane arrangement for the nodes specified
   * by the given graph. The swimlane assignment is determined by the supplied
   * data provider.
   * @param graph The graph containing the nodes that need to be arranged in swimlanes.
   * @param swimlaneAssignmentDp The data provider holding the swimlane assignment for all
   * 							   nodes in the graph. If this parameter has a value of 
   * 							   <code>null</code> or a non existing
   * 							   key is returned for a particular node, no swimlane assignment will occur.
   */
  public static void arrangeSwimlanes(LayoutGraph graph, DataProvider swimlaneAssignmentDp) {
    arrangeSwimlanes(graph, swimlaneAssignmentDp, 5, MODE_MIXED);
  }

  /**
   * Calculates a possibly optimal swimlane arrangement for the nodes specified
   * by the given graph. The swimlane assignment is determined by the supplied
   * data provider.
   * @param graph The graph containing the nodes that need to be arranged in swimlanes.
   * @param swimlaneAssignmentDp The data provider holding the swimlane assignment for all
   * 							   nodes in the graph. If this parameter has a value of <code>null</code>
   * 							   or a non existing
   * 							   key is returned for a particular node, no swimlane assignment will occur.
   * @param repeats The number of times the optimization should be repeated. Each run requires the same
   * amount of time, so repeats is linear factor for the runtime. The higher the repeats attribute is set
   * the higher the possibility a better solution is computed, but the runtime will also be slower.
   * @param mode Denotes how group information should be handled. See {@link #MODE_MIXED}, {@link #MODE_ONLY_GROUPS}
   * and {@link #MODE_IGNORE_GROUPS}. If the input graph is not grouped, {@link #MODE_MIXED} is equivalent to
   * {@link #MODE_IGNORE_GROUPS}.
   */
  public static void arrangeSwimlanes(LayoutGraph graph, final DataProvider swimlaneAssignmentDp,
                                      int repeats, int mode) {
    if (graph == null || swimlaneAssignmentDp == null) {
      return;//no swimlanes or no graph, nothing to do
    }
    Graph swimlaneGraph = new Graph();
    Graph graph2D = swimlaneGraph;
    EdgeMap swimEdge2Weight = graph2D.createEdgeMap();
    final NodeMap swimNode2Swimlane = graph2D.createNodeMap();
    buildSwimlaneGraph(graph2D, swimEdge2Weight, graph, swimlaneAssignmentDp, swimNode2Swimlane, mode);
    int[] swNodeIndex2Pos = new int[graph2D.nodeCount()];
    int[] swNodeIndex2BestPos = new int[graph2D.nodeCount()];
    double minSwap = Double.MAX_VALUE;
    YRandom random = new YRandom(7);
    NodeMap remainsNodeFix = Maps.createIndexNodeMap(new boolean[graph2D.nodeCount()]);
    NodeList rearrange = new NodeList();
    NodeList fixed = new NodeList();
    for (NodeCursor nc = graph2D.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if (((SwimlaneRepresentant) swimNode2Swimlane.get(node)).isAllowRearrangement()) {
        rearrange.add(node);
        remainsNodeFix.setBool(node, false);
      } else {
        fixed.add(node);
        remainsNodeFix.setBool(node, true);
      }
    }
    Node[] rearrangeArray = rearrange.toNodeArray();
    Node[] fixedArray = fixed.toNodeArray();
    Arrays.sort(fixedArray, new Comparator() {
      public int compare(Object a, Object b) {
        SwimlaneRepresentant swA = (SwimlaneRepresentant) swimNode2Swimlane.get(a);
        SwimlaneRepresentant swB = (SwimlaneRepresentant) swimNode2Swimlane.get(b);
        if (swA.getSwimlanePos() > swB.getSwimlanePos()) {
          return 1;
        } else if (swA.getSwimlanePos() < swB.getSwimlanePos()) {
          return -1;
        } else {
          return 0;
        }
      }
    });
    Node[] orderArray = interleaveRandomly(rearrangeArray, fixedArray, random);
    for (int i = 0; i < repeats; i++) {
      for (int k = 0; k < orderArray.length; k++) {
        swNodeIndex2Pos[orderArray[k].index()] = k;
      }
      double swap = totalCost(graph2D, swimEdge2Weight, swNodeIndex2Pos);
      boolean hadSwap;
      do {
        hadSwap = false;
        for (int k = 1; k < orderArray.length; k++) {
          if (remainsNodeFix.getBool(orderArray[k - 1]) && remainsNodeFix.getBool(orderArray[k])) {
            continue;//don't swap two fixed nodes. this only adds overhead
          }
          double swapDelta = swapDelta(orderArray[k - 1], orderArray[k], swNodeIndex2Pos, swimEdge2Weight);
          if (swapDelta < 0) {//would reduce cost
            swNodeIndex2Pos[orderArray[k - 1].index()]++;
            swNodeIndex2Pos[orderArray[k].index()]--;
            Node tmp = orderArray[k - 1];
            orderArray[k - 1] = orderArray[k];
            orderArray[k] = tmp;
            hadSwap = true;
            swap += swapDelta;
          }
        }
      } while (hadSwap);

      if (minSwap > swap) {
        for (int k = 0; k < swNodeIndex2Pos.length; k++) {
          swNodeIndex2BestPos[k] = swNodeIndex2Pos[k];
        }
        minSwap = swap;
      }

      orderArray = interleaveRandomly(rearrangeArray, fixedArray, random);
    }

    //set the final swimlane position according to the best order found
    for (NodeCursor nc = graph2D.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      SwimlaneRepresentant swr = (SwimlaneRepresentant) swimNode2Swimlane.get(node);
      swr.setSwimlanePos(swNodeIndex2BestPos[node.index()]);
    }
    graph2D.disposeNodeMap(swimNode2Swimlane);
    graph2D.disposeEdgeMap(swimEdge2Weight);
    graph2D.clear();
  }

  private static Node[] interleaveRandomly(Node[] preOrder, Node[] remains, YRandom random) {
    random.permutate(preOrder);
    Node[] result = new Node[preOrder.length + remains.length];
    int iPre = 0;
    int iRem = 0;
    for (int i = 0; i < result.length; i++) {
      if (random.nextInt((preOrder.length - iPre) + (remains.length - iRem)) < (preOrder.length - iPre)) {
        result[i] = preOrder[iPre++];
      } else {
        result[i] = remains[iRem++];
      }
    }
    return result;
  }

  private static void buildSwimlaneGraph(Graph result, EdgeMap swimEdge2Weight, LayoutGraph input, 
      DataProvider swimlaneAssignmentDp, NodeMap swimNode2Swimlane, int mode) {
    //create a node for each swimlane and make a mapping from the user key
    //to the node
    Map swKey2SwNode = new HashMap();
    for (NodeCursor nc = input.nodes(); nc.ok(); nc.next()) {
      Object swimlaneConfig = swimlaneAssignmentDp.get(nc.node());
      if (swimlaneConfig == null) {
        continue;
      }

      if (!swKey2SwNode.containsKey(swimlaneConfig)) {
        Node swNode = result.createNode();
        swKey2SwNode.put(swimlaneConfig, swNode);
        swimNode2Swimlane.set(swNode, swimlaneConfig);
      }
    }

    //we want to avoid multi-edges. so we use this to check if an edge already exists
    Edge[][] adjEdges = new Edge[result.nodeCount()][result.nodeCount()];

    //add group edges if required
    if (mode == MODE_ONLY_GROUPS || mode == MODE_MIXED) {
      addGroupEdges(input, result, swimlaneAssignmentDp, swKey2SwNode, swimEdge2Weight, adjEdges);
    }

    //add "normal" edges if required
    if (mode == MODE_IGNORE_GROUPS || mode == MODE_MIXED) {
      addPlainEdges(input, result, swimlaneAssignmentDp, swKey2SwNode, swimEdge2Weight, adjEdges);
    }
  }

  private static void addPlainEdges(LayoutGraph input, Graph result, DataProvider swimlaneAssignmentDp,
                                    Map swKey2SwNode, EdgeMap swimEdge2Weight, Edge[][] adjEdges) {
    Node[] swimNodeArray = result.getNodeArray();
    for (EdgeCursor ec = input.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Object srcKey = swimlaneAssignmentDp.get(e.source());
      Object tgtKey = swimlaneAssignmentDp.get(e.target());
      if (srcKey == null || tgtKey == null) {
        continue; //there is no swim config for an edge -> ignore
      }
      Node srcSwimNode = (Node) swKey2SwNode.get(srcKey);
      Node tgtSwimNode = (Node) swKey2SwNode.get(tgtKey);

      if (srcSwimNode == tgtSwimNode) {
        continue;
      }

      int smallIndex = Math.min(srcSwimNode.index(), tgtSwimNode.index());
      int largeIndex = Math.max(srcSwimNode.index(), tgtSwimNode.index());

      if (adjEdges[smallIndex][largeIndex] == null) {
        Edge swimEdge = result.createEdge(swimNodeArray[smallIndex], swimNodeArray[largeIndex]);
        adjEdges[smallIndex][largeIndex] = swimEdge;
        swimEdge2Weight.setInt(swimEdge, EDGE_WEIGHT);
      } else {
        Edge swimEdge = adjEdges[smallIndex][largeIndex];
        swimEdge2Weight.setInt(swimEdge, swimEdge2Weight.getInt(swimEdge) + EDGE_WEIGHT);
      }
    }
  }

  private static void addGroupEdges(LayoutGraph input, Graph result, DataProvider swimlaneAssignmentDp,
                                    Map swKey2SwNode, EdgeMap swimEdge2Weight, Edge[][] adjEdges) {
    if (!Grouping.isGrouped(input)) {
      return;
    }
    Grouping grouping = new Grouping(input);
    NodeMap descendantIsSelf = result.createNodeMap();
    for (NodeCursor nc = input.nodes(); nc.ok(); nc.next()) {
      Node groupNode = nc.node();
      if (!grouping.isGroupNode(groupNode)) {
        continue;
      }
      NodeList descendants = new NodeList();
      for (NodeCursor descCursor = grouping.getDescendants(groupNode).nodes(); descCursor.ok(); descCursor.next()) {
        Node descendant = descCursor.node();
        if (grouping.isGroupNode(descendant)) {
          continue;//don't want edges between swimlane of a group and a (possible other) swimlane of its descendant
        }
        Object swimlaneKey = swimlaneAssignmentDp.get(descendant);
        if (swimlaneKey == null) {
          continue;
        }
        Node swimNode = (Node) swKey2SwNode.get(swimlaneKey);
        if (!descendantIsSelf.getBool(swimNode)) {
          descendants.add(swimNode);
          descendantIsSelf.setBool(swimNode, true);
        }
      }

      Node[] descendantsArray = descendants.toNodeArray();
      //connect all swimlanes which contain a descendant to each other with "weight edges"
      for (int i = 0; i < descendantsArray.length - 1; i++) {
        Node node1 = descendantsArray[i];
        for (int j = i + 1; j < descendantsArray.length; j++) {
          Node node2 = descendantsArray[j];
          Node smallerIndex = node1.index() < node2.index() ? node1 : node2;
          Node largerIndex = node1.index() < node2.index() ? node2 : node1;
          if (adjEdges[smallerIndex.index()][largerIndex.index()] == null) {
            Edge e = result.createEdge(smallerIndex, largerIndex);
            adjEdges[smallerIndex.index()][largerIndex.index()] = e;
            swimEdge2Weight.setInt(e, GROUP_EDGE_WEIGHT);
          } else {
            Edge e = adjEdges[smallerIndex.index()][largerIndex.index()];
            swimEdge2Weight.setInt(e, swimEdge2Weight.getInt(e) + GROUP_EDGE_WEIGHT);
          }
        }
      }

      //don't forget to reset node map values!
      for (NodeCursor descCursor = descendants.nodes(); descCursor.ok(); descCursor.next()) {
        Node descendant = descCursor.node();
        descendantIsSelf.setBool(descendant, false);
      }
    }
    result.disposeNodeMap(descendantIsSelf);
  }

  /**
   * Computes the real <strong>change</strong> of cost if the node-positions of
   * the two supplied nodes would get exchanged without modifying any values
   */
  private static double swapDelta(Node nodeA, Node nodeB, int[] nodeIndex2NodePosInCount, DataProvider g2Weight) {
    int nodeA_newTouchingDistSq = 0;
    int nodeA_oldTouchingDistSq = 0;

    int nodeA_currentPos = nodeIndex2NodePosInCount[nodeA.index()];
    int nodeB_currentPos = nodeIndex2NodePosInCount[nodeB.index()];

    for (EdgeCursor ec = nodeA.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int adjacentYCount = nodeIndex2NodePosInCount[e.opposite(nodeA).index()];

      if (adjacentYCount == nodeB_currentPos) {
        continue;
      }
      double newDist = squaredDistance(nodeA_currentPos + 1, adjacentYCount);
      double oldDist = squaredDistance(nodeA_currentPos, adjacentYCount);
      nodeA_newTouchingDistSq += g2Weight.getInt(e) * (newDist - oldDist);
    }

    int nodeB_newTouchingDistSq = 0;
    int nodeB_oldTouchingDistSq = 0;

    for (EdgeCursor ec = nodeB.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int adjacentYCount = nodeIndex2NodePosInCount[e.opposite(nodeB).index()];

      if (adjacentYCount == nodeA_currentPos) {
        continue;
      }
      double newDist = squaredDistance(nodeB_currentPos - 1, adjacentYCount);
      double oldDist = squaredDistance(nodeB_currentPos, adjacentYCount);
      nodeB_newTouchingDistSq += g2Weight.getInt(e) * (newDist - oldDist);
    }

    int oldDistSq = nodeA_oldTouchingDistSq + nodeB_oldTouchingDistSq;
    int newDistSq = nodeA_newTouchingDistSq + nodeB_newTouchingDistSq;
    return newDistSq - oldDistSq;
  }

  private static double totalCost(Graph graph, DataProvider g2Weight, int[] nodeIndex2NodePosInCount) {
    double result = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      int nodeCount = nodeIndex2NodePosInCount[node.index()];
      for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        int otherNodeCount = nodeIndex2NodePosInCount[e.target().index()];
        double distSq = squaredDistance(nodeCount, otherNodeCount);
        result += (distSq * g2Weight.getInt(e));
      }
    }
    return result;
  }

  private static double squaredDistance(int ycountA, int ycountB) {
    return Math.pow(Math.abs(ycountA - ycountB), 2);
  }

  public static class SwimlaneRepresentant {
    private int swimlanePos;
    private boolean allowRearrangement;

    /**
     * Creates a new instance.
     * @param swimlanePos the swimlane position
     * @param allowRearrangement <code>true</code> if the current swimlane of the depicted element may be swapped with
     * an other swimlane depending on the number of connections.
     * See also {@link y.layout.Swimlanes#arrangeSwimlanes(y.layout.LayoutGraph, y.base.DataProvider, int, int)} 
     */
    public SwimlaneRepresentant(int swimlanePos, boolean allowRearrangement) {
      this.swimlanePos = swimlanePos;
      this.allowRearrangement = allowRearrangement;
    }

    public int getSwimlanePos() {
      return swimlanePos;
    }

    public void setSwimlanePos(int swimlanePos) {
      this.swimlanePos = swimlanePos;
    }

    public boolean isAllowRearrangement() {
      return allowRearrangement;
    }

    public void setAllowRearrangement(boolean allowRearrangement) {
      this.allowRearrangement = allowRearrangement;
    }
  }
}
