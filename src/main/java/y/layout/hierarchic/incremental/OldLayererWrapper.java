package y.layout.hierarchic.incremental;

import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Uses a {@link y.layout.hierarchic.Layerer} of package <code>y.layout.hierarchic</code> as a {@link Layerer}.
 * The edges that the wrapped layerer reverses are turned back; they simply point upwards in the layering.
 */
public class OldLayererWrapper implements Layerer {
  private final y.layout.hierarchic.Layerer oldLayerer;

  /**
   * Creates a wrapper for the given layerer.
   */
  public OldLayererWrapper(y.layout.hierarchic.Layerer oldLayerer) {
    this.oldLayerer = oldLayerer;
  }

  /**
   * Appends the layers found by the wrapped layerer to <code>layers</code>; empty layers are left out.
   */
  public void assignLayers(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
    NodeMap layer = graph.createNodeMap();
    EdgeList reversed = new EdgeList();
    int count = oldLayerer.assignNodeLayer(graph, layer, reversed);
    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
      graph.reverseEdge(ec.edge());
    }
    int first = layers.size();
    for (int i = 0; i < count; i++) {
      layers.insert((byte) 0, first + i);
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      layers.getLayer(first + layer.getInt(nc.node())).add(nc.node());
    }
    for (int i = layers.size() - 1; i >= first; i--) {
      if (layers.getLayer(i).getList().isEmpty()) {
        layers.remove(i);
      }
    }
    graph.disposeNodeMap(layer);
  }
}
