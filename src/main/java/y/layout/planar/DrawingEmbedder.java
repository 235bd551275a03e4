package y.layout.planar;

import java.util.Comparator;
import java.util.HashMap;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;

/**
 * Takes the embedding of a graph from its drawing: the edges round a node
 * keep the clockwise order in which they leave it, and a dummy node is put
 * at every crossing of two edges. The face with the largest area becomes the
 * outer face. The graph must be a {@link LayoutGraph}.
 */
public class DrawingEmbedder implements Embedder {
  private boolean keepBends;
  private EdgeMap directions;

  /** Specifies whether the bends of the edges count (else edges are seen as straight lines). */
  public void setKeepBends(boolean keepBends) {
    this.keepBends = keepBends;
  }

  /**
   * Sets a map in which the embedder stores for every edge the direction in
   * which its drawing leaves its source: 0 up, 1 right, 2 down, 3 left.
   */
  public void setNoLayoutEdgeMap(EdgeMap directions) {
    this.directions = directions;
  }

  public void embed(PlanarInformation planar) {
    LayoutGraph graph = (LayoutGraph) planar.getGraph();
    final HashMap lines = new HashMap();
    EdgeList edges = new EdgeList(graph.edges());
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      YList line = keepBends ? graph.getPathList(e) : new YList();
      if (!keepBends) {
        line.add(graph.getSourcePointAbs(e));
        line.add(graph.getTargetPointAbs(e));
      }
      line.addFirst(graph.getCenter(e.source()));
      line.addLast(graph.getCenter(e.target()));
      lines.put(e, line.toArray());
    }
    HashMap drawn = new HashMap(lines);
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      lines.put(ec.edge(), bend((Object[]) drawn.get(ec.edge()), drawn, edges, ec.edge()));
    }
    // the crossings of each edge: {position along the edge, dummy node} in order
    HashMap crossings = new HashMap();
    Edge[] a = edges.toEdgeArray();
    for (int i = 0; i < a.length; i++) {
      for (int j = i + 1; j < a.length; j++) {
        cross(graph, planar, a[i], a[j], lines, crossings);
      }
    }
    for (int i = 0; i < a.length; i++) {
      YList list = (YList) crossings.get(a[i]);
      if (list == null) {
        continue;
      }
      list.sort(new Comparator() {
        public int compare(Object o1, Object o2) {
          return ((Double) ((Object[]) o1)[0]).compareTo((Double) ((Object[]) o2)[0]);
        }
      });
      Object[] line = (Object[]) lines.get(a[i]);
      Node target = a[i].target();
      Edge part = a[i];
      double from = 0;
      for (YCursor c = list.cursor(); c.ok(); c.next()) {
        Object[] x = (Object[]) c.current();
        double at = ((Double) x[0]).doubleValue();
        Node d = (Node) x[1];
        graph.changeEdge(part, part.source(), d);
        lines.put(part, piece(line, from, at));
        part = graph.createEdge(d, target);
        from = at;
      }
      lines.put(part, piece(line, from, line.length - 1));
    }
    // reverse edges and the clockwise order round every node
    for (EdgeCursor ec = new EdgeList(graph.edges()).edges(); ec.ok(); ec.next()) {
      Edge r = planar.createReverse(ec.edge());
      Object[] line = (Object[]) lines.get(ec.edge());
      Object[] back = new Object[line.length];
      for (int k = 0; k < line.length; k++) {
        back[k] = line[line.length - 1 - k];
      }
      lines.put(r, back);
    }
    Comparator clockwise = new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(angle((Object[]) lines.get(o1)), angle((Object[]) lines.get(o2)));
      }
    };
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      nc.node().sortOutEdges(clockwise);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (directions != null) {
        double angle = angle((Object[]) lines.get(ec.edge()));
        directions.setInt(ec.edge(), ((int) Math.round(angle / (Math.PI / 2)) + 5) % 4);
      }
    }
    planar.calcFaces();
    double max = -Double.MAX_VALUE;
    for (YCursor c = planar.faces(); c.ok(); c.next()) {
      Face f = (Face) c.current();
      double area = 0;
      for (EdgeCursor ec = f.edges(); ec.ok(); ec.next()) {
        Object[] line = (Object[]) lines.get(ec.edge());
        for (int k = 0; k + 1 < line.length; k++) {
          YPoint p = (YPoint) line[k];
          YPoint q = (YPoint) line[k + 1];
          area += p.x * q.y - q.x * p.y;
        }
      }
      if (area > max) {
        max = area;
        planar.setOuterFace(f);
      }
    }
  }

  /**
   * The line of e, or, if an edge before e has the same line, that line with
   * its middle moved sideways a little for each such edge, so that the two
   * do not lie on top of each other.
   */
  private static Object[] bend(Object[] line, HashMap lines, EdgeList edges, Edge e) {
    int k = 0;
    for (EdgeCursor ec = edges.edges(); ec.edge() != e; ec.next()) {
      Object[] other = (Object[]) lines.get(ec.edge());
      boolean same = other.length == line.length;
      for (int i = 0; same && i < line.length; i++) {
        same = line[i].equals(other[i]) || line[i].equals(other[line.length - 1 - i]);
      }
      k += same ? 1 : 0;
    }
    if (k == 0) {
      return line;
    }
    int m = (line.length - 1) / 2;
    YPoint p = (YPoint) line[m];
    YPoint q = (YPoint) line[m + 1];
    double f = 0.01 * k;
    Object[] result = new Object[line.length + 1];
    System.arraycopy(line, 0, result, 0, m + 1);
    result[m + 1] = new YPoint((p.x + q.x) / 2 - f * (q.y - p.y), (p.y + q.y) / 2 + f * (q.x - p.x));
    System.arraycopy(line, m + 1, result, m + 2, line.length - m - 1);
    return result;
  }

  /** The angle (clockwise from the right) in which a line leaves its first point. */
  private static double angle(Object[] line) {
    YPoint p = (YPoint) line[0];
    for (int k = 1; k < line.length; k++) {
      YPoint q = (YPoint) line[k];
      if (!q.equals(p)) {
        return Math.atan2(q.y - p.y, q.x - p.x);
      }
    }
    return 0;
  }

  /** The part of a line between two positions (segment index plus fraction). */
  private static Object[] piece(Object[] line, double from, double to) {
    YList part = new YList();
    part.add(point(line, from));
    for (int k = (int) Math.floor(from) + 1; k < to; k++) {
      part.add(line[k]);
    }
    part.add(point(line, to));
    return part.toArray();
  }

  private static YPoint point(Object[] line, double at) {
    int k = Math.min((int) Math.floor(at), line.length - 2);
    YPoint p = (YPoint) line[k];
    YPoint q = (YPoint) line[k + 1];
    double t = at - k;
    return new YPoint(p.x + t * (q.x - p.x), p.y + t * (q.y - p.y));
  }

  /** Puts a dummy node at each proper crossing of the lines of e and f. */
  private static void cross(LayoutGraph graph, PlanarInformation planar, Edge e, Edge f,
                            HashMap lines, HashMap crossings) {
    Object[] le = (Object[]) lines.get(e);
    Object[] lf = (Object[]) lines.get(f);
    for (int i = 0; i + 1 < le.length; i++) {
      for (int j = 0; j + 1 < lf.length; j++) {
        YPoint p = (YPoint) le[i];
        YPoint q = (YPoint) le[i + 1];
        YPoint r = (YPoint) lf[j];
        YPoint s = (YPoint) lf[j + 1];
        double den = (q.x - p.x) * (s.y - r.y) - (q.y - p.y) * (s.x - r.x);
        if (den == 0) {
          continue;
        }
        double t = ((r.x - p.x) * (s.y - r.y) - (r.y - p.y) * (s.x - r.x)) / den;
        double u = ((r.x - p.x) * (q.y - p.y) - (r.y - p.y) * (q.x - p.x)) / den;
        if (t > 1e-9 && t < 1 - 1e-9 && u > 1e-9 && u < 1 - 1e-9) {
          Node d = planar.createDummyNode();
          graph.setSize(d, 0, 0);
          graph.setCenter(d, p.x + t * (q.x - p.x), p.y + t * (q.y - p.y));
          add(crossings, e, i + t, d);
          add(crossings, f, j + u, d);
        }
      }
    }
  }

  private static void add(HashMap crossings, Edge e, double at, Node d) {
    YList list = (YList) crossings.get(e);
    if (list == null) {
      list = new YList();
      crossings.put(e, list);
    }
    list.add(new Object[]{Double.valueOf(at), d});
  }
}
