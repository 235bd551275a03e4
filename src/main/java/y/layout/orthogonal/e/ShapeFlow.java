package y.layout.orthogonal.e;

import java.util.HashMap;

import y.algo.MinCostFlow;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YCursor;
import y.layout.planar.Face;
import y.layout.planar.PlanarInformation;

/**
 * Computes the shapes of an orthogonal representation with few bends by a
 * minimum cost flow. Every node sends four right angles to the faces round it
 * (at least one per angle), every face takes two per edge minus four (plus
 * four for the outer face), and a unit that flows from one face into the
 * other across an edge is a bend of that edge with its right angle in the
 * first face. A node with more than four edges and no angles to keep sends
 * the first half of its edges out on one side and the rest on the opposite
 * side.
 */
public class ShapeFlow {
  private static final String DIRECTIONS = "^>_<";

  private y.layout.orthogonal.c.OrthogonalRepresentation og;
  private DataProvider costs;
  private DataProvider angles;
  private DataProvider presetBends;
  private boolean keepCrossings;
  private ShapeFlowOptions options = new DefaultShapeFlowOptions();
  private EdgeMap result;
  private int bends;

  /** Sets the representation whose shapes are computed. */
  public void setRepresentation(y.layout.orthogonal.c.OrthogonalRepresentation graph) {
    this.og = graph;
  }

  /** Sets the cost of a bend for each edge (at least 1 is used). */
  public void setBendCosts(EdgeMap costs) {
    this.costs = costs;
  }

  /**
   * Sets for nodes an int array of the angles (in right angles) from each
   * out edge clockwise to the next one, in the order of the out edges. The
   * options tell whether they are kept or only preferred.
   */
  public void setAngles(NodeMap angles) {
    this.angles = angles;
  }

  /**
   * Sets the edges whose shape in the representation starts with bends at
   * their source that must be kept: the turns up to the first up or down
   * segment after the first one.
   */
  public void setPresetBends(EdgeMap presetBends) {
    this.presetBends = presetBends;
  }

  /** Specifies whether bends next to crossings cost four times as much. */
  public void setKeepCrossings(boolean keepCrossings) {
    this.keepCrossings = keepCrossings;
  }

  /** Sets the options. */
  public void setOptions(ShapeFlowOptions options) {
    this.options = options;
  }

  /**
   * Sets the map that receives for each edge an int array: the angle from the
   * edge clockwise to the next out edge of its source, then the turns along
   * the edge (1 right, -1 left).
   */
  public void setShapeMap(EdgeMap shapes) {
    this.result = shapes;
  }

  /** Returns the number of bends of the latest computation. */
  public int getBendCount() {
    return bends;
  }

