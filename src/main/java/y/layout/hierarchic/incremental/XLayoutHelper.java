package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;

/**
 * Places the edge labels given by {@link LabelLayoutKeys#EDGE_LABEL_LAYOUT_KEY}: below every layer where
 * labelled edges start a label layer is inserted, in which the first part of each such edge passes a label
 * node of the size of its labels. The edge runs along the left side of the label node and the labels are
 * put into it. Labels of edges without a label node are put next to the middle of their edge at the end.
 */
class XLayoutHelper {
  /** Distance between an edge and its labels. */
  private static final double GAP = 4;

  private final List labelLayers = new ArrayList();
  private final Set placed = new HashSet();

  /** Inserts the label layers and returns the label nodes. */
  List insertLabelLayers(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory factory) {
    List labelNodes = new ArrayList();
    DataProvider labels = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    if (labels == null) {
      return labelNodes;
    }
    for (int i = layers.size() - 2; i >= 0; i--) {
      boolean labelled = false;
      for (ListCell cell = layers.getLayer(i).getList().firstCell(); cell != null && !labelled; cell = cell.succ()) {
        for (Edge e = ((Node) cell.getInfo()).firstOutEdge(); e != null && !labelled; e = e.nextOutEdge()) {
          Edge original = original(ldp, e);
          labelled = original.source() == e.source() && hasLabels(labels, original);
        }
      }
      if (labelled) {
        Layer layer = factory.insertLabelNodeLayer(true, i + 1);
        labelLayers.add(layer);
        for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
          Node v = (Node) cell.getInfo();
          Edge original = ldp.getNodeData(v).getAssociatedEdge();
          if (v.firstInEdge().source() == original.source() && hasLabels(labels, original)) {
            LabelLayoutData[] data = (LabelLayoutData[]) labels.get(original);
            double width = 0;
            double height = 0;
            for (int j = 0; j < data.length; j++) {
              width = Math.max(width, data[j].getBounds().width);
              height += data[j].getBounds().height;
            }
            graph.setSize(v, width + GAP, height);
            graph.setTargetPointRel(v.firstInEdge(), new YPoint(-0.5 * (width + GAP), -0.5 * height));
            graph.setSourcePointRel(v.firstOutEdge(), new YPoint(-0.5 * (width + GAP), 0.5 * height));
            factory.convertToLabelNode(v);
            labelNodes.add(v);
          }
        }
      }
    }
    return labelNodes;
  }

  private static Edge original(LayoutDataProvider ldp, Edge e) {
    Edge original = ldp.getEdgeData(e).getAssociatedEdge();
    return original != null ? original : e;
  }

  private static boolean hasLabels(DataProvider labels, Edge e) {
    Object data = labels.get(e);
    return data instanceof LabelLayoutData[] && ((LabelLayoutData[]) data).length > 0;
  }

  /** Puts the labels into their label nodes and turns the label nodes back into bend nodes. */
  void placeLabels(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory factory, List labelNodes) {
    DataProvider labels = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    for (int i = 0; i < labelNodes.size(); i++) {
      Node v = (Node) labelNodes.get(i);
      Edge original = ldp.getNodeData(v).getAssociatedEdge();
      Node owner = ldp.getEdgeData(original).isReversed() ? original.target() : original.source();
      LabelLayoutData[] data = (LabelLayoutData[]) labels.get(original);
      double y = graph.getY(v);
      for (int j = 0; j < data.length; j++) {
        data[j].setLocation(graph.getX(v) + GAP - graph.getCenterX(owner), y - graph.getCenterY(owner));
        y += data[j].getBounds().height;
      }
      placed.add(original);
      factory.unconvertToLabelNode(v);
    }
  }

  /** Removes the label layers, which are empty once the long edges are joined. */
  void removeLabelLayers(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
    for (int i = labelLayers.size() - 1; i >= 0; i--) {
      Layer layer = (Layer) labelLayers.get(i);
      if (layer.getIndex() >= 0 && layer.getList().isEmpty()) {
        layer.remove();
      }
    }
    labelLayers.clear();
  }

  /** Puts the labels of the edges without label node to the right of the middle of their paths. */
  void finishLabels(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
    DataProvider labels = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    for (EdgeCursor ec = graph.edges(); labels != null && ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (!placed.contains(e) && hasLabels(labels, e)) {
        YList path = graph.getPathList(e);
        YPoint middle = middle(path);
        LabelLayoutData[] data = (LabelLayoutData[]) labels.get(e);
        double y = middle.y;
        for (int j = 0; j < data.length; j++) {
          data[j].setLocation(middle.x + GAP - graph.getCenterX(e.source()), y - graph.getCenterY(e.source()));
          y += data[j].getBounds().height;
        }
      }
    }
    placed.clear();
  }

  // the point halfway along the path
  private static YPoint middle(YList path) {
    double length = 0;
    for (ListCell cell = path.firstCell(); cell.succ() != null; cell = cell.succ()) {
      length += YPoint.distance((YPoint) cell.getInfo(), (YPoint) cell.succ().getInfo());
    }
    double rest = 0.5 * length;
    for (ListCell cell = path.firstCell(); cell.succ() != null; cell = cell.succ()) {
      YPoint p = (YPoint) cell.getInfo();
      YPoint q = (YPoint) cell.succ().getInfo();
      double d = YPoint.distance(p, q);
      if (d >= rest && d > 0) {
        return new YPoint(p.x + (q.x - p.x) * rest / d, p.y + (q.y - p.y) * rest / d);
      }
      rest -= d;
    }
    return (YPoint) path.first();
  }
}
