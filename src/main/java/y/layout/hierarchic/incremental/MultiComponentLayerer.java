package y.layout.hierarchic.incremental;

import y.algo.GraphConnectivity;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.util.GraphPartitionManager;

/**
 * Layers each connected component of a graph on its own with a core layerer and merges the layerings.
 */
public class MultiComponentLayerer implements Layerer {
  private final Layerer layerer;
  private final LayeredComponentsMerger merger = new DefaultLayeredComponentsMerger();

  /**
   * Creates an instance that layers the components with the given layerer.
   */
  public MultiComponentLayerer(Layerer layerer) {
    this.layerer = layerer;
  }

  public void assignLayers(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
    NodeMap component = graph.createNodeMap();
    int count = GraphConnectivity.connectedComponents(graph, component);
    if (count < 2) {
      layerer.assignLayers(graph, layers, ldp);
    } else {
      GraphPartitionManager partitions = new GraphPartitionManager(graph, component);
      for (int i = 0; i < count; i++) {
        partitions.displayPartition(new Integer(i));
        Layers componentLayers = layers.createInstance();
        layerer.assignLayers(graph, componentLayers, ldp);
        merger.merge(graph, ldp, componentLayers, layers);
      }
      partitions.unhideAll();
    }
    graph.disposeNodeMap(component);
  }
}
