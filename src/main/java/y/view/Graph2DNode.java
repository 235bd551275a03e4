package y.view;

import y.base.Node;

/**
 * The node of a {@link Graph2D}; it holds the node's realizer.
 */
class Graph2DNode extends Node {
  NodeRealizer nodeRealizer;

  Graph2DNode(Graph2D graph, NodeRealizer realizer) {
    super(graph);
    nodeRealizer = realizer;
    realizer.bindNode(this);
  }
}
