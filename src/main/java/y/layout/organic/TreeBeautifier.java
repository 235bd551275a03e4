package y.layout.organic;

import java.util.ArrayList;
import java.util.List;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;

/**
 * Tidies the tree-like parts of a graph around an organic layout. {@link #beforeLayout()} hides
 * the trees that hang off the rest of the graph, by peeling nodes of degree one, so that the
 * layout sees only the core. {@link #afterLayout()} shows them again and draws each as a fan that
 * points away from the core: every node hands the angle it got on to its children, in shares that
 * follow their numbers of leaves.
 */
class TreeBeautifier {
  /**
   * The distance between a parent and a child when the core has no edge to measure it by:
   * the default preferred edge length of OrganicLayouter.
   */
  private static final double DEFAULT_LENGTH = 80.0;

  private final LayoutGraph graph;
  /** the hidden nodes, leaves first */
  private NodeList peeled;
  /** the edge each hidden node hangs on, by position in peeled */
  private Edge[] edges;

  TreeBeautifier(LayoutGraph graph) {
    this.graph = graph;
  }

  /**
   * Hides the hanging trees, keeping one node of each tree that is a whole component.
   */
  void beforeLayout() {
    peeled = new NodeList();
    NodeList leaves = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().degree() == 1) {
        leaves.add(nc.node());
      }
    }
    List hiddenEdges = new ArrayList();
    while (!leaves.isEmpty()) {
      Node leaf = leaves.popNode();
      if (leaf.degree() != 1) {
        continue;
      }
      Edge edge = leaf.firstOutEdge() != null ? leaf.firstOutEdge() : leaf.firstInEdge();
      Node parent = edge.opposite(leaf);
      peeled.add(leaf);
      hiddenEdges.add(edge);
      graph.hide(leaf);
      if (parent.degree() == 1) {
        leaves.add(parent);
      }
    }
    edges = (Edge[]) hiddenEdges.toArray(new Edge[hiddenEdges.size()]);
  }

  /**
   * Shows the hidden trees again and places them around the nodes they hang on.
   */
  void afterLayout() {
    double length = 0;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      length += LayoutTool.getNodeDistance(graph, ec.edge().source(), ec.edge().target());
    }
    length = graph.E() > 0 ? length / graph.E() : DEFAULT_LENGTH;

    Node[] order = peeled.toNodeArray();
    for (int i = order.length - 1; i >= 0; i--) {
      graph.unhide(order[i]);
      graph.unhide(edges[i]);
      LayoutTool.resetPath(graph, edges[i]);
    }

    // leaf counts, collected from the leaves up; a node's count is the sum of its children's
    int n = graph.N();
    double[] leaves = new double[n];
    double[] start = new double[n];
    double[] angle = new double[n];
    boolean[] hidden = new boolean[n];
    for (int i = 0; i < order.length; i++) {
      hidden[order[i].index()] = true;
    }
    for (int i = 0; i < order.length; i++) {
      int v = order[i].index();
      leaves[v] = Math.max(leaves[v], 1);
      leaves[edges[i].opposite(order[i]).index()] += leaves[v];
    }

    // each node of the core that trees hang on opens a fan away from its core neighbours
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node root = nc.node();
      if (hidden[root.index()] || leaves[root.index()] == 0) {
        continue;
      }
      double bx = 0;
      double by = 0;
      int coreNeighbours = 0;
      for (NodeCursor neighbours = root.neighbors(); neighbours.ok(); neighbours.next()) {
        if (!hidden[neighbours.node().index()]) {
          bx += graph.getCenterX(neighbours.node());
          by += graph.getCenterY(neighbours.node());
          coreNeighbours++;
        }
      }
      double direction = 0;
      angle[root.index()] = 2 * Math.PI;
      if (coreNeighbours > 0) {
        direction = Math.atan2(graph.getCenterY(root) - by / coreNeighbours, graph.getCenterX(root) - bx / coreNeighbours);
        angle[root.index()] = Math.PI;
      }
      start[root.index()] = direction - angle[root.index()] / 2;
    }

    // parents come before their children in the reversed peeling order
    // and start[p] is where the share of p's next child begins
    for (int i = order.length - 1; i >= 0; i--) {
      Node child = order[i];
      Node parent = edges[i].opposite(child);
      int c = child.index();
      int p = parent.index();
      angle[c] = angle[p] * leaves[c] / leaves[p];
      start[c] = start[p];
      start[p] += angle[c];
      double middle = start[c] + angle[c] / 2;
      graph.setCenter(child, graph.getCenterX(parent) + length * Math.cos(middle),
                      graph.getCenterY(parent) + length * Math.sin(middle));
    }
    peeled = null;
    edges = null;
  }
}
