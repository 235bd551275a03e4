/*
 * Orders the nodes of each layer so that edges between neighboring layers cross as little as
 * possible, and writes that order back into the layers. sequenceNodeLayers replaces each
 * same-layer edge by a dummy node that is kept out of the layer lists. It seeds an order by
 * depth-first search and honors swim lanes or order constraints. optimizeOrder alternates
 * barycenter or median sweeps from a random start layer with swaps of adjacent nodes, and scores
 * each result by a full crossing count. Extra rounds restart from DFS or random orders until the
 * round count or the time runs out.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import y.algo.AlgorithmAbortedException;
import y.algo.Dfs;
import y.base.Edge;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.layout.LayoutGraph;
import y.util.YRandom;

/**
 * Default implementation of the {@link Sequencer} interface.
 * <p>
 * Orders the nodes within each layer to reduce edge crossings. Same layer edges are temporarily
 * replaced by a dummy node and a pair of dummy edges.
 * </p>
 */
public class DefaultLayerSequencer implements Sequencer {

  /* Feature control */
  private int randomizationRounds = 50;
  private boolean transpositionEnabled = true;
  private boolean groupTranspositionEnabled = false;

  /**
   * Compares nodes by their entry in nodeValues; it holds that same array object, so each new
   * weight written there changes how the next sortLayer call orders a layer.
   */
  private Comparator valueComparator;

  /**
   * Milliseconds; added to the clock once, before the first optimization, to form a deadline that
   * is checked only before each randomization round starts, so a round already running is not cut
   * short by it.
   */
  private long maximalDuration = 10000;

  /**
   * 0 selects the barycenter and 1 the median weighting in the sweeps; the setter rejects any
   * other value.
   */
  private byte weightHeuristic = 0;

  /**
   * Per-node sort weights indexed by node index, written by the sweeps, by the randomization
   * rounds and by randomizeEdgeOrder.
   */
  private float[] nodeValues;
  /**
   * Scratch buffer for computeMedian, sized to the largest degree seen plus two so that every
   * neighbor position of one node fits.
   */
  private float[] sortBuffer;
  /**
   * Scratch array indexed by layer position, used by sortLayer and applyOrder to rebuild a layer's
   * list.
   */
  private Node[] nodeBuffer;
  /**
   * Per-node width and start of the value range allowed by the order constraints; when constraints
   * exist, weights and random values are mapped into [minimum, minimum + span].
   */
  private int[] nodeSpan;
  private int[] nodeMinimum;

  /**
   * One detached list cell per edge index, reused by every crossing count; null info means the
   * edge is not open in the current layer pair, non-null info means the cell sits in one of the
   * four open lists below.
   */
  private ListCell[] edgeCells;

  /**
   * Open lists of countLayerCrossings: pendingNodes holds edges opened by lower nodes,
   * pendingEdges edges opened by upper nodes, removedEdges arcs between two upper nodes through a
   * dummy, and addedEdges arcs between two lower nodes through a dummy.
   */
  private YList pendingNodes;
  private YList pendingEdges;
  private YList removedEdges;
  private YList addedEdges;
  /**
   * Per-edge side type, one of the four byte constants below, and rank for each end of an edge;
   * createContext fills the types with UNSET_TYPE and leaves ranks at 0, and the crossing count,
   * pair costs and weight heuristics read them.
   */
  private byte[] outEdgeTypes;
  private byte[] inEdgeTypes;
  private int[] outEdgeRanks;
  private int[] inEdgeRanks;

  /**
   * Side types; offset by 2 they index edgeTypeCounts, so UNSET maps to 0, LEFT to 1, NEUTRAL to 2
   * and RIGHT to 3.
   */
  static final byte LEFT_TYPE = -1;
  static final byte NEUTRAL_TYPE = 0;
  static final byte RIGHT_TYPE = 1;
  static final byte UNSET_TYPE = -2;

  /**
   * Edge comparators obtained from the comparator provider; each call site picks which of them
   * sorts the in-edge list and which the out-edge list.
   */
  private Comparator leftInOrder;
  private Comparator rightInOrder;
  private Comparator rightOutOrder;
  private Comparator leftOutOrder;

  /**
   * Comparators that totalCrossings uses to sort every edge list of the graph before counting.
   */
  private Comparator activeInOrder;
  private Comparator activeOutOrder;

  private LayoutGraph layoutGraph;

  /**
   * Node lists of each layer in current order; dummy nodes are never added to them.
   */
  private YList[] nodeLayers;
  /**
   * Layer index per node; a dummy created for a same-layer edge in layer i gets -(i + 1), so a
   * negative value marks a dummy everywhere below, even for layer 0.
   */
  private int[] nodeLayer;
  /**
   * Position of each node inside its layer, the order that the sweeps and swaps update; dummies
   * hold -1.
   */
  private int[] nodePosition;

  /**
   * Lane index per node, or -1 when it has none; null unless some node has a lane index above 0.
   */
  int[] swimLanes;
  int maxSwimLane;
  Comparator swimLaneComparator;
  /**
   * In the swap passes, perturbLayers, the randomization rounds and the final re-sort, the lane
   * branch is tested first, so constraints act there only without lanes; the weight sweeps apply
   * both.
   */
  private NodeOrderConstraints constraints;
  private Comparator constraintComparator;

  private GroupingSupport groupingSupport;
  /**
   * Layout data cached by node index, filled only when grouping is active.
   */
  private NodeData[] nodeData;

  public static final byte BARYCENTER_HEURISTIC = 0;
  public static final byte MEDIAN_HEURISTIC = 1;

  /* Where a sweep starts */
  private static final int UPPER_HALF_SWEEP = 0;
  private static final int LOWER_HALF_SWEEP = 1;
  private static final int ANY_SWEEP = 2;

  /* Result flags of the transposition passes */
  private static final byte EDGES_CHANGED_FLAGS = 3;
  /**
   * Bits returned by the swap passes: an out-side change, an in-side change, and a swap made for a
   * strict cost gain; sweepLayers repeats only on SWAPPED_FLAG.
   */
  private static final byte OUT_CHANGED_FLAG = 1;
  private static final byte IN_CHANGED_FLAG = 2;
  private static final byte SWAPPED_FLAG = 4;


  /**
   * Specifies whether the sequencer swaps adjacent nodes of a layer whenever this reduces the number of crossings.
   *
   * @param transpositionEnabled if <code>true</code> adjacent nodes are transposed to reduce crossings.
   * @see #isTranspositionEnabled()
   */
  public void setTranspositionEnabled(final boolean transpositionEnabled) {
    this.transpositionEnabled = transpositionEnabled;
  }

  /**
   * Returns whether adjacent nodes are transposed to reduce crossings.
   *
   * @see #setTranspositionEnabled(boolean)
   */
  public boolean isTranspositionEnabled() {
    return transpositionEnabled;
  }

  /**
   * Specifies whether transpositions are also applied during the sweeps when grouping is active.
   *
   * @param groupTranspositionEnabled if <code>true</code> transpositions are applied even if grouping is active.
   */
  public void setGroupTranspositionEnabled(final boolean groupTranspositionEnabled) {
    this.groupTranspositionEnabled = groupTranspositionEnabled;
  }

  /**
   * Returns whether transpositions are also applied during the sweeps when grouping is active.
   *
   * @see #setGroupTranspositionEnabled(boolean)
   */
  public boolean isGroupTranspositionEnabled() {
    return groupTranspositionEnabled;
  }

  /**
   * Specifies how the sequencer will compute the weights of all nodes.
   *
   * @param weightHeuristic either {@link #BARYCENTER_HEURISTIC} or {@link #MEDIAN_HEURISTIC}.
   * @see #getWeightHeuristic()
   */
  public void setWeightHeuristic(final byte weightHeuristic) {
    // Only the two heuristic constants pass; the sweeps switch on this value with one case for
    // each and no default.
    if (weightHeuristic != BARYCENTER_HEURISTIC && weightHeuristic != MEDIAN_HEURISTIC) {
      throw new IllegalArgumentException();
    }
    this.weightHeuristic = weightHeuristic;
  }

  /**
   * Returns the heuristic that is used to compute the weights of all nodes.
   *
   * @see #setWeightHeuristic(byte)
   */
  public byte getWeightHeuristic() {
    return weightHeuristic;
  }

  /**
   * Returns the time in milliseconds after which no further randomization rounds are started.
   *
   * @return the maximal duration in milliseconds
   */
  public long getMaximalDuration() {
    return maximalDuration;
  }

  /**
   * Returns the number of additional randomization rounds used to find an improved node ordering.
   */
  public int getRandomizationRounds() {
    return randomizationRounds;
  }

  /**
   * Sets the number of additional randomization rounds used to find an improved node ordering.
   *
   * @param randomizationRounds number of additional randomization rounds
   */
  public void setRandomizationRounds(final int randomizationRounds) {
    // Zero or less skips the randomization loop entirely, since it runs only while rounds <
    // randomizationRounds.
    this.randomizationRounds = randomizationRounds;
  }

  /**
   * Sets the time in milliseconds after which no further randomization rounds are started.
   *
   * @param maximalDuration maximum duration for the iterative part of the sequencing.
   */
  public void setMaximalDuration(final long maximalDuration) {
    this.maximalDuration = maximalDuration;
  }

  /**
   * Allocates the per-edge side type and rank arrays, sets every type to UNSET_TYPE with ranks
   * left at 0, and hands them, together with the layering, positions and layer ids, to the
   * comparator provider. The provider's comparators and this class's crossing and weight code then
   * share these same arrays, so this must run before any of them is used.
   */
  private AbstractComparatorProvider createContext(
      final LayoutGraph graph,
      final Layers layers,
      final LayoutDataProvider ldp,
      final int[] nodeOrder,
      final int[] layerIds) {
    outEdgeTypes = new byte[graph.edgeCount()];
    Arrays.fill(outEdgeTypes, UNSET_TYPE);
    outEdgeRanks = new int[graph.edgeCount()];
    inEdgeTypes = new byte[graph.edgeCount()];
    Arrays.fill(inEdgeTypes, UNSET_TYPE);
    inEdgeRanks = new int[graph.edgeCount()];
    return AbstractComparatorProvider.createFromGraph(
        graph,
        layers,
        ldp,
        layerIds,
        nodeOrder,
        outEdgeTypes,
        outEdgeRanks,
        inEdgeTypes,
        inEdgeRanks,
        (byte) 1,
        (byte) 0);
  }

