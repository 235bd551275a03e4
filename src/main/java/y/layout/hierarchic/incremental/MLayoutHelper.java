package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.Node;
import y.base.YList;
import y.geom.BorderLine;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;
import y.layout.PortConstraint;

/**
 * Routes the edges of a layered drawing orthogonally. An edge between neighbouring layers leaves its source
 * downwards, or sideways from a side port, and enters its target from above; where source and target do not
 * line up it has one horizontal segment in the channel between the layers, on a track of its own so that
 * overlapping segments are apart. Same layer edges run below or above their layer, nested by their span, or
 * straight between neighbouring nodes. The layers are moved apart as far as the channels need, at least by
 * the minimum layer distance, the double algorithm property <code>"HierarchicLayouter.minimumLayerDistance"</code>
 * (default 20).
 */
class MLayoutHelper implements SLayoutHelper {
  /** Length of the segment at a side port, and distance between routes and tracks. */
  static final double SPACING = 10;

  private final KLayoutHelper sameLayerEdges;
  private final DbLayerSequencer selfLoops;
  private final GroupingSupport grouping;
  private double minimumLayerDistance = 20;
  private final Map paths = new HashMap();
  private final Map levels = new HashMap();
  private int[] lowerLevels;
  private int[] upperLevels;

  MLayoutHelper(KLayoutHelper sameLayerEdges, DbLayerSequencer selfLoops, GroupingSupport grouping) {
    this.sameLayerEdges = sameLayerEdges;
    this.selfLoops = selfLoops;
    this.grouping = grouping;
  }

  void setAlgorithmProperties(Map properties) {
    Object value = properties.get("HierarchicLayouter.minimumLayerDistance");
    if (value instanceof Number) {
      minimumLayerDistance = ((Number) value).doubleValue();
    }
  }

