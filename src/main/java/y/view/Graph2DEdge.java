package y.view;

import y.base.Edge;
import y.base.Node;

/**
 * The edge of a {@link Graph2D}; it holds the edge's realizer.
 */
class Graph2DEdge extends Edge {
  EdgeRealizer edgeRealizer;

  Graph2DEdge(Graph2D graph, Node v, Edge e1, Node w, Edge e2, int d1, int d2, EdgeRealizer realizer) {
    super(graph, v, e1, w, e2, d1, d2);
    edgeRealizer = realizer;
    realizer.bindEdge(this);
  }
}
