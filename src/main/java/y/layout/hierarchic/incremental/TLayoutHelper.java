package y.layout.hierarchic.incremental;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import y.base.ListCell;
import y.base.Node;
import y.base.YList;
import y.layout.LayoutGraph;

/**
 * Numbers the swim lanes of the nodes from left to right and keeps the nodes of each layer sorted by lane.
 */
class TLayoutHelper implements SwimLaneInfo {
  private SwimLaneDescriptor[] lanes = new SwimLaneDescriptor[0];

  public SwimLaneDescriptor getDescriptor(int lane) {
    return lane >= 0 && lane < lanes.length ? lanes[lane] : null;
  }

  /** Sorts the swim lanes of the nodes in the layers by their client objects and sets their computed indices. */
  void assignSwimLanes(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
    Set found = new LinkedHashSet();
    for (int i = 0; i < layers.size(); i++) {
      for (ListCell cell = layers.getLayer(i).getList().firstCell(); cell != null; cell = cell.succ()) {
        SwimLaneDescriptor d = ldp.getNodeData((Node) cell.getInfo()).getSwimLaneDescriptor();
        if (d != null) {
          found.add(d);
        }
      }
    }
    lanes = (SwimLaneDescriptor[]) found.toArray(new SwimLaneDescriptor[found.size()]);
    Arrays.sort(lanes);
    for (int i = 0; i < lanes.length; i++) {
      lanes[i].setComputedLaneIndex(i);
    }
  }

  /**
   * Sorts every layer by the lanes of its nodes, keeping the order within a lane; a node without lane goes
   * with the node before it.
   */
  void sortBySwimLanes(LayoutGraph graph, Layers layers, final LayoutDataProvider ldp) {
    if (lanes.length < 2) {
      return;
    }
    for (int i = 0; i < layers.size(); i++) {
      Layer layer = layers.getLayer(i);
      final Map lane = new HashMap();
      int current = -1;
      for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
        SwimLaneDescriptor d = ldp.getNodeData((Node) cell.getInfo()).getSwimLaneDescriptor();
        if (d != null) {
          current = d.getComputedLaneIndex();
        }
        lane.put(cell.getInfo(), new Integer(current));
      }
      YList order = new YList(layer.getList());
      order.sort(new Comparator() {
        public int compare(Object o1, Object o2) {
          return ((Integer) lane.get(o1)).intValue() - ((Integer) lane.get(o2)).intValue();
        }
      });
      layer.setNodeOrder(order);
    }
  }
}
