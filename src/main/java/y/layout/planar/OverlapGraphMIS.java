package y.layout.planar;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.NodeList;

/**
 * Splits the edges of a graph, seen as intervals between the positions of
 * their ends in a vertex order, into two sets of pairwise non-overlapping
 * intervals: each set can be drawn as arcs on one side of a line through the
 * nodes. Two intervals overlap when they interleave or are equal. The first
 * set is a maximum weight independent set of the overlap graph, the second
 * one of the edges left; the rest (and self-loops) are hidden.
 */
public class OverlapGraphMIS {
  private Graph graph;
  private DataProvider weight;
  private EdgeList mis1;
  private EdgeList mis2;
  private EdgeList hidden;

  /**
   * Creates the algorithm for the given graph and integer edge weights.
   */
  public OverlapGraphMIS(Graph graph, DataProvider weight) {
    this.graph = graph;
    this.weight = weight;
  }

  /**
   * Computes both sets for the vertex order <code>order</code>, where
   * <code>index</code> holds the position (from 1) of each node by its index,
   * and hides the edges that are in neither set.
   */
  public void computeMaximumIndependentSets(NodeList order, int[] index) {
    EdgeList rest = new EdgeList();
    hidden = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (ec.edge().isSelfLoop()) {
        hidden.add(ec.edge());
      } else {
        rest.add(ec.edge());
      }
    }
    mis1 = independentSet(rest, index, order.size());
    rest.removeAll(mis1);
    mis2 = independentSet(rest, index, order.size());
    rest.removeAll(mis2);
    hidden.addAll(rest);
    for (EdgeCursor ec = hidden.edges(); ec.ok(); ec.next()) {
      graph.hide(ec.edge());
    }
  }

  private EdgeList independentSet(EdgeList edges, int[] index, int n) {
    // best[i][k]: the heaviest edge of interval (i,k); s[i][j]: weight of the best set inside [i,j]
    Edge[][] best = new Edge[n + 2][n + 2];
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int i = Math.min(index[e.source().index()], index[e.target().index()]);
      int k = Math.max(index[e.source().index()], index[e.target().index()]);
      if (best[i][k] == null || weight.getInt(e) > weight.getInt(best[i][k])) {
        best[i][k] = e;
      }
    }
    int[][] s = new int[n + 2][n + 2];
    for (int i = n; i >= 1; i--) {
      for (int j = i + 1; j <= n; j++) {
        s[i][j] = split(s, best, i, j) + (best[i][j] != null ? weight.getInt(best[i][j]) : 0);
      }
    }
    EdgeList result = new EdgeList();
    int[] stack = new int[4 * n + 4];
    int top = 0;
    stack[top++] = 1;
    stack[top++] = n;
    while (top > 0) {
      int j = stack[--top];
      int i = stack[--top];
      if (i >= j) {
        continue;
      }
      if (best[i][j] != null) {
        result.add(best[i][j]);
      }
      int t = split(s, best, i, j);
      if (t == s[i + 1][j]) {
        stack[top++] = i + 1;
        stack[top++] = j;
      } else {
        for (int k = i + 1; k < j; k++) {
          if (best[i][k] != null && s[i][k] + s[k][j] == t) {
            stack[top++] = i;
            stack[top++] = k;
            stack[top++] = k;
            stack[top++] = j;
            break;
          }
        }
      }
    }
    return result;
  }

  /** The best weight inside [i,j] without the interval (i,j) itself. */
  private int split(int[][] s, Edge[][] best, int i, int j) {
    int t = s[i + 1][j];
    for (int k = i + 1; k < j; k++) {
      if (best[i][k] != null && s[i][k] + s[k][j] > t) {
        t = s[i][k] + s[k][j];
      }
    }
    return t;
  }

  /** Returns the first set of the latest computation. */
  public EdgeList getMIS1() {
    return mis1;
  }

  /** Returns the second set of the latest computation. */
  public EdgeList getMIS2() {
    return mis2;
  }

  /** Returns the edges hidden by the latest computation. */
  public EdgeList getHiddenEdges() {
    return hidden;
  }
}