  /**
   * Gives each node a random key, then sorts every node's in-edges by the key of their source and
   * its out-edges by the key of their target; perturbLayers uses this to vary the incident-edge
   * lists between rounds.
   */
  private void randomizeEdgeOrder(final Graph graph, YRandom random) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      nodeValues[nc.node().index()] = random.nextInt();
    }
    //in-edges by the random value of their source, out-edges by the random value of their target
    graph.sortEdges(new Comparator() {
      public int compare(final Object o1, final Object o2) {
        return (int) nodeValues[((Edge) o1).source().index()] - (int) nodeValues[((Edge) o2).source().index()];
      }
    }, new Comparator() {
      public int compare(final Object o1, final Object o2) {
        return (int) nodeValues[((Edge) o1).target().index()] - (int) nodeValues[((Edge) o2).target().index()];
      }
    });
  }

  /**
   * Sorts all edge lists with the active comparators first, because the per-node counting depends
   * on edge list order. It then sums the crossings of each pair of neighboring layers, from the
   * last pair up; k layers give k - 1 pairs, and a single layer gives 0.
   */
  private int totalCrossings() {
    sortGraphEdges(layoutGraph, activeInOrder, activeOutOrder);
    int totalCrossings = 0;
    for (int rank = nodeLayers.length - 1; rank > 0; rank--) {
      YList upper = nodeLayers[rank - 1];
      YList lower = nodeLayers[rank];
      totalCrossings += countLayerCrossings(upper, lower);
    }
    return totalCrossings;
  }

  /**
   * Counts crossings between two neighboring layers in one left-to-right pass that alternates an
   * upper node and the lower node of equal index, then finishes whichever layer is longer. Each
   * edge is opened when its first endpoint is reached and closed at its second, and crossings are
   * derived from which edges are still open at that moment.
   */
  private int countLayerCrossings(final YList upper, final YList lower) {
    ListCell upCell = upper.firstCell();
    ListCell loCell = lower.firstCell();

    // The open lists are shared fields, so they are emptied before each layer pair.
    pendingNodes.clear();
    pendingEdges.clear();
    removedEdges.clear();
    addedEdges.clear();
    int layerCrossings = 0;

    while ((upCell != null) && (loCell != null)) {
      layerCrossings += countOutCrossings((Node) upCell.getInfo(), pendingNodes, removedEdges, pendingEdges);
      layerCrossings += countInCrossings((Node) loCell.getInfo(), pendingEdges, addedEdges, pendingNodes);
      upCell = upCell.succ();
      loCell = loCell.succ();
    }

    while (upCell != null) {
      layerCrossings += countOutCrossings((Node) upCell.getInfo(), pendingNodes, removedEdges, pendingEdges);
      upCell = upCell.succ();
    }

    while (loCell != null) {
      layerCrossings += countInCrossings((Node) loCell.getInfo(), pendingEdges, addedEdges, pendingNodes);
      loCell = loCell.succ();
    }

    return layerCrossings;
  }

  /**
   * Counts, per side type, of the edges opened at the current node, indexed by type + 2; reset at
   * the start of each countOutCrossings or countInCrossings call.
   */
  final int[] edgeTypeCounts = new int[4];

  /**
   * Processes the out-edges of one upper node. An edge not yet open is opened: a normal edge goes
   * into endingEdges, while an edge to a dummy puts the dummy's other edge into crossedEdges as an
   * open arc to the partner node. An edge that is already open is closed here, and the open edges
   * it passes are counted as crossings.
   */
  private int countOutCrossings(
      final Node node,
      final YList recentNodes,
      final YList crossedEdges,
      final YList endingEdges) {

    final int nodeInd = node.index();
    final int source = nodePosition[nodeInd];
    // Reset here so that the subtraction below only takes back edges opened at this same node.
    edgeTypeCounts[NEUTRAL_TYPE + 2] = edgeTypeCounts[RIGHT_TYPE + 2] = edgeTypeCounts[LEFT_TYPE + 2] = edgeTypeCounts[UNSET_TYPE + 2] =
                                           0;
    int totalCrossings = 0;
    for (Edge outEdge = node.firstOutEdge(); outEdge != null; outEdge = outEdge.nextOutEdge()) {
      final int ind = outEdge.index();
      final ListCell edgeNext = edgeCells[ind];

      // Non-null info means the cell already sits in an open list, so this edge is being closed.
      if (edgeNext.getInfo() != null) {
        final Node otherNode = outEdge.target();
        final ListCell neighbor = edgeNext;
        // Closing an arc through a dummy: arcs opened after this one and still open began between
        // its two ends and end outside it, so each of them crosses it.
        if (nodeLayer[otherNode.index()] < 0) {
          crossedEdges.removeCell(neighbor);
          neighbor.setInfo(null);

          final ListCell nextNeighborCell = neighbor.succ();
          for (ListCell cell = nextNeighborCell; cell != null; cell = cell.succ()) {
            totalCrossings++;
          }
        } else {
          // Closing an edge opened by a lower node; its cell leaves recentNodes before counting,
          // so it is not counted against itself.
          recentNodes.removeCell(neighbor);
          neighbor.setInfo(null);

          final int rank = outEdgeRanks[ind];
          final byte type = outEdgeTypes[ind];

          // A positive rank makes every earlier open edge of this list a crossing, with no
          // position or type checks.
          if (rank > 0) {
            //crosses all edges to the left
            for (ListCell cell = neighbor.pred(); cell != null; cell = cell.pred()) {
              totalCrossings++;
            }
            //crosses all edges unconditionally
            totalCrossings += endingEdges.size() + crossedEdges.size();
          } else {
            // An edge opened earlier by a lower node crosses this one when its upper end lies
            // right of this node, or, if this edge has a type, when the other edge's type is
            // greater; an UNSET other type (-2) never passes the second check.
            for (ListCell cell = neighbor.pred(); cell != null; cell = cell.pred()) {
              final Edge pendingEdge = (Edge) cell.getInfo();
              if (nodePosition[pendingEdge.source().index()] > source || type != UNSET_TYPE && outEdgeTypes[pendingEdge
                                                                                                       .index()] > type) {
                totalCrossings++;
              }
            }
            //crosses all edges unconditionally
            totalCrossings += endingEdges.size() + crossedEdges.size();
            //edges of the same type opened at this node do not cross
            switch (type) {
              case LEFT_TYPE:
                totalCrossings -= edgeTypeCounts[LEFT_TYPE + 2];
                break;
              case RIGHT_TYPE:
                totalCrossings -= edgeTypeCounts[RIGHT_TYPE + 2];
                break;
              case NEUTRAL_TYPE:
                totalCrossings -= edgeTypeCounts[NEUTRAL_TYPE + 2];
                break;
            }
          }
        }
      } else {
        // The type is tallied when the edge opens, so a later closing edge of this node with the
        // same type can subtract it.
        final byte type = outEdgeTypes[ind];
        edgeTypeCounts[type + 2]++;

        final Node otherNode = outEdge.target();
        if (nodeLayer[otherNode.index()] < 0) {
          //if the edge ends at a dummy node, track the other edge of the dummy node instead
          Edge inEdge = outEdge.nextInEdge() == null ? outEdge.prevInEdge() : outEdge.nextInEdge();
          // The cell of the dummy's other edge is what gets stored, so the arc closes when the
          // partner node reaches that edge.
          final ListCell endNext = edgeCells[inEdge.index()];
          crossedEdges.addLastCell(endNext);
          endNext.setInfo(inEdge);
        } else {
          //count the open edges to dummy nodes to the left
          totalCrossings += crossedEdges.size();

          endingEdges.addLastCell(edgeNext);
          edgeNext.setInfo(outEdge);
        }
      }
    }
    return totalCrossings;
  }

  /**
   * Mirror of countOutCrossings for the in-edges of one lower node: closing edges look in
   * recentEdges, the edges opened by upper nodes, and an in-edge from a dummy opens the dummy's
   * other out-edge as an arc to the partner in the lower layer.
   */
  private int countInCrossings(
      final Node node,
      final YList recentEdges,
      final YList crossedEdges,
      final YList endingNodes) {

    final int nodeInd = node.index();
    final int target = nodePosition[nodeInd];

    edgeTypeCounts[NEUTRAL_TYPE + 2] = edgeTypeCounts[RIGHT_TYPE + 2] = edgeTypeCounts[LEFT_TYPE + 2] = edgeTypeCounts[UNSET_TYPE + 2] =
                                           0;

    int totalCrossings = 0;
    for (Edge inEdge = node.firstInEdge(); inEdge != null; inEdge = inEdge.nextInEdge()) {
      final int ind = inEdge.index();
      final ListCell edgeNext = edgeCells[ind];
      if (edgeNext.getInfo() != null) {
        final Node otherNode = inEdge.source();
        final ListCell neighbor = edgeNext;
        if (nodeLayer[otherNode.index()] < 0) {
          crossedEdges.removeCell(neighbor);
          neighbor.setInfo(null);

          final ListCell nextNeighborCell = neighbor.succ();
          for (ListCell cell = nextNeighborCell; cell != null; cell = cell.succ()) {
            totalCrossings++;
          }
        } else {
          recentEdges.removeCell(neighbor);
          neighbor.setInfo(null);

          final int rank = inEdgeRanks[ind];
          final byte type = inEdgeTypes[ind];

          if (rank > 0) {
            //crosses all edges to the left
            for (ListCell cell = neighbor.pred(); cell != null; cell = cell.pred()) {
              totalCrossings++;
            }
            //crosses all edges unconditionally
            totalCrossings += endingNodes.size() + crossedEdges.size();
          } else {
            //crosses all edges to the left with higher position or type
            for (ListCell cell = neighbor.pred(); cell != null; cell = cell.pred()) {
              final Edge pendingEdge = (Edge) cell.getInfo();
              // Same rule as for out-edges, with the pending edge's lower end compared against
              // this node's position.
              if (nodePosition[pendingEdge.target().index()] > target || type != UNSET_TYPE && inEdgeTypes[pendingEdge
                                                                                                         .index()] > type) {
                totalCrossings++;
              }
            }
            //crosses all edges unconditionally
            totalCrossings += endingNodes.size() + crossedEdges.size();
            //edges of the same type opened at this node do not cross
            switch (type) {
              case LEFT_TYPE:
                totalCrossings -= edgeTypeCounts[LEFT_TYPE + 2];
                break;
              case RIGHT_TYPE:
                totalCrossings -= edgeTypeCounts[RIGHT_TYPE + 2];
                break;
              case NEUTRAL_TYPE:
                totalCrossings -= edgeTypeCounts[NEUTRAL_TYPE + 2];
                break;
            }
          }
        }
      } else {
        final byte type = inEdgeTypes[ind];
        edgeTypeCounts[type + 2]++;

        final Node otherNode = inEdge.source();
        if (nodeLayer[otherNode.index()] < 0) {
          //if the edge starts at a dummy node, track the other edge of the dummy node instead
          Edge outEdge = inEdge.nextOutEdge() == null ? inEdge.prevOutEdge() : inEdge.nextOutEdge();
          final ListCell endNext = edgeCells[outEdge.index()];

          crossedEdges.addLastCell(endNext);
          endNext.setInfo(outEdge);
        } else {
          //count the open edges to dummy nodes to the left
          totalCrossings += crossedEdges.size();

          endingNodes.addLastCell(edgeNext);
          edgeNext.setInfo(inEdge);
        }
      }
    }
    return totalCrossings;
  }

  /**
   * Runs the transposition sweep over all layers from the first to the last.
   */
  private byte sweepAllLayers(final int[] order) {
    return sweepLayers(0, nodeLayers.length - 1, order);
  }

  /**
   * Repeats a pass over the layers from startRank to endRank, descending when startRank is larger,
   * for as long as a strict-gain swap happens; the counter starts at 20 and is decremented before
   * the test, so at most 19 passes run. Before each layer is reordered, its in-edges are sorted by
   * leftOutOrder and its out-edges by rightOutOrder, since the pair costs read edges in list
   * order. Returns the OR of all flags.
   */
  private byte sweepLayers(int startRank, int endRank, final int[] order) {
    byte flag = 0;
    if (startRank <= endRank) {
      //keep sweeping while order changes
      boolean runAgain = true;
      int recursionCounter = 20;
      while (runAgain && --recursionCounter > 0) {
        runAgain = false;
        for (int rank = startRank; rank <= endRank; rank++) {
          final YList nodes = nodeLayers[rank];

          //assign the necessary edge order for the layer
          sortLayerEdges(nodes, leftOutOrder, rightOutOrder);
          byte result = reorderLayer(nodes, true, true, order);
          // Tie-break swaps do not set SWAPPED_FLAG, so only swaps with a strict cost gain trigger
          // another pass.
          runAgain |= (result & SWAPPED_FLAG) != 0;
          flag |= result;
        }
      }
    } else {
      boolean runAgain = true;
      int recursionCounter = 20;
      while (runAgain && --recursionCounter > 0) {
        runAgain = false;
        for (int rank = startRank; rank >= endRank; rank--) {
          final YList nodes = nodeLayers[rank];

          //assign the necessary edge order for the layer
          sortLayerEdges(nodes, leftOutOrder, rightOutOrder);
          byte result = reorderLayer(nodes, true, true, order);
          runAgain |= (result & SWAPPED_FLAG) != 0;
          flag |= result;
        }
      }
    }
    return flag;
  }

  /**
   * Runs a left-to-right pass and then a right-to-left pass of adjacent swaps; the
   * non-short-circuit OR makes both passes run even when the first one reports changes.
   */
  private byte reorderLayer(final YList nodes, final boolean includeInEdges, final boolean includeOutEdges,
                            final int[] order) {
    return (byte) (swapForwardPass(nodes, includeInEdges, includeOutEdges, order) |
                       swapBackwardPass(nodes, includeInEdges, includeOutEdges, order));
  }

  /**
   * Walks the layer left to right, comparing each node with its right neighbor. The cost of the
   * current order and of the swapped order comes from pairInCrossings and pairOutCrossings, and
   * the pair is swapped when that lowers the cost or, on a tie, by the crossingDelta rule. After a
   * swap the moved node sits in the cell that becomes the next left node, so one node can travel
   * several places right in a single pass.
   */
  private byte swapForwardPass(final YList nodes, final boolean includeInEdges, final boolean includeOutEdges,
                               final int[] order) {
    boolean swapped = false;
    boolean fired = false;
    boolean iFired = false;
    ListCell cell = nodes.firstCell();
    // Stops one short of the end, because each step reads a cell and its successor.
    for (int ind = 0; ind < nodes.size() - 1; ind++) {
      final ListCell left = cell;
      cell = left.succ();
      final Node upper = (Node) left.getInfo();
      final Node lower = (Node) cell.getInfo();

      //do not compute costs for nodes in different swimlanes
      if (swimLanes != null) {
        final int upperLane = swimLanes[upper.index()];
        final int lowerLane = swimLanes[lower.index()];
        // Nodes with two different assigned lanes are never exchanged; a node without a lane (-1)
        // may swap with any neighbor.
        if (upperLane >= 0 && lowerLane >= 0 && upperLane != lowerLane) {
          continue;
        }
      } else if (constraints != null) {
        //skip pairs rejected by the constraints
        if (constraints.isSwapForbidden(layoutGraph, upper, lower)) {
          continue;
        }
      }

      // Under grouping, only nodes with the same group node may swap, and nodes whose layout type
      // is 12 or 13 are not moved by a swap.
      if (groupingSupport.isActive()) {
        if (nodeData[lower.index()] == null || nodeData[upper.index()] == null ||
                nodeData[upper.index()].getGroupNode() != nodeData[lower.index()].getGroupNode()) {
          continue;
        }
        final byte upperType = nodeData[upper.index()].getType();
        final byte lowerType = nodeData[lower.index()].getType();
        if (upperType == 12 ||
                upperType == 13 ||
                lowerType == 12 ||
                lowerType == 13) {
          continue;
        }
      }

      int outCostA = 0;
      int outCostB = 0;
      // Cost A keeps upper left of lower, cost B swaps them. Each second call is made only when
      // both edge sides count or A is already positive; otherwise B stays 0, and a zero A then
      // goes to the tie-break below.
      if (includeInEdges) {
        outCostA = pairInCrossings(upper, lower, order);
        if (includeOutEdges || outCostA > 0) {
          outCostB = pairInCrossings(lower, upper, order);
        }
      }

      if (includeOutEdges) {
        outCostA += pairOutCrossings(upper, lower, order);
        if (includeInEdges || outCostA > 0) {
          outCostB += pairOutCrossings(lower, upper, order);
        }
      }

      if (outCostA < outCostB) {
        //don't swap
        continue;
      } else if (outCostA > outCostB) {
        //swap
        swapped = true;
        // Exchanging both the position values and the cell contents keeps order and the layer list
        // in agreement.
        int swap = order[upper.index()];
        order[upper.index()] = order[lower.index()];
        order[lower.index()] = swap;
        cell.setInfo(upper);
        left.setInfo(lower);
        // Records whether a swapped node had out- or in-edges, which tells callers that edges on
        // that side changed relative order.
        fired = (upper.outDegree() > 0 || lower.outDegree() > 0) || fired;
        iFired = (upper.inDegree() > 0 || lower.inDegree() > 0) || iFired;

        // Re-sorts the incident edges of both moved nodes, passing true for the node that moved
        // right and false for the one that moved left.
        sortIncidentEdges(upper, includeInEdges ? leftOutOrder : null, includeOutEdges ? rightOutOrder : null, true);

        sortIncidentEdges(lower, includeInEdges ? leftOutOrder : null, includeOutEdges ? rightOutOrder : null, false);
      } else {
        //use local crossing delta as tiebreaker
        final int keepCost = crossingDelta(upper, lower, true, true, order);
        final int swapCost = crossingDelta(lower, upper, true, true, order);
        if (swapCost < keepCost || swapCost == keepCost && (includeInEdges) && (includeOutEdges)) {
          int swap = order[upper.index()];
          order[upper.index()] = order[lower.index()];
          order[lower.index()] = swap;
          cell.setInfo(upper);
          left.setInfo(lower);
          fired = (upper.outDegree() > 0 || lower.outDegree() > 0) || fired;
          iFired = (upper.inDegree() > 0 || lower.inDegree() > 0) || iFired;

          sortIncidentEdges(upper, includeInEdges ? leftOutOrder : null, includeOutEdges ? rightOutOrder : null, true);

          sortIncidentEdges(lower, includeInEdges ? leftOutOrder : null, includeOutEdges ? rightOutOrder : null, false);
        }
      }
    }
    return (byte) ((swapped ? SWAPPED_FLAG : 0) | (iFired ? IN_CHANGED_FLAG : 0) | (fired ? OUT_CHANGED_FLAG : 0));
  }

  /**
   * Right-to-left mirror of swapForwardPass: here lower names the left node and upper the right
   * node of each pair. After a swap, the node that moved left becomes the right node of the next
   * pair, so it can keep moving left.
   */
  private byte swapBackwardPass(final YList nodes, final boolean includeInEdges, final boolean includeOutEdges,
                                final int[] order) {
    boolean swapped = false;
    boolean fired = false;
    boolean iFired = false;
    ListCell cell = nodes.lastCell();
    for (int ind = nodes.size() - 2; ind >= 0; ind--) {
      final ListCell left = cell;
      cell = cell.pred();
      final Node lower = (Node) cell.getInfo();
      final Node upper = (Node) left.getInfo();

      //do not compute costs for nodes in different swimlanes
      if (swimLanes != null) {
        final int lowerLane = swimLanes[lower.index()];
        final int upperLane = swimLanes[upper.index()];
        if (lowerLane >= 0 && upperLane >= 0 && lowerLane != upperLane) {
          continue;
        }
      } else if (constraints != null) {
        //skip pairs rejected by the constraints
        if (constraints.isSwapForbidden(layoutGraph, lower, upper)) {
          continue;
        }
      }

      if (groupingSupport.isActive()) {
        if (nodeData[upper.index()] == null || nodeData[lower.index()] == null ||
                nodeData[upper.index()].getGroupNode() != nodeData[lower.index()].getGroupNode()) {
          continue;
        }
        final byte lowerType = nodeData[lower.index()].getType();
        final byte upperType = nodeData[upper.index()].getType();
        if (lowerType == 12 ||
                lowerType == 13 ||
                upperType == 12 ||
                upperType == 13) {
          continue;
        }
      }

      int inCostA = 0;
      int inCostB = 0;
      if (includeInEdges) {
        // Cost A is the current order (lower left of upper), cost B the exchanged order.
        inCostA = pairInCrossings(lower, upper, order);
        if (includeOutEdges || inCostA > 0) {
          inCostB = pairInCrossings(upper, lower, order);
        }
      }

      if (includeOutEdges) {
        inCostA += pairOutCrossings(lower, upper, order);
        if (includeInEdges || inCostA > 0) {
          inCostB += pairOutCrossings(upper, lower, order);
        }
      }

      if (inCostA < inCostB) {
        //don't swap
        continue;
      } else if (inCostA > inCostB) {
        //swap
        swapped = true;
        int swap = order[lower.index()];
        order[lower.index()] = order[upper.index()];
        order[upper.index()] = swap;

        left.setInfo(lower);
        cell.setInfo(upper);
        fired = (lower.outDegree() > 0 || upper.outDegree() > 0) || fired;
        iFired = (lower.inDegree() > 0 || upper.inDegree() > 0) || iFired;
        // true goes with the node that moved right and false with the one that moved left, as in
        // the forward pass.
        sortIncidentEdges(lower, includeInEdges ? leftOutOrder : null, includeOutEdges ? rightOutOrder : null, true);
        sortIncidentEdges(upper, includeInEdges ? leftOutOrder : null, includeOutEdges ? rightOutOrder : null, false);
      } else {
        //use local crossing delta as tiebreaker
        final int keepCost = crossingDelta(lower, upper, true, true, order);
        final int swapCost = crossingDelta(upper, lower, true, true, order);
        if (swapCost < keepCost || swapCost == keepCost && (includeInEdges) && (includeOutEdges)) {
          //swap
          int swap = order[lower.index()];
          order[lower.index()] = order[upper.index()];
          order[upper.index()] = swap;

          left.setInfo(lower);
          cell.setInfo(upper);
          fired = (lower.outDegree() > 0 || upper.outDegree() > 0) || fired;
          iFired = (lower.inDegree() > 0 || upper.inDegree() > 0) || iFired;
          sortIncidentEdges(lower, includeInEdges ? leftOutOrder : null, includeOutEdges ? rightOutOrder : null, true);
          sortIncidentEdges(upper, includeInEdges ? leftOutOrder : null, includeOutEdges ? rightOutOrder : null, false);
        }
      }
    }
    return (byte) ((swapped ? SWAPPED_FLAG : 0) | (iFired ? IN_CHANGED_FLAG : 0) | (fired ? OUT_CHANGED_FLAG : 0));
  }

  /**
   * Restores the incident-edge order of a node after it moved. Each step relocates the last edge
   * (for true) or the first edge (for false) next to the opposite end of the list through
   * changeEdge, and the loop ends once the comparator no longer ranks the first edge after the
   * last. Only the two ends are compared, never the whole list.
   */
  private void sortIncidentEdges(
      final Node upper,
      final Comparator inOrder,
      final Comparator outOrder,
      final boolean isUpperLeft) {

    if (isUpperLeft) {
      if (inOrder != null && upper.inDegree() > 1) {
        Edge first = upper.firstInEdge();
        Edge last = upper.lastInEdge();
        while (inOrder.compare(first, last) > 0) {
          if (last.nextOutEdge() != null) {
            // Both reference edges share the moved edge's endpoints, so changeEdge keeps its
            // source and target and only repositions it: at the source it stays beside its own
            // neighbor, with the previous out-edge serving when there is no next one, and at this
            // node it moves relative to the first in-edge.
            layoutGraph.changeEdge(last, last.nextOutEdge(), first, 1, 1);
          } else {
            layoutGraph.changeEdge(last, last.prevOutEdge(), first, 0, 1);
          }
          last = upper.lastInEdge();
        }
      }

      if (outOrder != null && upper.outDegree() > 1) {
        Edge first = upper.firstOutEdge();
        Edge last = upper.lastOutEdge();
        while (outOrder.compare(first, last) > 0) {
          if (last.nextInEdge() != null) {
            // Same repositioning for out-edges, anchored at the target by the moved edge's own
            // in-list neighbor.
            layoutGraph.changeEdge(last, first, last.nextInEdge(), 1, 1);
          } else {
            layoutGraph.changeEdge(last, first, last.prevInEdge(), 1, 0);
          }
          last = upper.lastOutEdge();
        }
      }
    } else {
      if (inOrder != null && upper.inDegree() > 1) {
        Edge last = upper.lastInEdge();
        Edge first = upper.firstInEdge();
        while (inOrder.compare(first, last) > 0) {
          if (first.nextOutEdge() != null) {
            layoutGraph.changeEdge(first, first.nextOutEdge(), last, 1, 0);
          } else {
            layoutGraph.changeEdge(first, first.prevOutEdge(), last, 0, 0);
          }
          first = upper.firstInEdge();
        }
      }

      if (outOrder != null && upper.outDegree() > 1) {
        Edge last = upper.lastOutEdge();
        Edge first = upper.firstOutEdge();
        while (outOrder.compare(first, last) > 0) {
          if (first.nextInEdge() != null) {
            layoutGraph.changeEdge(first, last, first.nextInEdge(), 0, 1);
          } else {
            layoutGraph.changeEdge(first, last, first.prevInEdge(), 0, 0);
          }
          first = upper.firstOutEdge();
        }
      }
    }
  }

  /**
   * Tie-break measure for a pair: the sum of the in-side and out-side arc balances of upper,
   * ignoring arcs that join it to lower.
   */
  private int crossingDelta(final Node upper, final Node lower, final boolean containsIn, final boolean containsOut,
                            final int[] order) {
    int delta = 0;
    if (containsIn) {
      delta = inEdgeCrossingDelta(upper, lower, order);
    }
    if (containsOut) {
      delta += outEdgeCrossingDelta(upper, lower, order);
    }
    return delta;
  }

  /**
   * For each in-edge from a dummy, follows the dummy's other edge to its endpoint, a node in
   * upper's own layer, and adds +1 if that partner lies right of upper and -1 if left. Arcs to
   * lower are skipped because they join the pair being compared. Example: partners at positions 1
   * and 6 for upper at 4 give -1 + 1 = 0.
   */
  private int inEdgeCrossingDelta(final Node upper, final Node lower, final int[] order) {
    int localDelta = 0;

    final int upperOrder = order[upper.index()];
    for (Edge inEdge = upper.firstInEdge(); inEdge != null; inEdge = inEdge.nextInEdge()) {
      final Node candidate = inEdge.source();
      if (nodeLayer[candidate.index()] < 0) {
        Edge candidateNeighbor = inEdge.nextOutEdge() == null ? inEdge.prevOutEdge() : inEdge.nextOutEdge();
        Node candidateSuccessor = candidateNeighbor.target();
        if (candidateSuccessor != lower) {
          final int ordinalDelta = order[candidateSuccessor.index()] - upperOrder;

          localDelta += ordinalDelta > 0 ? 1 : ordinalDelta < 0 ? -1 : 0;
        }
      }
    }
    return localDelta;
  }

  /**
   * Same balance over out-edges to dummies, whose other in-edge leads back to the partner in
   * upper's layer.
   */
  private int outEdgeCrossingDelta(final Node upper, final Node lower, final int[] order) {
    int localDelta = 0;

    final int upperOrder = order[upper.index()];
    for (Edge outEdge = upper.firstOutEdge(); outEdge != null; outEdge = outEdge.nextOutEdge()) {
      final Node candidate = outEdge.target();
      if (nodeLayer[candidate.index()] < 0) {
        Edge candidateNeighbor = outEdge.nextInEdge() == null ? outEdge.prevInEdge() : outEdge.nextInEdge();
        Node candidateSuccessor = candidateNeighbor.source();
        if (candidateSuccessor != lower) {
          final int ordinalDelta = order[candidateSuccessor.index()] - upperOrder;
          localDelta += ordinalDelta > 0 ? 1 : ordinalDelta < 0 ? -1 : 0;
        }
      }
    }
    return localDelta;
  }

  /**
   * Counts crossings among the out-edges of a and b when a lies directly left of b, by merging
   * both out-lists in order and counting inversions. typeCounter holds the b-edges already passed,
   * and each a-edge placed before the current b-edge crosses all of them. Example: a to positions
   * 1 and 3, b to 0 and 2: 1 vs 0 passes b (counter 1), 1 vs 2 adds 1, 3 vs 2 passes b (counter
   * 2), and the leftover a-edge adds 2, giving 3. The merge relies on both lists already being
   * sorted.
   */
  private int pairOutCrossings(final Node a, final Node b, final int[] order) {
    Edge aEdge = a.firstOutEdge();
    Edge bEdge = b.firstOutEdge();
    int typeCounter = 0;
    int cost = 0;

    while (aEdge != null && bEdge != null) {
      boolean squareTest;
      // An edge to a dummy stands for an arc to a node of the same layer, so it is placed by where
      // that partner lies; aTest is true when a's partner is left of a.
      if (nodeLayer[aEdge.target().index()] < 0) {
        Edge anAN = aEdge.nextInEdge() == null ? aEdge.prevInEdge() : aEdge.nextInEdge();
        Node aN = anAN.source();
        // An arc between a and b themselves is left out, since it joins the pair being compared.
        if (aN == b) {
          //override test
          aEdge = aEdge.nextOutEdge();
          continue;
        }

        boolean aTest = order[aN.index()] < order[a.index()];
        if (nodeLayer[bEdge.target().index()] < 0) {
          Edge abNB = bEdge.nextInEdge() == null ? bEdge.prevInEdge() : bEdge.nextInEdge();
          Node bN = abNB.source();
          if (bN == a) {
            //override test
            bEdge = bEdge.nextOutEdge();
            continue;
          }

          boolean bTest = order[bN.index()] < order[b.index()];
          // Both arcs on the same side: the one whose partner lies further right goes first. Equal
          // partners fall back to side type and rank: a goes first unless its type is smaller or,
          // on equal types with both ranks positive, its rank is smaller, and it also goes first
          // when either type is unset.
          if (bTest == aTest) {
            int aId = anAN.index();
            int bId = abNB.index();
            int neighborOrder = order[aN.index()] - order[bN.index()];
            if (neighborOrder != 0) {
              squareTest = neighborOrder > 0;
            } else {
              byte aType = outEdgeTypes[aId];
              byte bType = outEdgeTypes[bId];
              boolean firstTiebreaker = true;
              if (aType != UNSET_TYPE && bType != UNSET_TYPE) {
                if (aType < bType) {
                  firstTiebreaker = false;
                } else if (aType == bType) {
                  int aRank = outEdgeRanks[aId];
                  int bRank = outEdgeRanks[bId];
                  if (aRank != 0 && bRank != 0) {
                    if (aRank < bRank) {
                      firstTiebreaker = false;
                    }
                  }
                }
              }
              squareTest = firstTiebreaker;
            }
          } else {
            // Arcs on opposite sides: a's arc goes first exactly when it leads left.
            squareTest = aTest;
          }
        } else {
          //bEdge ends at a real node so no ordering is established for aEdge to pass directly
          squareTest = aTest;
        }
      } else if (nodeLayer[bEdge.target().index()] < 0) {
        Edge abNB = bEdge.nextInEdge() == null ? bEdge.prevInEdge() : bEdge.nextInEdge();
        Node bN = abNB.source();
        if (bN == a) {
          //override test
          bEdge = bEdge.nextOutEdge();
          continue;
        }

        // A real a-edge against an arc of b: the a-edge goes first when b's partner is at or right
        // of a.
        squareTest = order[bN.index()] >= order[a.index()];
      } else {
        // Two real edges compare by target position. Equal targets fall back to the in-side types
        // and ranks, where a goes first unless its type is greater or, with both ranks positive,
        // its rank is greater.
        int u = order[aEdge.target().index()];
        int v = order[bEdge.target().index()];
        if (u == v) {
          //concurrent edges
          int aId = aEdge.index();
          int bId = bEdge.index();
          byte aType = inEdgeTypes[aId];
          byte bType = inEdgeTypes[bId];
          boolean secondTiebreaker = true;
          if (aType != UNSET_TYPE && bType != UNSET_TYPE) {
            if (aType > bType) {
              secondTiebreaker = false;
            } else if (aType == bType) {
              int aRank = inEdgeRanks[aId];
              int bRank = inEdgeRanks[bId];
              if (aRank != 0 && bRank != 0) {
                if (aRank > bRank) {
                  secondTiebreaker = false;
                }
              }
            }

          }
          squareTest = secondTiebreaker;

        } else {
          squareTest = u < v;
        }
      }

      if (squareTest) {
        cost += typeCounter;
        aEdge = aEdge.nextOutEdge();
      } else {
        typeCounter++;
        bEdge = bEdge.nextOutEdge();
      }
    }

    // Remaining a-edges come after every b-edge that was passed, so each adds typeCounter, except
    // an arc leading to b itself; if no b-edge was passed, nothing is added.
    if (typeCounter > 0) {
      while (aEdge != null) {

        boolean routedTest;
        if (nodeLayer[aEdge.target().index()] < 0) {
          Edge anAN = aEdge.nextInEdge() == null ? aEdge.prevInEdge() : aEdge.nextInEdge();
          Node aN = anAN.source();

          routedTest = aN != b;
        } else {
          routedTest = true;
        }

        if (routedTest) {
          cost += typeCounter;
        }

        aEdge = aEdge.nextOutEdge();
      }
    }
    return cost;
  }

  /**
   * Mirror of pairOutCrossings over the in-edges of a and b, with arcs recognized by a dummy
   * source and equal sources decided by the out-side types and ranks.
   */
  private int pairInCrossings(final Node a, final Node b, final int[] order) {
    Edge AN = a.firstInEdge();
    Edge BN = b.firstInEdge();
    int typeCounter = 0;

    int cost = 0;

    while (AN != null && BN != null) {
      boolean squareTest;
      if (nodeLayer[AN.source().index()] < 0) {
        Edge anAN = AN.nextOutEdge() == null ? AN.prevOutEdge() : AN.nextOutEdge();
        Node aN = anAN.target();
        if (aN == b) {
          //override test
          AN = AN.nextInEdge();
          continue;
        }

        boolean aTest = order[aN.index()] < order[a.index()];
        if (nodeLayer[BN.source().index()] < 0) {
          Edge abNB = BN.nextOutEdge() == null ? BN.prevOutEdge() : BN.nextOutEdge();
          Node bN = abNB.target();
          if (bN == a) {
            //override test
            BN = BN.nextInEdge();
            continue;
          }

          boolean bTest = order[bN.index()] < order[b.index()];

          if (bTest == aTest) {
            int aId = anAN.index();
            int bId = abNB.index();
            int neighborOrder = order[aN.index()] - order[bN.index()];
            if (neighborOrder != 0) {
              squareTest = neighborOrder > 0;
            } else {
              byte aType = inEdgeTypes[aId];
              byte bType = inEdgeTypes[bId];
              boolean firstTiebreaker = true;
              if (aType != UNSET_TYPE && bType != UNSET_TYPE) {
                if (aType < bType) {
                  firstTiebreaker = false;
                } else if (aType == bType) {
                  int aRank = inEdgeRanks[aId];
                  int bRank = inEdgeRanks[bId];
                  if (aRank != 0 && bRank != 0) {
                    if (aRank < bRank) {
                      firstTiebreaker = false;
                    }
                  }
                }
              }
              squareTest = firstTiebreaker;
            }
          } else {
            squareTest = aTest;
          }
        } else {
          //BN starts at a real node so no ordering is established for AN to pass directly
          squareTest = aTest;
        }
      } else if (nodeLayer[BN.source().index()] < 0) {
        Edge abNB = BN.nextOutEdge() == null ? BN.prevOutEdge() : BN.nextOutEdge();
        Node bN = abNB.target();
        if (bN == a) {
          //override test
          BN = BN.nextInEdge();
          continue;
        }

        squareTest = order[bN.index()] >= order[a.index()];
      } else {
        int u = order[AN.source().index()];
        int v = order[BN.source().index()];
        if (u == v) {
          //concurrent edges
          int aId = AN.index();
          int bId = BN.index();
          byte aType = outEdgeTypes[aId];
          byte bType = outEdgeTypes[bId];
          boolean secondTiebreaker = true;
          if (aType != UNSET_TYPE && bType != UNSET_TYPE) {
            if (aType > bType) {
              secondTiebreaker = false;
            } else if (aType == bType) {
              int aRank = outEdgeRanks[aId];
              int bRank = outEdgeRanks[bId];
              if (aRank != 0 && bRank != 0) {
                if (aRank > bRank) {
                  secondTiebreaker = false;
                }
              }
            }
          }
          squareTest = secondTiebreaker;
        } else {
          squareTest = u < v;
        }
      }

      if (squareTest) {
        cost += typeCounter;
        AN = AN.nextInEdge();
      } else {
        typeCounter++;
        BN = BN.nextInEdge();
      }
    }

    if (typeCounter > 0) {
      while (AN != null) {
        boolean routedTest;
        if (nodeLayer[AN.source().index()] < 0) {
          Edge anAN = AN.nextOutEdge() == null ? AN.prevOutEdge() : AN.nextOutEdge();
          Node aN = anAN.target();

          routedTest = aN != b;
        } else {
          routedTest = true;
        }

        if (routedTest) {
          cost += typeCounter;
        }
        AN = AN.nextInEdge();
      }
    }
    return cost;
  }

  /**
   * Reads grouping support and order constraints from the graph's data providers; constraints may
   * be null, while grouping support is used unconditionally. The layering is copied into
   * nodeLayers with dummies for same-layer edges and then optimized. The finally block always
   * restores lane or constraint order, removes the dummies and clears the scratch fields, and only
   * then is each layer's node order set from nodeLayers.
   */
  public void sequenceNodeLayers(LayoutGraph layoutGraph, Layers layers, LayoutDataProvider ldp, ItemFactory factory) {
    groupingSupport = (GroupingSupport) layoutGraph.getDataProvider(HierarchicLayouter.groupingSupportDpKey).get(layoutGraph);
    constraints = (NodeOrderConstraints) layoutGraph.getDataProvider(HierarchicLayouter.constraintSupportDpKey).get(layoutGraph);
    nodeLayers = new YList[layers.size()];

    int maxNodeCount = 0;
    List createdNodes = new ArrayList(); //track created nodes for removal at the end
    {
      // Half the sum of the per-node same-layer edge counts is reserved as extra indices for the
      // dummies created below, one for each edge found at its source.
      int sameLayerEdges = 0;
      for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
        final NodeData nodeData = ldp.getNodeData(nc.node());
        sameLayerEdges += nodeData.sameLayerEdgeCount();
      }

      //replace all same layer edges with a pair of dummy edges and a middle node
      nodeLayer = new int[layoutGraph.N() + sameLayerEdges / 2];
      nodePosition = new int[layoutGraph.N() + sameLayerEdges / 2];

      // Layout data is cached by node index only under grouping, where the swap passes read it.
      if (groupingSupport.isActive()) {
        nodeData = new NodeData[layoutGraph.N() + sameLayerEdges / 2];
        for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
          final NodeData nData = ldp.getNodeData(nc.node());
          nodeData[nc.node().index()] = nData;
        }
      }
    }
    for (int i = 0; i < layers.size(); i++) {
      nodeLayers[i] = new YList();
      int j = 0;
      // j is the node's position in the incoming layer order and becomes its initial nodePosition.
      for (ListCell cell = layers.getLayer(i).getList().firstCell(); cell != null; cell = cell.succ(), j++) {
        final Node node = (Node) cell.getInfo();

        NodeData nd = ldp.getNodeData(node);
        if (nd.sameLayerEdgeCount() > 0) {
          for (ListCell scCell = nd.getFirstSameLayerEdgeCell(); scCell != null; scCell = scCell.succ()) {
            final Edge sameLayerEdge = (Edge) scCell.getInfo();
            final EdgeData ed = ldp.getEdgeData(sameLayerEdge);
            // Only the edge's source end creates a dummy, so a same-layer edge met again at its
            // target adds nothing.
            if (sameLayerEdge.source() == node) {
              final Node dummy = layoutGraph.createNode();
              createdNodes.add(dummy);
              int maxDegree;
              // The two branches attach the dummy in opposite directions depending on the edge's
              // side; the target's in- or out-degree feeds the maximum degree used to size
              // sortBuffer.
              if (ed.isUpperSameLayerEdge()) {
                factory.createReverseDummyEdge(dummy, node, sameLayerEdge, false, true);
                factory.createDummyEdge(dummy, sameLayerEdge.target(), sameLayerEdge, false, true);

                maxDegree = Math.max(maxNodeCount, sameLayerEdge.target().inDegree());
              } else {
                factory.createDummyEdge(node, dummy, sameLayerEdge, true, false);
                factory.createReverseDummyEdge(sameLayerEdge.target(), dummy, sameLayerEdge, true, false);
                maxDegree = Math.max(maxNodeCount, sameLayerEdge.target().outDegree());
              }

              // Kept at 2 or more once a dummy exists.
              maxNodeCount = Math.max(2, maxDegree);

              // The dummy stays out of nodeLayers; its -1 position and negative layer identify it
              // as a dummy everywhere else.
              nodePosition[dummy.index()] = -1;
              nodeLayer[dummy.index()] = -(i + 1);
            }
          }
        }
        maxNodeCount = Math.max(maxNodeCount, Math.max(node.inDegree(), node.outDegree()));
        nodeLayers[i].addLast(node);

        nodePosition[node.index()] = j;
        nodeLayer[node.index()] = i;
      }
    }

    //initialize the working members
    pendingNodes = new YList();
    pendingEdges = new YList();
    removedEdges = new YList();
    addedEdges = new YList();

    // nodeCount now includes the dummies, so nodeValues covers their indices as well.
    nodeBuffer = new Node[layoutGraph.nodeCount()];
    nodeValues = new float[layoutGraph.nodeCount()];
    edgeCells = new ListCell[layoutGraph.E()];
    YList tmp = new YList();
    // Each addFirst/pop pair leaves a detached cell holding null; the counting code later links it
    // into and out of the open lists with addLastCell and removeCell, with no new allocation.
    for (int i = layoutGraph.E() - 1; i >= 0; i--) {
      edgeCells[i] = tmp.addFirst(null);
      tmp.pop();
    }
    // Two spare slots above the largest degree seen.
    sortBuffer = new float[maxNodeCount + 2];

    valueComparator = new NodeValueComparator(nodeValues);

    // Swim lanes take precedence over constraints; either way every layer starts sorted by the
    // required order, and sortLayer renumbers the positions.
    if (assignSwimLanes(layoutGraph, nodeLayers, ldp)) {
      swimLaneComparator = new AbstractComparatorProvider.NodeRankComparator(swimLanes);
      for (int i = 0; i < nodeLayers.length; i++) {
        sortLayer(nodeLayers[i], nodePosition, swimLaneComparator);
      }
    } else if (constraints != null) {
      //compute initial constraint span
      nodeSpan = new int[layoutGraph.nodeCount()];
      nodeMinimum = new int[layoutGraph.nodeCount()];
      constraints.prepare(layoutGraph, ldp, false);
      constraints.computePositionRanges(layoutGraph, nodeMinimum, nodeSpan);
      constraintComparator = constraints.createNodeComparator(layoutGraph, nodeLayers, nodePosition);
      //enforce constraint
      for (int i = 0; i < nodeLayers.length; i++) {
        sortLayer(nodeLayers[i], nodePosition, constraintComparator);
      }
    }

    this.layoutGraph = layoutGraph;
    try {

      // Side types and ranks are set up here, so everything that uses the edge comparators must
      // come after this call.
      AbstractComparatorProvider isc = createContext(layoutGraph, layers, ldp, nodePosition, nodeLayer);

      leftInOrder = isc.getSideFirstComparator(false);
      rightInOrder = isc.getSideFirstComparator(true);
      rightOutOrder = isc.getSideLastComparator(true);
      leftOutOrder = isc.getSideLastComparator(false);

      // totalCrossings sorts all in-edges by leftInOrder and all out-edges by rightInOrder before
      // counting.
      activeInOrder = leftInOrder;
      activeOutOrder = rightInOrder;

      long endTime = System.currentTimeMillis() + getMaximalDuration();

      // A fixed seed makes the random choices repeat from run to run; only the time limit can
      // change how many rounds run.
      YRandom upperRandom = new YRandom(666L);

      //initial ordering of the layers
      perturbLayers(layoutGraph, nodeLayers, nodePosition, null);
      // The first order comes from a DFS without randomness that starts at the first node of the
      // first non-empty layer; grouping then arranges it.
      groupingSupport.arrangeLayers(nodeLayers, nodePosition, true);
      // bestOrder holds the positions of the best order found across rounds, and lowerBound its
      // crossing count.
      int[] bestOrder = new int[nodePosition.length];
      int lowerBound = 0;
      int optimized = optimizeOrder(upperRandom);
      lowerBound = optimized;
      copyArray(nodePosition, bestOrder);

      // Extra rounds run only with time left and at least one crossing; a crossing-free order is
      // kept as it is.
      if (System.currentTimeMillis() < endTime && lowerBound > 0) {
        int rounds = 0;
        while (rounds < randomizationRounds && lowerBound > 0 && System.currentTimeMillis() < endTime) {

          // Rounds alternate in pairs: rounds 0, 1, 4, 5, ... restart from a randomized DFS order,
          // and rounds 2, 3, 6, 7, ... from random weights.
          if ((rounds & 3) < 2) {
            perturbLayers(layoutGraph, nodeLayers, nodePosition, upperRandom);
          } else {
            if (swimLanes != null || constraints != null) {
              if (swimLanes != null) {
                for (int i = 0; i < nodeValues.length; i++) {
                  final int lane = swimLanes[i];
                  // Lane-less nodes get a value anywhere in [0, 2 * (maxSwimLane + 1)), lane nodes
                  // a value in [2 * (lane + 1), 2 * (lane + 1) + 1), so lane 0 gets [2, 3), lane 1
                  // gets [4, 5), and lanes stay in order.
                  if (lane < 0) {
                    nodeValues[i] = upperRandom.nextFloat() * (maxSwimLane + 1) * 2;
                  } else {
                    nodeValues[i] = upperRandom.nextFloat() + (lane + 1) * 2;
                  }
                }
              } else { //constraints != null
                for (int i = 0; i < nodeValues.length; i++) {
                  // Each value is drawn from the node's allowed range [minimum, minimum + span).
                  nodeValues[i] = upperRandom.nextFloat() * nodeSpan[i] + nodeMinimum[i];
                }
              }
              for (int i = 0; i < nodeLayers.length; i++) {
                sortLayer(nodeLayers[i], nodePosition, valueComparator);
              }

            } else {
              for (int i = 0; i < nodeValues.length; i++) {
                nodeValues[i] = upperRandom.nextFloat();
              }
              for (int i = 0; i < nodeLayers.length; i++) {
                sortLayer(nodeLayers[i], nodePosition, valueComparator);
              }
            }
          }

          groupingSupport.arrangeLayers(nodeLayers, nodePosition, true);
          int reducedCost = optimizeOrder(upperRandom);
          // Only a strictly lower count replaces the stored best order.
          if (reducedCost < lowerBound) {
            copyArray(nodePosition, bestOrder);
            lowerBound = reducedCost;
          }
          rounds++;
        }
        // The layers return to the best order found, which may still be the one from the first
        // optimization.
        restoreOrder(bestOrder);
      }
      // A final transposition sweep over the chosen order; unlike the sweep inside performSweep,
      // it runs even when grouping is active.
      if (transpositionEnabled) {
        sweepAllLayers(nodePosition);
      }
    } finally {
      {  //restore the order required by swim lanes or constraints
        // Runs even after an exception, so the layers respect lanes or constraints; the constraint
        // comparator is rebuilt from the final positions before sorting, and the constraints are
        // released afterwards.
        if (this.swimLaneComparator != null) {
          for (int i = 0; i < nodeLayers.length; i++) {
            sortLayer(nodeLayers[i], nodePosition, swimLaneComparator);
          }
        } else if (constraints != null) {
          constraintComparator = constraints.createNodeComparator(layoutGraph, nodeLayers, nodePosition);

          //enforce constraint
          for (int i = 0; i < nodeLayers.length; i++) {
            sortLayer(nodeLayers[i], nodePosition, constraintComparator);
          }
          constraints.release(layoutGraph, ldp, false);
        }
      }

      // Removing each dummy also drops the edges attached to it.
      for (int i = 0; i < createdNodes.size(); i++) {
        layoutGraph.removeNode((Node) createdNodes.get(i));
      }

      this.layoutGraph = null;

      //reset the working members
      nodePosition = null;

      removedEdges = null;
      addedEdges = null;

      pendingNodes = null;
      pendingEdges = null;
      nodeValues = null;
      edgeCells = null;
      sortBuffer = null;
      nodeBuffer = null;
      outEdgeTypes = null;
      inEdgeTypes = null;

      valueComparator = null;

      outEdgeRanks = null;
      inEdgeRanks = null;

      leftInOrder = null;
      rightInOrder = null;
      rightOutOrder = null;
      leftOutOrder = null;

      activeInOrder = null;
      activeOutOrder = null;

      swimLaneComparator = null;
      swimLanes = null;
    }


    // The node order is written back only after the dummies are gone; nodeLayers never held them,
    // so each layer receives exactly its own nodes.
    if (nodeLayers != null) {
      for (int i = 0; i < layers.size(); i++) {
        Layer layer = layers.getLayer(i);
        layer.setNodeOrder(nodeLayers[i]);
      }
      groupingSupport.orderSequencedLayers(layers);
    }
    nodeLayers = null;
  }

  /**
   * Collects the swim lane index of each node.
   *
   * @param graph    the current graph
   * @param layers   the layering
   * @param provider the source of data of the graph elements
   * @return <code>true</code> if swim lanes are used and the highest lane index is greater than 0
   */
  boolean assignSwimLanes(final Graph graph, final YList[] layers, final LayoutDataProvider provider) {
    // Every node starts without a lane (-1), dummies included; they are not in the layers, so they
    // never get one.
    final int[] lanes = new int[graph.N()];
    for (int i = 0; i < lanes.length; i++) {
      lanes[i] = -1;
    }
    int swimLaneCount = 0;
    int max = -1;
    for (int i = 0; i < layers.length; i++) {
      for (ListCell cell = layers[i].firstCell(); cell != null; cell = cell.succ()) {
        final Node node = (Node) cell.getInfo();
        final SwimLaneDescriptor descriptor = provider.getNodeData(node).getSwimLaneDescriptor();
        if (descriptor != null) {
          swimLaneCount++;
          final int lane = descriptor.getComputedLaneIndex();
          lanes[node.index()] = lane;
          max = Math.max(max, lane);
        }
      }
    }

    // Lanes count only when at least one node has a descriptor and some lane index exceeds 0; if
    // every described node is in lane 0, lane handling is switched off.
    if (swimLaneCount > 0 && max > 0) {
      this.swimLanes = lanes;
      this.maxSwimLane = max;
      return true;
    } else {
      this.swimLanes = null;
      this.maxSwimLane = -1;
      return false;
    }
  }

  /**
   * Reorders the nodes of each layer in depth first order. If a random generator is given, the search starts
   * at a random node and the edge order is randomized.
   *
   * @param upperGraph  the current graph
   * @param layers      the current layering
   * @param order       the position map
   * @param upperRandom the random generator, may be <code>null</code>
   */
  void perturbLayers(Graph upperGraph, YList[] layers, int[] order, YRandom upperRandom) {


    Node startNode = null;
    // cells and nodeRanks map each node to its list cell and to its layer index plus one; 0 marks
    // a node in no layer, such as a dummy, and the DFS visit skips it.
    final ListCell[] cells = new ListCell[upperGraph.N()];
    final int[] nodeRanks = new int[upperGraph.N()];
    for (int i = 0; i < layers.length; i++) {
      final YList nodes = layers[i];
      if (startNode == null && !nodes.isEmpty()) {
        startNode = (Node) nodes.first();
      }
      for (ListCell cell = nodes.firstCell(); cell != null; cell = cell.succ()) {
        final Node n = (Node) cell.getInfo();
        cells[n.index()] = cell;
        nodeRanks[n.index()] = i + 1;
      }
    }

    if (upperRandom != null) {
      // Picks the rnd-th node in the graph's node order as the DFS start, so any node, dummies
      // included, may be chosen.
      int rnd = upperRandom.nextInt(upperGraph.N());

      for (NodeCursor nc = upperGraph.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        if (rnd == 0) {
          startNode = n;
          break;
        }
        rnd--;
      }
      randomizeEdgeOrder(upperGraph, upperRandom);
      // Positions are zeroed here; every branch at the end of this method writes new ones.
      Arrays.fill(order, 0);
    }

    //order the edges by their types
    upperGraph.sortEdges(new AbstractComparatorProvider.EdgeSideComparator(inEdgeTypes),
                         new AbstractComparatorProvider.EdgeSideComparator(outEdgeTypes));

    // Each node is moved to the end of its layer when first visited, so every layer ends up in DFS
    // discovery order.
    final Dfs dfs = new Dfs() {
      public void preVisit(Node node, int length) {
        final ListCell cell = cells[node.index()];
        final int rank = nodeRanks[node.index()] - 1;
        if (rank >= 0) {
          final YList nodes = layers[rank];
          nodes.removeCell(cell);
          nodes.addLastCell(cell);
        }
      }
    };
    // Undirected search that continues at unvisited nodes, so nodes outside the start node's
    // component are visited too.
    dfs.setDirectedMode(false);
    dfs.setLookFurtherMode(true);
    dfs.start(upperGraph, startNode);

    // Lanes or constraints re-sort the DFS order; otherwise positions are simply renumbered from
    // the new list order.
    if (this.swimLaneComparator != null) {
      for (int i = 0; i < layers.length; i++) {
        sortLayer(layers[i], order, swimLaneComparator);
      }
    } else if (constraints != null) {
      constraintComparator = constraints.createNodeComparator(upperGraph, layers, order);
      for (int i = 0; i < layers.length; i++) {
        sortLayer(layers[i], order, constraintComparator);
      }
    } else {
      for (int i = 0; i < layers.length; i++) {
        YList nodes = layers[i];
        this.assignIndices(nodes, order);
      }
    }
  }

  /**
   * Runs sweeps until two worse results or six equal results have been seen, or no crossings
   * remain; the counters are never reset, and the sweep start alternates between the upper and
   * lower half. Example: results 10, 8, 8, 9, 7, 9 give one idle and two punishments, so it stops
   * and returns 7. The best order is restored only when the last result was worse than the best
   * one.
   */
  private int optimizeOrder(YRandom upperRandom) {
    // Throws when the layout run has been asked to abort.
    AlgorithmAbortedException.check();

    boolean improved = false;
    int bestSolution = Integer.MAX_VALUE;
    int previousFitness = Integer.MAX_VALUE;
    int[] bestOrder = new int[nodePosition.length];

    int sweep = upperRandom.nextInt(2);

    int punishment = 0;
    int idle = 0;
    while (punishment < 2 && idle < 6 && bestSolution > 0) {
      previousFitness = performSweep(sweep, upperRandom);

      if (previousFitness < bestSolution) {
        improved = true;
        bestSolution = previousFitness;
        copyArray(nodePosition, bestOrder);
      } else if (previousFitness > bestSolution) {
        punishment++;
      } else {
        idle++;
      }
      sweep = (sweep + 1) % 2;
    }

    if (improved) {
      if (previousFitness > bestSolution) {
        restoreOrder(bestOrder);
      }
    }
    return bestSolution;
  }

  /**
   * Sorts the in-edges, the out-edges or both of every node of one layer; a null comparator leaves
   * that side as it is.
   */
  private void sortLayerEdges(final YList layer, final Comparator inOrder, final Comparator outOrder) {
    if (inOrder != null || outOrder != null) {
      for (ListCell cell = layer.firstCell(); cell != null; cell = cell.succ()) {
        final Node node = (Node) cell.getInfo();
        if (inOrder != null) {
          node.sortInEdges(inOrder);
        }
        if (outOrder != null) {
          node.sortOutEdges(outOrder);
        }
      }
    }
  }

  /**
   * Graph-wide edge sort, skipped when both comparators are null.
   */
  private void sortGraphEdges(final Graph localGraph, final Comparator inOrder, final Comparator outOrder) {
    if (inOrder != null || outOrder != null) {
      localGraph.sortEdges(inOrder, outOrder);
    }
  }

  /**
   * Performs one sweep in both directions starting from a random layer and returns the resulting number of crossings.
   */
  private int performSweep(int direction, Random upperRandom) {
    // With n layers, UPPER_HALF_SWEEP starts at a layer in [0, (n - 1) / 2] and LOWER_HALF_SWEEP
    // in [n / 2, n - 1]; with n = 5, upper picks 0 to 2 and lower 2 to 4.
    int topRank = 0;
    if (direction == UPPER_HALF_SWEEP) { //start in the upper half
      topRank = upperRandom.nextInt(nodeLayers.length) / 2;
    } else if (direction == LOWER_HALF_SWEEP) { //start in the lower half
      topRank = (nodeLayers.length + upperRandom.nextInt(nodeLayers.length)) / 2;
    } else if (direction == ANY_SWEEP) { //start anywhere
      topRank = upperRandom.nextInt(nodeLayers.length);
    }

    // The start layer keeps its order apart from grouping; layers with a smaller index are then
    // ordered against the layer after them and layers with a larger index against the layer before
    // them, moving outward.
    groupingSupport.arrangeLayer(topRank);

    //sequence nodes
    for (int rank = topRank - 1; rank >= 0; rank--) {
      barycenterSweepUp(nodeLayers, rank, nodePosition);
    }
    for (int rank = topRank + 1; rank < nodeLayers.length; rank++) {
      barycenterSweepDown(nodeLayers, rank, nodePosition);
    }

    if (transpositionEnabled && (!(groupingSupport.isActive())
        || groupTranspositionEnabled)) {
      sweepAllLayers(nodePosition);
    }

    return totalCrossings();
  }

  /**
   * Orders layers[rank] by weights computed from its in-edges, that is from layers[rank - 1],
   * whose order stays fixed; here lower is that fixed preceding layer and upper the layer being
   * ordered. Weights get a tie term from the current position, then lane or constraint offsets,
   * and the layer is sorted by them, through groupingSupport when grouping is active.
   */
  void barycenterSweepDown(final YList[] layers, final int rank, final int[] order) {
    final YList lower = layers[rank - 1];
    final YList upper = layers[rank];
    final int lowerSize = lower.size();
    final int upperSize = upper.size();
    float maxValue = 1.0f;
    for (ListCell cell = upper.firstCell(); cell != null; cell = cell.succ()) {
      final Node node = (Node) cell.getInfo();
      final int nodeIndex = node.index();

      // The weight lies roughly in the position range of the fixed layer; the small term added
      // after it, position / (lowerSize * 200), keeps the current order among equal weights, e.g.
      // position 5 with lowerSize 10 adds 0.0025.
      switch (this.weightHeuristic) {
        case BARYCENTER_HEURISTIC:
          nodeValues[nodeIndex] = computeBarycenter(node, upperSize, false, lowerSize, order);
          break;
        case MEDIAN_HEURISTIC:
          nodeValues[nodeIndex] = computeMedian(node, upperSize, false, lowerSize, order);
          break;
      }

      //apply secondary order
      nodeValues[nodeIndex] += (float) order[nodeIndex] / (lowerSize * 200);

      // Lane nodes are shifted into bands 2 * (lowerSize + 1) wide per lane, so lane order comes
      // first; e.g. with lowerSize 4, lane 0 adds 10 and lane 1 adds 20. Lane-less weights are
      // instead scaled by 2 * (maxSwimLane + 1).
      if (this.swimLanes != null) {
        final int lane = swimLanes[nodeIndex];
        if (lane < 0) {
          this.nodeValues[nodeIndex] = 2 * this.nodeValues[nodeIndex] * (this.maxSwimLane + 1);
        } else {
          this.nodeValues[nodeIndex] += (lane + 1) * (lowerSize + 1) * 2;
        }
      }

      // maxValue, at least 1, is the largest weight and is used below to normalize for
      // constraints.
      if (maxValue < this.nodeValues[nodeIndex]) {
        maxValue = this.nodeValues[nodeIndex];
      }
    }

    // Divides each weight by the largest one and maps it into the node's allowed range, e.g.
    // weight 3 with max 6, minimum 2 and span 4 gives 3 / 6 * 4 + 2 = 4.
    if (this.constraints != null) {
      //transform computed relative value to an absolute value within constraints
      for (ListCell cell = upper.firstCell(); cell != null; cell = cell.succ()) {
        final Node node = (Node) cell.getInfo();
        final int ind = node.index();
        this.nodeValues[ind] = this.nodeValues[ind] / maxValue * this.nodeSpan[ind] + this.nodeMinimum[ind];
      }
    }
    if (groupingSupport.isActive()) {
      groupingSupport.sortLayer(upper, rank, nodeValues, order);
    } else {
      sortLayer(upper, order, valueComparator);
    }

    // Local transpositions on the freshly sorted layer consider only its in-edges; afterwards the
    // fixed layer's out-edges are re-sorted with rightInOrder, since positions have changed.
    if (transpositionEnabled && (!(groupingSupport.isActive())
        || groupTranspositionEnabled)) {
      sortLayerEdges(upper, leftOutOrder, null);
      reorderLayer(upper, true, false, order);
      sortLayerEdges(lower, null, rightInOrder);
    }
  }

  /**
   * Mirror of barycenterSweepDown: orders layers[rank] by its out-edges into layers[rank + 1],
   * which stays fixed; upper0 is that fixed following layer, upper1 the layer being ordered, and
   * lower its size.
   */
  void barycenterSweepUp(final YList[] layers, final int rank, final int[] order) {
    final YList upper0 = layers[rank + 1];
    final YList upper1 = layers[rank];
    final int upperSize = upper0.size();
    final int lower = upper1.size();
    float maxValue = 1.0f;
    for (ListCell cell = upper1.firstCell(); cell != null; cell = cell.succ()) {
      final Node node = (Node) cell.getInfo();
      final int nodeIndex = node.index();
      switch (this.weightHeuristic) {
        case BARYCENTER_HEURISTIC:
          nodeValues[nodeIndex] = computeBarycenter(node, lower, true, upperSize, order);
          break;
        case MEDIAN_HEURISTIC:
          nodeValues[nodeIndex] = computeMedian(node, lower, true, upperSize, order);
          break;
      }

      //apply secondary order
      nodeValues[nodeIndex] += (float) order[nodeIndex] / (upperSize * 200);

      if (this.swimLanes != null) {
        final int lane = swimLanes[nodeIndex];
        if (lane < 0) {
          this.nodeValues[nodeIndex] = 2 * this.nodeValues[nodeIndex] * (this.maxSwimLane + 1);
        } else {
          this.nodeValues[nodeIndex] += (lane + 1) * (upperSize + 1) * 2;
        }
      }

      if (maxValue < this.nodeValues[nodeIndex]) {
        maxValue = this.nodeValues[nodeIndex];
      }
    }
    if (this.constraints != null) {
      //transform computed relative value to an absolute value within constraints
      for (ListCell cell = upper1.firstCell(); cell != null; cell = cell.succ()) {
        final Node node = (Node) cell.getInfo();
        final int ind = node.index();
        this.nodeValues[ind] = this.nodeValues[ind] / maxValue * this.nodeSpan[ind] + this.nodeMinimum[ind];
      }
    }
    if (groupingSupport.isActive()) {
      groupingSupport.sortLayer(upper1, rank, nodeValues, order);
    } else {
      sortLayer(upper1, order, valueComparator);
    }

    if (transpositionEnabled && (!(groupingSupport.isActive())
        || groupTranspositionEnabled)) {
      // Transpositions here consider only out-edges, and the fixed layer's in-edges are re-sorted
      // afterwards.
      sortLayerEdges(upper1, null, rightOutOrder);
      reorderLayer(upper1, false, true, order);
      sortLayerEdges(upper0, leftInOrder, null);
    }
  }

  /**
   * Weight of a node as the median of its neighbors' positions, taken over out-edges when isUp and
   * over in-edges otherwise. For an edge through a dummy, the partner in the node's own layer
   * gives the position. Each position is shifted by -0.3 for LEFT and +0.3 for RIGHT side type and
   * by 0.01 per rank, which separates edges into the same node.
   */
  private float computeMedian(
      Node node, int forwardSpan, boolean isUp, int backwardSpan, int[] nodeOrder) {
    int medianCount = 0;
    if (isUp) {
      for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge(), medianCount++) {
        Node target = e.target();
        float position = nodeLayer[target.index()] < 0
            ? nodeOrder[(e.nextInEdge() == null ? e.prevInEdge() : e.nextInEdge()).source().index()]
            : nodeOrder[target.index()];
        if (inEdgeTypes != null) {
          int id = e.index();
          byte type = inEdgeTypes[id];
          switch (type) {
            case LEFT_TYPE:
              position -= 0.3f;
              break;
            case RIGHT_TYPE:
              position += 0.3f;
              break;
          }
          position += inEdgeRanks[id] * 0.01f;
        }

        sortBuffer[medianCount] = position;
      }
    } else {
      for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge(), medianCount++) {
        Node source = e.source();
        int sourceRank = nodeLayer[source.index()];
        if (sourceRank < 0) {
          Node end2 = (e.nextOutEdge() == null ? e.prevOutEdge() : e.nextOutEdge()).target();
          float position = nodeOrder[end2.index()];
          if (outEdgeTypes != null) {
            int id = e.index();
            byte type = outEdgeTypes[id];
            switch (type) {
              case LEFT_TYPE:
                position -= 0.3f;
                break;
              case RIGHT_TYPE:
                position += 0.3f;
                break;
            }
            position += outEdgeRanks[id] * 0.01f;
          }

          sortBuffer[medianCount] = position;
        } else {
          float position = nodeOrder[source.index()];
          if (outEdgeTypes != null) {
            int id = e.index();
            byte type = outEdgeTypes[id];
            switch (type) {
              case LEFT_TYPE:
                position -= 0.3f;
                break;
              case RIGHT_TYPE:
                position += 0.3f;
                break;
            }
            position += outEdgeRanks[id] * 0.01f;
          }
          sortBuffer[medianCount] = position;
        }
      }
    }

    // No neighbors: the node's own position is scaled from its layer's range to the other layer's,
    // e.g. position 4 of 5 nodes against 3 nodes gives 2 * 4 / 4 = 2.0.
    if (medianCount == 0) {
      return (float) ((backwardSpan - 1) * nodeOrder[node.index()]) / (forwardSpan - 1);
    }

    Arrays.sort(sortBuffer, 0, medianCount);

    // Odd counts return the middle value and two values their mean; larger even counts interpolate
    // between the two middle values, weighted toward the side whose half is packed tighter.
    // Example: sorted 0, 1, 5, 9 gives diff1 = 1 and diff2 = 4, so (1 * 4 + 5 * 1) / 5 = 1.8.
    int ind = medianCount >> 1;
    if ((medianCount % 2) == 1) {
      return sortBuffer[ind];
    } else if (medianCount == 2) {
      return (sortBuffer[0] + sortBuffer[1]) * 0.5f;
    } else {
      //weighted median
      float diff1 = sortBuffer[ind - 1] - sortBuffer[0];
      float diff2 = sortBuffer[medianCount - 1] - sortBuffer[ind];
      // Both halves flat: the plain mean of the middle pair, which also avoids dividing by zero.
      if (diff1 == 0.0f && diff2 == 0.0f) {
        return (sortBuffer[ind - 1] + sortBuffer[ind]) * 0.5f;
      } else {
        return (sortBuffer[ind - 1] * diff2 + sortBuffer[ind] * diff1) / (diff1 + diff2);
      }
    }
  }

  /**
   * Weight of a node as the mean of its neighbors' positions, using out-edges when isUp and
   * in-edges otherwise. A neighbor reached through a dummy is the partner in the node's own layer,
   * so its position is first scaled from this layer's range to the other layer's. Side types shift
   * each term by 0.3 and ranks by 0.01, with the opposite sign for dummy partners.
   */
  private float computeBarycenter(
      final Node node,
      final int forwardCount,
      final boolean isUp,
      final int backwardCount,
      final int[] order) {
    float sum = 0.0f;
    float barycenter;
    int broCount = isUp ? node.outDegree() : node.inDegree();
    // No neighbors on that side: the own position is scaled to the other layer, as in
    // computeMedian.
    if (broCount == 0) {
      barycenter = (float) ((backwardCount - 1) * order[node.index()]) / (forwardCount - 1);
    } else {
      if (isUp) {
        for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          Node target = e.target();
          int targetRank = nodeLayer[target.index()];
          if (targetRank < 0) {
            Edge ne = (e.nextInEdge() == null ? e.prevInEdge() : e.nextInEdge());

            sum += (float) ((backwardCount - 1) * order[ne.source().index()]) / (forwardCount - 1);
            if (outEdgeTypes != null) {
              int id = ne.index();
              byte type = outEdgeTypes[id];
              switch (type) {
                case LEFT_TYPE:
                  sum += 0.3f;
                  break;
                case RIGHT_TYPE:
                  sum -= 0.3f;
                  break;
              }
              sum -= outEdgeRanks[id] * 0.01f;
            }
          } else {
            sum += order[target.index()];
            if (inEdgeTypes != null) {
              int id = e.index();
              byte type = inEdgeTypes[id];
              switch (type) {
                case LEFT_TYPE:
                  sum -= 0.3f;
                  break;
                case RIGHT_TYPE:
                  sum += 0.3f;
                  break;
              }
              sum += inEdgeRanks[id] * 0.01f;
            }
          }
        }
      } else {
        for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
          Node source = e.source();
          int sourceRank = nodeLayer[source.index()];
          if (sourceRank < 0) {
            Edge ne = (e.nextOutEdge() == null ? e.prevOutEdge() : e.nextOutEdge());
            sum += (float) ((backwardCount - 1) * order[ne.target().index()]) / (forwardCount - 1);
            if (inEdgeTypes != null) {
              int id = ne.index();
              byte type = inEdgeTypes[id];
              switch (type) {
                case LEFT_TYPE:
                  sum += 0.3f;
                  break;
                case RIGHT_TYPE:
                  sum -= 0.3f;
                  break;
              }
              sum -= inEdgeRanks[id] * 0.01f;
            }
          } else {
            sum += order[source.index()];
            if (outEdgeTypes != null) {
              int id = e.index();
              byte type = outEdgeTypes[id];
              switch (type) {
                case LEFT_TYPE:
                  sum -= 0.3f;
                  break;
                case RIGHT_TYPE:
                  sum += 0.3f;
                  break;
              }
              sum += outEdgeRanks[id] * 0.01f;
            }
          }
        }
      }

      // The degree counts every edge on that side, dummy edges included, and each of them
      // contributed exactly one term to the sum.
      barycenter = sum / broCount;
    }
    return barycenter;
  }


  /**
   * Renumbers positions 0, 1, 2, ... in list order.
   */
  private void assignIndices(final YList nodes, final int[] indices) {
    int counter = 0;
    for (ListCell cell = nodes.firstCell(); cell != null; cell = cell.succ()) {
      final Node node = (Node) cell.getInfo();
      indices[node.index()] = counter++;
    }
  }


  private void copyArray(int[] src, int[] target) {
    System.arraycopy(src, 0, target, 0, src.length);
  }

  /**
   * Restores the given node positions and reorders all layers accordingly, using the node buffer.
   *
   * @param newState backup of the node positions
   */
  private void restoreOrder(int[] newState) {
    // Copies the saved positions back and rebuilds every layer list from them.
    copyArray(newState, nodePosition);
    for (int i = 0; i < nodeLayers.length; i++) {
      //update all layers to reflect the new order
      applyOrder(nodeLayers[i], nodePosition);
    }
  }


  /**
   * Updates the node order within the given layer to reflect
   * the given <code>indices</code>.
   */
  private void applyOrder(final YList nodes, final int[] indices) {
    //place each node at its index in the buffer
    for (ListCell cell = nodes.firstCell(); cell != null; cell = cell.succ()) {
      final Node n = (Node) cell.getInfo();
      // Each node goes to the slot of its position, so this requires the positions of one layer to
      // be 0 to size - 1 with no gaps or repeats.
      nodeBuffer[indices[n.index()]] = n;
    }

    //update the layer according to the new order
    int ind = 0;
    for (ListCell cell = nodes.firstCell(); cell != null; cell = cell.succ(), ind++) {
      cell.setInfo(nodeBuffer[ind]);
    }
  }


  /**
   * Sorts a layer with the comparator and renumbers positions from the result; Arrays.sort on
   * objects is stable, so nodes the comparator finds equal keep their previous relative order.
   */
  private void sortLayer(final YList nodes, final int[] indices, Comparator comparator) {
    //collect the nodes into a buffer array
    int ind = 0;
    for (ListCell cell = nodes.firstCell(); cell != null; cell = cell.succ(), ind++) {
      nodeBuffer[ind] = (Node) cell.getInfo();
    }

    //sort the buffer array
    Arrays.sort(nodeBuffer, 0, nodes.size(), comparator);

    //update the layer cell data
    ind = 0;
    for (ListCell cell = nodes.firstCell(); cell != null; cell = cell.succ(), ind++) {
      final Node n = nodeBuffer[ind];
      cell.setInfo(n);
      indices[n.index()] = ind;
    }
  }

  /**
   * Comparator that compares two nodes by their assigned node values.
   */
  final static class NodeValueComparator implements Comparator {
    final float[] nodeValues;

    NodeValueComparator(float[] nodeValues) {
      this.nodeValues = nodeValues;
    }

    /**
     * Compares two nodes based on their assigned float values.
     */
    public int compare(final Object o1, final Object o2) {
      // The float difference is reduced to its sign, so a small difference such as 0.4 - 0.1 still
      // orders the nodes instead of truncating to 0.
      final float diff = nodeValues[((Node) o1).index()] - nodeValues[((Node) o2).index()];
      return diff > 0 ? 1 : diff < 0 ? -1 : 0;
    }
  }

  /**
   * Compares two {@link y.base.Edge Edge}s by their primary type and rank, then by the
   * positions of their targets and finally by their secondary type and rank.
   * Edges with a positive rank come before edges without one.
   */
  final static class TargetEdgeComparator implements Comparator {
    final byte[] primaryTypes;
    final byte[] secondaryTypes;

    final int[] primaryRanks;
    final int[] secondaryRanks;

    final int[] targetPositions;

    /**
     * The first argument holds positions per node; the target-side type and rank arrays form the
     * primary key and the own-side type and rank arrays the secondary key.
     */
    TargetEdgeComparator(
        final int[] targetRanks,
        final byte[] targetTopTypes,
        final int[] targetTopRanks,
        final byte[] ownBottomTypes,
        final int[] ownBottomRanks) {
      this.targetPositions = targetRanks;
      this.primaryTypes = targetTopTypes;
      this.secondaryTypes = ownBottomTypes;
      this.primaryRanks = targetTopRanks;
      this.secondaryRanks = ownBottomRanks;
    }

    public int compare(final Object o1, final Object o2) {
      final Edge e1 = (Edge) o1;
      final Edge e2 = (Edge) o2;
      final int e1Id = e1.index();
      final int e2Id = e2.index();

      final int typeDiff = primaryTypes[e1Id] - primaryTypes[e2Id];
      if (typeDiff != 0) {
        return typeDiff;
      } else {
        final int rank0 = primaryRanks[e1Id];
        final int rank1 = primaryRanks[e2Id];

        // Ranked edges come first, in rank order, e.g. ranks 2 and 5 give -3; when both ranks are
        // 0 the comparison falls through to the target positions.
        if (rank0 > 0) {
          if (rank1 > 0) {
            return rank0 - rank1;
          } else {
            return -1;
          }
        } else if (rank1 > 0) {
          return 1;
        }

        final int targetRankDiff = targetPositions[e1.target().index()] - targetPositions[e2.target().index()];
        if (targetRankDiff != 0) {
          return targetRankDiff;
        } else {
          final int secondaryTypeDiff = secondaryTypes[e1Id] - secondaryTypes[e2Id];
          if (secondaryTypeDiff != 0) {
            return secondaryTypeDiff;
          } else {
            final int secondRank0 = secondaryRanks[e1Id];
            final int secondRank1 = secondaryRanks[e2Id];

            if (secondRank0 > 0) {
              if (secondRank1 > 0) {
                return secondRank0 - secondRank1;
              } else {
                return -1;
              }
            } else if (secondRank1 > 0) {
              return 1;
            }

            return 0;
          }
        }
      }
    }
  }

  /**
   * Same ordering as TargetEdgeComparator, except that the middle key is the position of each
   * edge's source and the source-side type and rank arrays form the primary key.
   */
  static class SourceEdgeComparator implements Comparator {
    final byte[] secondaryTypes;
    final byte[] primaryTypes;

    final int[] secondaryRanks;
    final int[] primaryRanks;

    final int[] sourcePositions;

    SourceEdgeComparator(
        final int[] sourceRanks,
        final byte[] ownBottomTypes,
        final int[] ownBottomRanks,
        final byte[] sourceBottomTypes,
        final int[] sourceBottomRanks) {
      this.sourcePositions = sourceRanks;
      this.secondaryTypes = ownBottomTypes;
      this.primaryTypes = sourceBottomTypes;
      this.secondaryRanks = ownBottomRanks;
      this.primaryRanks = sourceBottomRanks;
    }

    public int compare(final Object o1, final Object o2) {
      final Edge e1 = (Edge) o1;
      final Edge e2 = (Edge) o2;

      final int e1Id = e1.index();
      final int e2Id = e2.index();

      final int typeDiff = primaryTypes[e1Id] - primaryTypes[e2Id];
      if (typeDiff != 0) {
        return typeDiff;
      } else {
        final int rank0 = primaryRanks[e1Id];
        final int rank1 = primaryRanks[e2Id];

        if (rank0 > 0) {
          if (rank1 > 0) {
            return rank0 - rank1;
          } else {
            return -1;
          }
        } else if (rank1 > 0) {
          return 1;
        }

        final int targetRankDiff = sourcePositions[e1.source().index()] - sourcePositions[e2.source().index()];
        if (targetRankDiff != 0) {
          return targetRankDiff;
        } else {
          final int secondaryTypeDiff = secondaryTypes[e1Id] - secondaryTypes[e2Id];
          if (secondaryTypeDiff != 0) {
            return secondaryTypeDiff;
          } else {
            final int secondRank0 = secondaryRanks[e1Id];
            final int secondRank1 = secondaryRanks[e2Id];

            if (secondRank0 > 0) {
              if (secondRank1 > 0) {
                return secondRank0 - secondRank1;
              } else {
                return -1;
              }
            } else if (secondRank1 > 0) {
              return 1;
            }

            return 0;
          }
        }
      }
    }
  }
}