  public void prepareEdges(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory factory) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeData data = ldp.getEdgeData(e);
      Layer layer = layers.getLayer(ldp.getNodeData(e.source()).getLayer());
      if (ldp.getNodeData(e.target()).getLayer() == layer.getIndex()) {
        prepareSameLayerEdgeEnd(graph, layer, data, factory, e.source(), e);
        prepareSameLayerEdgeEnd(graph, layer, data, factory, e.target(), e);
      } else {
        prepareEdgeEnd(graph, layer, data, factory, e.source(), e);
        prepareEdgeEnd(graph, layers.getLayer(ldp.getNodeData(e.target()).getLayer()), data, factory, e.target(), e);
      }
    }
  }

  /**
   * Puts the end in the middle of the side its port constraint asks for, or at the node center if there is
   * none; an end with a strong constraint keeps its point.
   */
  public void prepareEdgeEnd(LayoutGraph graph, Layer layer, EdgeData data, ItemFactory factory, Node node, Edge edge) {
    boolean source = node == edge.source();
    PortConstraint pc = source ? data.getSPC() : data.getTPC();
    if (pc == null || !pc.isStrong()) {
      NodeLayout nl = graph.getNodeLayout(node);
      double x = pc == null ? 0 : (pc.isAtEast() ? 0.5 : (pc.isAtWest() ? -0.5 : 0)) * nl.getWidth();
      double y = pc == null ? 0 : (pc.isAtSouth() ? 0.5 : (pc.isAtNorth() ? -0.5 : 0)) * nl.getHeight();
      if (source) {
        graph.setSourcePointRel(edge, new YPoint(x, y));
      } else {
        graph.setTargetPointRel(edge, new YPoint(x, y));
      }
    }
  }

  /** Prepares the end of a same layer edge like that of any other edge. */
  public void prepareSameLayerEdgeEnd(LayoutGraph graph, Layer layer, EdgeData data, ItemFactory factory, Node node, Edge edge) {
    prepareEdgeEnd(graph, layer, data, factory, node, edge);
  }

  /**
   * Nests the same layer edges of each layer by their spans and moves the layers apart by the minimum layer
   * distance plus the room of the same layer edges, self loops and group insets.
   */
  public void assignLayerPorts(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory factory) {
    lowerLevels = new int[layers.size()];
    upperLevels = new int[layers.size()];
    List byLayer = new ArrayList();
    for (int i = 0; i < layers.size(); i++) {
      byLayer.add(new ArrayList());
    }
    for (EdgeCursor ec = sameLayerEdges.getSameLayerEdges().edges(); ec.ok(); ec.next()) {
      if (ldp.getEdgeData(ec.edge()).getType() != 4) {
        ((List) byLayer.get(ldp.getNodeData(ec.edge().source()).getLayer())).add(ec.edge());
      }
    }
    for (int i = 0; i < layers.size(); i++) {
      List edges = (List) byLayer.get(i);
      final int[][] spans = new int[edges.size()][];
      final Map index = new HashMap();
      for (int j = 0; j < edges.size(); j++) {
        Edge e = (Edge) edges.get(j);
        int p = ldp.getNodeData(e.source()).getPosition();
        int q = ldp.getNodeData(e.target()).getPosition();
        spans[j] = new int[] {Math.min(p, q), Math.max(p, q), ldp.getEdgeData(e).isUpperSameLayerEdge() ? 1 : 0};
        index.put(e, new Integer(j));
      }
      Collections.sort(edges, new Comparator() {
        public int compare(Object o1, Object o2) {
          int[] a = spans[((Integer) index.get(o1)).intValue()];
          int[] b = spans[((Integer) index.get(o2)).intValue()];
          return (a[1] - a[0]) - (b[1] - b[0]);
        }
      });
      for (int j = 0; j < edges.size(); j++) {
        int[] a = spans[((Integer) index.get(edges.get(j))).intValue()];
        int level = 1;
        for (int k = 0; k < j; k++) {
          int[] b = spans[((Integer) index.get(edges.get(k))).intValue()];
          if (a[2] == b[2] && Math.max(a[0], b[0]) < Math.min(a[1], b[1])) {
            level = Math.max(level, ((Integer) levels.get(edges.get(k))).intValue() + 1);
          }
        }
        levels.put(edges.get(j), new Integer(level));
        int[] counts = a[2] == 1 ? upperLevels : lowerLevels;
        counts[i] = Math.max(counts[i], level);
      }
    }
    for (int i = 1; i < layers.size(); i++) {
      double gap = minimumLayerDistance + grouping.getVerticalInsets();
      separate(graph, ldp, layers, i, gap);
    }
  }

  // moves the layers from i on down so that the channel above layer i is at least as high as given;
  // empty layers take no room
  private void separate(LayoutGraph graph, LayoutDataProvider ldp, Layers layers, int i, double channel) {
    int above = i - 1;
    while (above > 0 && layers.getLayer(above).getList().isEmpty()) {
      above--;
    }
    if (layers.getLayer(above).getList().isEmpty() || layers.getLayer(i).getList().isEmpty()) {
      return;
    }
    double start = bottom(graph, ldp, layers.getLayer(above)) + SPACING * lowerLevels[above];
    double end = top(graph, ldp, layers.getLayer(i)) - SPACING * upperLevels[i];
    double delta = start + channel - end;
    if (delta > 0) {
      for (int j = i; j < layers.size(); j++) {
        for (ListCell cell = layers.getLayer(j).getList().firstCell(); cell != null; cell = cell.succ()) {
          Node v = (Node) cell.getInfo();
          graph.setLocation(v, graph.getX(v), graph.getY(v) + delta);
        }
      }
    }
  }

  private double top(LayoutGraph graph, LayoutDataProvider ldp, Layer layer) {
    double top = Double.MAX_VALUE;
    for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
      Node v = (Node) cell.getInfo();
      BorderLine line = ldp.getNodeData(v).getNormalizedBorderLine(0);
      double y = graph.getY(v) + Math.min(line != null ? minValue(line) : 0, -selfLoops.loopSpace(v));
      top = Math.min(top, y);
    }
    return top;
  }

  private double bottom(LayoutGraph graph, LayoutDataProvider ldp, Layer layer) {
    double bottom = -Double.MAX_VALUE;
    for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell.succ()) {
      Node v = (Node) cell.getInfo();
      BorderLine line = ldp.getNodeData(v).getNormalizedBorderLine(2);
      double h = graph.getHeight(v);
      bottom = Math.max(bottom, graph.getY(v) + (line != null ? Math.max(h, line.getMaxValue()) : h));
    }
    return bottom;
  }

  /** Returns the least value of the border line. */
  static double minValue(BorderLine line) {
    double min = Double.MAX_VALUE;
    for (BorderLine.Segment s = line.firstSegment(); s != null; s = line.next(s)) {
      min = Math.min(min, line.getValue(s));
    }
    return min;
  }

  /**
   * Moves the port of a node side that holds a single edge between layers to the x-coordinate of the other
   * end, if that lies in the extent of the side, so that the edge is straight.
   */
  public void assignSequencePorts(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory factory) {
    for (int i = 0; i < layers.size(); i++) {
      for (ListCell cell = layers.getLayer(i).getList().firstCell(); cell != null; cell = cell.succ()) {
        Node v = (Node) cell.getInfo();
        if (ldp.getNodeData(v).getType() == 0) {
          straighten(graph, ldp, v, true);
          straighten(graph, ldp, v, false);
        }
      }
    }
  }

  private static void straighten(LayoutGraph graph, LayoutDataProvider ldp, Node v, boolean out) {
    Edge single = null;
    int count = 0;
    for (EdgeCursor ec = out ? v.outEdges() : v.inEdges(); ec.ok(); ec.next()) {
      YPoint p = out ? graph.getSourcePointRel(ec.edge()) : graph.getTargetPointRel(ec.edge());
      if (side(graph, v, p) == (out ? 2 : 0)) {
        single = ec.edge();
        count++;
      }
    }
    if (count == 1) {
      PortConstraint pc = out ? ldp.getEdgeData(single).getSPC() : ldp.getEdgeData(single).getTPC();
      NodeLayout nl = graph.getNodeLayout(v);
      double x = out ? graph.getTargetPointAbs(single).x : graph.getSourcePointAbs(single).x;
      if ((pc == null || !pc.isStrong()) && x > nl.getX() && x < nl.getX() + nl.getWidth()) {
        YPoint p = new YPoint(x - nl.getX() - 0.5 * nl.getWidth(), (out ? 0.5 : -0.5) * nl.getHeight());
        if (out) {
          graph.setSourcePointRel(single, p);
        } else {
          graph.setTargetPointRel(single, p);
        }
      }
    }
  }

  /**
   * Computes the routes of the edges between neighbouring layers, assigns the horizontal segments of each
   * channel to tracks and moves the layers apart as far as the tracks need.
   */
  public void routeEdges(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
    for (int i = 1; i < layers.size(); i++) {
      List jogs = new ArrayList();
      for (ListCell cell = layers.getLayer(i - 1).getList().firstCell(); cell != null; cell = cell.succ()) {
        for (Edge e = ((Node) cell.getInfo()).firstOutEdge(); e != null; e = e.nextOutEdge()) {
          if (ldp.getNodeData(e.target()).getLayer() == i && ldp.getEdgeData(e).getType() != 6) {
            jogs.add(e);
          }
        }
      }
      // the tracks depend on the x-coordinates only, so they are known before the layers move
      final double[][] x = new double[jogs.size()][];
      for (int j = 0; j < jogs.size(); j++) {
        Edge e = (Edge) jogs.get(j);
        x[j] = new double[] {exit(graph, e.source(), graph.getSourcePointAbs(e), true, new YList()),
            exit(graph, e.target(), graph.getTargetPointAbs(e), false, new YList()), j};
      }
      int[] track = assignTracks(x);
      int tracks = 0;
      for (int j = 0; j < track.length; j++) {
        tracks = Math.max(tracks, track[j]);
      }
      separate(graph, ldp, layers, i, Math.max(minimumLayerDistance, SPACING * (tracks + 1)) + grouping.getVerticalInsets());
      double start = bottom(graph, ldp, layers.getLayer(i - 1)) + SPACING * lowerLevels[i - 1];
      double end = top(graph, ldp, layers.getLayer(i)) - SPACING * upperLevels[i];
      for (int j = 0; j < jogs.size(); j++) {
        Edge e = (Edge) jogs.get(j);
        YList bends = new YList();
        YList tail = new YList();
        exit(graph, e.source(), graph.getSourcePointAbs(e), true, bends);
        exit(graph, e.target(), graph.getTargetPointAbs(e), false, tail);
        if (track[j] > 0) {
          double y = start + (end - start) * track[j] / (tracks + 1);
          bends.add(new YPoint(x[j][0], y));
          bends.add(new YPoint(x[j][1], y));
        }
        // the tail was built from the target outwards, so the route takes it backwards
        tail.reverse();
        bends.splice(tail);
        paths.put(e, bends);
      }
    }
  }

  // gives every edge with a horizontal segment a track from 1 on, 0 to the others; segments that overlap get
  // different tracks, ordered so that edges going the same way do not cross
  private static int[] assignTracks(final double[][] x) {
    Integer[] order = new Integer[x.length];
    for (int j = 0; j < order.length; j++) {
      order[j] = new Integer(j);
    }
    java.util.Arrays.sort(order, new Comparator() {
      public int compare(Object o1, Object o2) {
        double[] a = x[((Integer) o1).intValue()];
        double[] b = x[((Integer) o2).intValue()];
        boolean right = a[1] > a[0];
        if (right != b[1] > b[0]) {
          return right ? -1 : 1;
        }
        return right ? Double.compare(b[0], a[0]) : Double.compare(a[0], b[0]);
      }
    });
    int[] track = new int[x.length];
    for (int j = 0; j < order.length; j++) {
      double[] a = x[order[j].intValue()];
      if (Math.abs(a[0] - a[1]) < 1e-6) {
        continue;
      }
      int t = 1;
      for (int k = 0; k < j; k++) {
        double[] b = x[order[k].intValue()];
        if (track[(int) b[2]] > 0 && Math.max(Math.min(a[0], a[1]), Math.min(b[0], b[1])) - SPACING
            < Math.min(Math.max(a[0], a[1]), Math.max(b[0], b[1]))) {
          t = Math.max(t, track[(int) b[2]] + 1);
        }
      }
      track[(int) a[2]] = t;
    }
    return track;
  }

  /**
   * Returns the side of the node that the point, relative to the node center, lies on:
   * 0 top, 1 right, 2 bottom, 3 left, or -1 for a point inside the node or a node without size.
   */
  static int side(LayoutGraph graph, Node v, YPoint p) {
    NodeLayout nl = graph.getNodeLayout(v);
    double dx = 0.5 * nl.getWidth() - Math.abs(p.x);
    double dy = 0.5 * nl.getHeight() - Math.abs(p.y);
    if (dx > 0.5 && dy > 0.5 || nl.getWidth() < 1 && nl.getHeight() < 1) {
      return -1;
    }
    return dy <= dx ? (p.y < 0 ? 0 : 2) : (p.x > 0 ? 1 : 3);
  }

  // appends the bends that lead from the port p of node v away from the node, downwards or upwards, and
  // returns the x-coordinate of the vertical segment that follows
  private static double exit(LayoutGraph graph, Node v, YPoint p, boolean down, YList bends) {
    NodeLayout nl = graph.getNodeLayout(v);
    YPoint rel = new YPoint(p.x - nl.getX() - 0.5 * nl.getWidth(), p.y - nl.getY() - 0.5 * nl.getHeight());
    int side = side(graph, v, rel);
    if (side == 1 || side == 3) {
      // side ports nearer to the channel get shorter segments, so that the routes do not cross
      double x = p.x + (side == 1 ? 1 : -1) * SPACING * (1 + sidePorts(graph, v, side, p.y, down));
      bends.add(new YPoint(x, p.y));
      return x;
    }
    if (side == -1 || side == (down ? 2 : 0)) {
      return p.x;
    }
    // the port faces away from the channel: around the nearer corner of the node
    double y = down ? nl.getY() - SPACING : nl.getY() + nl.getHeight() + SPACING;
    double x = rel.x < 0 ? nl.getX() - SPACING : nl.getX() + nl.getWidth() + SPACING;
    bends.add(new YPoint(p.x, y));
    bends.add(new YPoint(x, y));
    return x;
  }

  /**
   * Returns the number of edge ends on the given side of the node, beyond the given y-coordinate downwards
   * or upwards; with <code>beyond</code> at infinity, all edge ends on that side.
   */
  static int sidePorts(LayoutGraph graph, Node v, int side, double beyond, boolean down) {
    int count = 0;
    for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      YPoint rel = e.source() == v ? graph.getSourcePointRel(e) : graph.getTargetPointRel(e);
      double y = graph.getCenterY(v) + rel.y;
      if (side(graph, v, rel) == side && (down ? y > beyond : y < beyond)) {
        count++;
      }
    }
    return count;
  }

  /**
   * Routes the same layer edges: straight between the facing sides of neighbours, otherwise below or above
   * the layer at the distance of their nesting level.
   */
  public void routeSameLayerEdges(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory factory) {
    for (EdgeCursor ec = sameLayerEdges.getSameLayerEdges().edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      YPoint sp = graph.getSourcePointAbs(e);
      YPoint tp = graph.getTargetPointAbs(e);
      YList bends = new YList();
      if (ldp.getEdgeData(e).getType() == 4) {
        if (Math.abs(sp.y - tp.y) > 1e-6) {
          bends.add(new YPoint(0.5 * (sp.x + tp.x), sp.y));
          bends.add(new YPoint(0.5 * (sp.x + tp.x), tp.y));
        }
      } else {
        boolean upper = ldp.getEdgeData(e).isUpperSameLayerEdge();
        Layer layer = layers.getLayer(ldp.getNodeData(e.source()).getLayer());
        double level = SPACING * ((Integer) levels.get(e)).intValue();
        double y = upper ? top(graph, ldp, layer) - level : bottom(graph, ldp, layer) + level;
        YList tail = new YList();
        double xs = exit(graph, e.source(), sp, !upper, bends);
        double xt = exit(graph, e.target(), tp, !upper, tail);
        bends.add(new YPoint(xs, y));
        bends.add(new YPoint(xt, y));
        tail.reverse();
        bends.splice(tail);
      }
      paths.put(e, bends);
    }
  }

  /** Writes the computed routes into the edge layouts. */
  public void finishRouting(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory factory) {
    for (java.util.Iterator it = paths.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      EdgeLayout el = graph.getEdgeLayout(entry.getKey());
      el.clearPoints();
      for (ListCell cell = ((YList) entry.getValue()).firstCell(); cell != null; cell = cell.succ()) {
        YPoint p = (YPoint) cell.getInfo();
        el.addPoint(p.x, p.y);
      }
    }
  }

  public void cleanUp(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory factory) {
    paths.clear();
    levels.clear();
  }
}
