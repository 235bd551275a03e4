package y.view;

import y.base.Graph;
import y.base.Node;
import y.view.hierarchy.HierarchyManager;

/**
 * Creates the inner graphs and the group and folder nodes of a hierarchy:
 * plain {@link Graph2D}s with the default realizers of the graph they are made for.
 */
public class DefaultGraph2DFactory implements HierarchyManager.GraphFactory {
  /** Creates a Graph2D; a Graph2D hint lends it its default realizers. */
  public Graph createGraph(Object hint) {
    Graph2D g = new Graph2D();
    if (hint instanceof Graph2D) {
      g.setDefaultNodeRealizer(((Graph2D) hint).getDefaultNodeRealizer().createCopy());
      g.setDefaultEdgeRealizer(((Graph2D) hint).getDefaultEdgeRealizer().createCopy());
    }
    return g;
  }

  /** Creates a node with the graph's default realizer. */
  public Node createNode(Graph graph, Object hint) {
    return graph.createNode();
  }
}
