/*
 * Two-colors nodes RED or BLUE in the given NodeMap during a depth-first search, and clears
 * bipartite once an edge joins two nodes of the same color.
 */
package y.algo;

import y.base.Edge;
import y.base.Node;
import y.base.NodeMap;

class BipartiteChecker extends Dfs {
  NodeMap colors;
  boolean bipartite = true;
  
  BipartiteChecker(NodeMap colors) {
    this.colors = colors;
  }
  
  public void preVisit(Node v, int parent) {
    if(colors.get(v) == null) {
      colors.set(v, Bipartitions.RED);
    }
  }
  
  public void preTraverse(Edge e, Node s, boolean directMode) {
    Node t = e.opposite(s);
    if(colors.get(s) == null) {
      // Any color of t other than RED, including none, gives s RED.
      colors.set(s, (colors.get(t) == Bipartitions.RED) ?
      Bipartitions.BLUE : Bipartitions.RED);
    } else if(colors.get(s) == colors.get(t)) {
      bipartite = false;
    }
  }
}
