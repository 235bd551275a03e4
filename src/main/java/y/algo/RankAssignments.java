package y.algo;

import y.base.DataProvider;
import y.base.Graph;
import y.base.NodeMap;

/**
 * Assignments of int ranks (layers) to the nodes of a graph.
 */
public class RankAssignments {
  private RankAssignments() {
  }

  /**
   * Ranks the nodes of the connected acyclic graph g by the network simplex method:
   * each edge e gets rank(target) - rank(source) at least minLength.getInt(e), and the sum
   * of weight.getInt(e) times that length over all edges is least. A null provider means
   * 1 for every edge. The ranks, from 0 on, are written as int to rank; returns the
   * number of ranks.
   */
  public static int simplex(Graph g, NodeMap rank, DataProvider weight, DataProvider minLength) {
    return new NetworkSimplex().computeRanking(g, rank, weight, minLength);
  }
}
