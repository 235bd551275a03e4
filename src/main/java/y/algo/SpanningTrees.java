package y.algo;

import java.util.Arrays;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeList;
import y.base.Graph;
import y.util.Comparators;

/**
 * Spanning trees.
 */
public class SpanningTrees {
  private SpanningTrees() {
  }

  /**
   * The edges of a minimum spanning tree (a forest if g is not connected) under the
   * double costs of the edges, by Kruskal's method; edge directions are ignored.
   */
  public static EdgeList minimum(Graph g, DataProvider cost) {
    Edge[] edges = g.getEdgeArray();
    Arrays.sort(edges, Comparators.createDoubleDataComparator(cost));
    int[] parent = new int[g.N()];
    for (int i = 0; i < parent.length; i++) {
      parent[i] = i;
    }
    EdgeList tree = new EdgeList();
    for (int i = 0; i < edges.length; i++) {
      int a = find(parent, edges[i].source().index());
      int b = find(parent, edges[i].target().index());
      if (a != b) {
        parent[a] = b;
        tree.add(edges[i]);
      }
    }
    return tree;
  }

  private static int find(int[] parent, int i) {
    while (parent[i] != i) {
      i = parent[i] = parent[parent[i]];
    }
    return i;
  }
}
