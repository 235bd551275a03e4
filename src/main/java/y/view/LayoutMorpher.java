package y.view;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import y.anim.AnimationObject;
import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.GraphLayout;
import y.layout.LayoutTool;
import y.layout.NodeLayout;

/**
 * An animation that moves the graph of a view from its current layout to a given
 * one: the bounds of the nodes and the end points and bends of the edges change
 * linearly, and at time 1 the given layout is applied exactly, labels included.
 * Edges whose bend counts differ get their extra bends from the last bend (or
 * source end) of the layout with fewer bends. The view's center moves along to the
 * center of the given layout, and at the end the view fits the graph.
 */
public class LayoutMorpher implements AnimationObject {
  private final Graph2DView view;
  private final GraphLayout layout;
  private Graph2D graph;
  private Node[] nodes;
  private Edge[] edges;
  /** Per node x, y, width, height; per edge source point, target point and bends. */
  private double[][] start;
  private double[][] end;
  /** The view center at the start and at the end. */
  private Point2D startCenter;
  private Point2D endCenter;

  /**
   * Creates a morpher from the current layout of the view's graph to the given layout.
   */
  public LayoutMorpher(Graph2DView view, GraphLayout layout) {
    this.view = view;
    this.layout = layout;
  }

  public long preferredDuration() {
    return 1000;
  }

  /**
   * Records the current and the given layout; edges get as many bends as they
   * have in the layout with more.
   */
  public void initAnimation() {
    graph = view.getGraph2D();
    nodes = graph.getNodeArray();
    edges = graph.getEdgeArray();
    start = new double[nodes.length + edges.length][];
    end = new double[start.length][];
    for (int i = 0; i < nodes.length; i++) {
      start[i] = bounds(graph.getNodeLayout(nodes[i]));
      end[i] = bounds(target(nodes[i]));
    }
    for (int i = 0; i < edges.length; i++) {
      final Edge e = edges[i];
      final EdgeLayout from = graph.getEdgeLayout(e);
      final EdgeLayout to = layout.getEdgeLayout(e) != null ? layout.getEdgeLayout(e) : from;
      final int k = Math.max(from.pointCount(), to.pointCount());
      start[nodes.length + i] = points(from, graph.getNodeLayout(e.source()), k);
      end[nodes.length + i] = points(to, target(e.source()), k);
      while (from.pointCount() < k) {
        from.addPoint(0, 0);
      }
    }
    startCenter = view.getCenter();
    endCenter = startCenter;
    Rectangle2D box = null;
    for (int i = 0; i < nodes.length; i++) {
      final Rectangle2D r = new Rectangle2D.Double(end[i][0], end[i][1], end[i][2], end[i][3]);
      box = box == null ? r : box.createUnion(r);
    }
    if (box != null) {
      endCenter = new Point2D.Double(box.getCenterX(), box.getCenterY());
    }
    calcFrame(0);
  }

  /**
   * Sets the layout in between; at time 1 applies the given layout.
   */
  public void calcFrame(double time) {
    if (time >= 1) {
      LayoutTool.applyGraphLayout(graph, layout);
      view.fitContent();
      return;
    }
    view.setCenter((1 - time) * startCenter.getX() + time * endCenter.getX(),
        (1 - time) * startCenter.getY() + time * endCenter.getY());
    final double[] p = new double[4];
    for (int i = 0; i < nodes.length; i++) {
      blend(start[i], end[i], time, p, 0, 4);
      graph.setSize(nodes[i], p[2], p[3]);
      graph.setLocation(nodes[i], p[0], p[1]);
    }
    for (int i = 0; i < edges.length; i++) {
      final double[] s = start[nodes.length + i];
      final double[] t = end[nodes.length + i];
      final EdgeLayout el = graph.getEdgeLayout(edges[i]);
      blend(s, t, time, p, 0, 4);
      el.setSourcePoint(new YPoint(p[0], p[1]));
      el.setTargetPoint(new YPoint(p[2], p[3]));
      for (int j = 4; j < s.length; j += 2) {
        blend(s, t, time, p, j, 2);
        el.setPoint(j / 2 - 2, p[0], p[1]);
      }
    }
  }

  public void disposeAnimation() {
    graph = null;
    nodes = null;
    edges = null;
    start = end = null;
    startCenter = endCenter = null;
  }

  private NodeLayout target(Node n) {
    return layout.getNodeLayout(n) != null ? layout.getNodeLayout(n) : graph.getNodeLayout(n);
  }

  private static double[] bounds(NodeLayout nl) {
    return new double[]{nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight()};
  }

  /**
   * Returns the relative end points and k bends of the edge layout; missing bends
   * repeat the last bend, or the source end if there is none.
   */
  private static double[] points(EdgeLayout el, NodeLayout source, int k) {
    final YPoint sp = el.getSourcePoint();
    final YPoint tp = el.getTargetPoint();
    final double[] p = new double[4 + 2 * k];
    p[0] = sp.getX();
    p[1] = sp.getY();
    p[2] = tp.getX();
    p[3] = tp.getY();
    double x = source.getX() + source.getWidth() / 2 + sp.getX();
    double y = source.getY() + source.getHeight() / 2 + sp.getY();
    for (int j = 0; j < k; j++) {
      if (j < el.pointCount()) {
        x = el.getPoint(j).getX();
        y = el.getPoint(j).getY();
      }
      p[4 + 2 * j] = x;
      p[5 + 2 * j] = y;
    }
    return p;
  }

  private static void blend(double[] from, double[] to, double t, double[] result, int offset, int count) {
    for (int i = 0; i < count; i++) {
      result[i] = (1 - t) * from[offset + i] + t * to[offset + i];
    }
  }
}
