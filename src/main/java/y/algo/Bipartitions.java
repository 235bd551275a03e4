package y.algo;

import y.base.Graph;
import y.base.NodeMap;

/**
 * Utility class for bipartite graphs.
 */
public class Bipartitions {
  public static final Object RED = "RED";
  public static final Object BLUE = "BLUE";
  
  /**
   * Returns whether <code>g</code> is bipartite.
   * <p>
   * A graph is bipartite iff its nodes can be 2-colored such that no edge
   * connects two nodes of the same color.
   * Hence, a graph is bipartite iff all cycles in <code>g</code> are of even
   * length.
   * @param g the graph to be checked for bipartiteness.
   * @return whether <code>g</code> is bipartite.
   */
  public static boolean isBipartite(Graph g) {
    NodeMap map = g.createNodeMap();
    boolean result = getBipartition(g, map);
    g.disposeNodeMap(map);
    return result;
  }
  
  /**
   * Returns whether <code>g</code> is bipartite.
   * <P>
   * A graph is bipartite iff its nodes can be 2-colored such that no edge
   * connects two nodes of the same color.
   * Hence, a graph is bipartite iff all cycles in <code>g</code> are of even
   * length.
   * In case the graph is bipartite, a node 2-color of the graph is stored in
   * <code>npm</code> such that for each node <code>n</code> the 2-color can be
   * accessed by calling <code>npm.get(n)</code>.
   * @param g the graph to be checked for bipartiteness.
   * @param npm the data provider for the node coloring to be used.
   * @return whether <code>g</code> is bipartite.
   */
  public static boolean getBipartition(Graph g, NodeMap npm) {
    BipartiteChecker sbc = new BipartiteChecker(npm);
    sbc.start(g);
    return sbc.bipartite;
  }
}
