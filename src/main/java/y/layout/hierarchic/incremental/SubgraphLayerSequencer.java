package y.layout.hierarchic.incremental;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.ListCell;
import y.base.Node;
import y.base.YList;
import y.layout.LayoutGraph;

/**
 * Inserts the nodes that {@link HierarchicLayouter#INCREMENTAL_NODES_DPKEY} marks into the order of the other
 * nodes of their layers, which keep their relative order. Each marked node goes to the place given by the
 * average relative position of its neighbours in the layers above and below.
 */
public class SubgraphLayerSequencer implements Sequencer {
  /**
   * The subgraph sequencing has no settings; {@link HierarchicLayouter} hands its algorithm properties to
   * every helper.
   */
  void setAlgorithmProperties(Map properties) {
  }

  public void sequenceNodeLayers(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory itemFactory) {
    final DataProvider marked = graph.getDataProvider(HierarchicLayouter.INCREMENTAL_NODES_DPKEY);
    if (marked == null) {
      return;
    }
    for (int i = 0; i < layers.size(); i++) {
      Layer layer = layers.getLayer(i);
      int fixed = 0;
      for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
        if (!marked.getBool(cell.getInfo())) {
          fixed++;
        }
      }
      if (fixed == layer.getList().size()) {
        continue;
      }
      final Map value = new HashMap();
      int next = 0;
      for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
        Node v = (Node) cell.getInfo();
        double place = marked.getBool(v) ? fixed * neighbourPosition(layers, ldp, v) - 0.5 : next++;
        value.put(v, new Double(place));
      }
      YList order = new YList(layer.getList());
      order.sort(new Comparator() {
        public int compare(Object o1, Object o2) {
          return ((Double) value.get(o1)).compareTo((Double) value.get(o2));
        }
      });
      layer.setNodeOrder(order);
    }
  }

  // the average position of the neighbours relative to the sizes of their layers, from 0 to 1; 1 without any
  private static double neighbourPosition(Layers layers, LayoutDataProvider ldp, Node v) {
    double sum = 0;
    int count = 0;
    for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge(), count++) {
      sum += relative(layers, ldp, e.source());
    }
    for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge(), count++) {
      sum += relative(layers, ldp, e.target());
    }
    return count > 0 ? sum / count : 1;
  }

  private static double relative(Layers layers, LayoutDataProvider ldp, Node v) {
    NodeData nd = ldp.getNodeData(v);
    int size = layers.getLayer(nd.getLayer()).getList().size();
    return (nd.getPosition() + 0.5) / size;
  }
}
