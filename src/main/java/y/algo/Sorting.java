package y.algo;

import java.util.Arrays;
import java.util.Comparator;

import y.base.Graph;
import y.base.Node;

/**
 * Sorted arrays of graph elements.
 */
public class Sorting {
  private Sorting() {
  }

  /** The nodes of g by ascending degree. */
  public static Node[] sortNodesByDegree(Graph g) {
    Node[] nodes = g.getNodeArray();
    Arrays.sort(nodes, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Integer.compare(((Node) o1).degree(), ((Node) o2).degree());
      }
    });
    return nodes;
  }
}