  /** Computes the shapes. */
  public void computeShapes() {
    Graph graph = og.getGraph();
    PlanarInformation planar = og.getPlanarInformation();
    bends = 0;
    if (graph.E() == 0) {
      return;
    }
    Graph net = new Graph();
    NodeMap supply = net.createNodeMap();
    EdgeMap low = net.createEdgeMap();
    EdgeMap up = net.createEdgeMap();
    EdgeMap cost = net.createEdgeMap();
    EdgeMap flow = net.createEdgeMap();
    int cap = 4 * (graph.N() + graph.E());

    HashMap faceNodes = new HashMap();
    for (YCursor c = planar.faces(); c.ok(); c.next()) {
      Face f = (Face) c.current();
      Node fn = net.createNode();
      faceNodes.put(f, fn);
      supply.setInt(fn, -2 * f.size() + (f == planar.getOuterFace() ? -4 : 4));
    }

    Edge[] angleArc = new Edge[graph.E()];
    Edge[] extraArc = new Edge[graph.E()];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (v.outDegree() == 0) {
        continue;
      }
      Node vn = net.createNode();
      supply.setInt(vn, 4);
      int[] a = angles != null ? (int[]) angles.get(v) : null;
      boolean keep = options.getAngleCost() < 0;
      if (v.outDegree() > 4 && (a == null || !keep)) {
        // more than four edges: the first half leaves on one side, the rest on the opposite one
        a = new int[v.outDegree()];
        a[(a.length + 1) / 2 - 1] = a[a.length - 1] = 2;
        keep = true;
      }
      int j = 0;
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge(), j++) {
        Node fn = (Node) faceNodes.get(planar.faceOf(planar.cyclicNextEdge(e)));
        if (a == null) {
          angleArc[e.index()] = arc(net, vn, fn, 1, 4, 0, low, up, cost);
        } else if (keep) {
          angleArc[e.index()] = arc(net, vn, fn, a[j], a[j], 0, low, up, cost);
        } else {
          angleArc[e.index()] = arc(net, vn, fn, 1, Math.max(1, a[j]), 0, low, up, cost);
          extraArc[e.index()] = arc(net, vn, fn, 0, 4 - Math.max(1, a[j]), options.getAngleCost(), low, up, cost);
        }
      }
    }

    Edge[] leftArc = new Edge[graph.E()];
    Edge[] rightArc = new Edge[graph.E()];
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Edge r = planar.getReverse(e);
      Node lf = (Node) faceNodes.get(planar.faceOf(e));
      Node rf = (Node) faceNodes.get(planar.faceOf(r));
      if (planar.isReverse(e) || lf == rf) {
        continue;
      }
      int c = Math.max(1, Math.max(costs != null ? costs.getInt(e) : 0, costs != null ? costs.getInt(r) : 0));
      if (keepCrossings && (og.isCrossing(e.source()) || og.isCrossing(e.target()))) {
        c *= 4;
      }
      int[] pe = prefix(e);
      int[] pr = prefix(r);
      leftArc[e.index()] = arc(net, lf, rf, count(pe, -1) + count(pr, 1), cap, c, low, up, cost);
      rightArc[e.index()] = arc(net, rf, lf, count(pe, 1) + count(pr, -1), cap, c, low, up, cost);
    }

    new MinCostFlow().minCostFlow(net, low, up, cost, supply, flow, null);

    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (planar.isReverse(e)) {
        continue;
      }
      Edge r = planar.getReverse(e);
      int[] pe = prefix(e);
      int[] pr = prefix(r);
      int left = 0;
      int right = 0;
      if (leftArc[e.index()] != null) {
        left = flow.getInt(leftArc[e.index()]) - count(pe, -1) - count(pr, 1);
        right = flow.getInt(rightArc[e.index()]) - count(pe, 1) - count(pr, -1);
      }
      int n = pe.length + left + right + pr.length;
      int[] se = new int[n + 1];
      int[] sr = new int[n + 1];
      for (int i = 0; i < n; i++) {
        int t;
        if (i < pe.length) {
          t = pe[i];
        } else if (i < pe.length + left) {
          t = -1;
        } else if (i < pe.length + left + right) {
          t = 1;
        } else {
          t = -pr[n - 1 - i];
        }
        se[i + 1] = t;
        sr[n - i] = -t;
      }
      se[0] = angle(e, angleArc, extraArc, flow);
      sr[0] = angle(r, angleArc, extraArc, flow);
      result.set(e, se);
      result.set(r, sr);
      bends += n;
    }
  }

  private static Edge arc(Graph net, Node from, Node to, int lower, int upper, int c,
                          EdgeMap low, EdgeMap up, EdgeMap cost) {
    Edge a = net.createEdge(from, to);
    low.setInt(a, lower);
    up.setInt(a, upper);
    cost.setInt(a, c);
    return a;
  }

  private static int angle(Edge e, Edge[] angleArc, Edge[] extraArc, EdgeMap flow) {
    Edge extra = extraArc[e.index()];
    return flow.getInt(angleArc[e.index()]) + (extra != null ? flow.getInt(extra) : 0);
  }

  private static int count(int[] turns, int t) {
    int n = 0;
    for (int i = 0; i < turns.length; i++) {
      if (turns[i] == t) {
        n++;
      }
    }
    return n;
  }

  /** The turns that the preset shape of e makes before it leaves its source up or down. */
  private int[] prefix(Edge e) {
    String s = presetBends != null && presetBends.getBool(e) ? og.getShape(e) : null;
    if (s == null) {
      return new int[0];
    }
    int side = 0;
    while (side < s.length() && s.charAt(side) != '^' && s.charAt(side) != '_') {
      side++;
    }
    int end = side > 0 ? side : 1;
    while (side == 0 && end < s.length() && s.charAt(end) != '^' && s.charAt(end) != '_') {
      end++;
    }
    if (end < 0 || end >= s.length()) {
      return new int[0];
    }
    int[] turns = new int[end];
    int n = 0;
    for (int i = 0; i < end; i++) {
      int d = (DIRECTIONS.indexOf(s.charAt(i + 1)) - DIRECTIONS.indexOf(s.charAt(i)) + 4) % 4;
      if (d == 1 || d == 3) {
        turns[n++] = d == 1 ? 1 : -1;
      }
    }
    int[] result = new int[n];
    System.arraycopy(turns, 0, result, 0, n);
    return result;
  }
}
