package y.layout.orthogonal.c;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.planar.PlanarInformation;

/**
 * An orthogonal representation of an embedded graph. The shape of an edge is
 * the string of the directions of its segments from its source on:
 * '^' up, '>' right, '_' down, '<' left. The shape of the reverse edge is the
 * reversed string with each direction turned round; the directions in which
 * the out edges leave a node give the angles round it.
 */
public class OrthogonalRepresentation {
  static final String DIRECTIONS = "^>_<";

  private PlanarInformation planar;
  private EdgeMap shapes;

  /**
   * Creates the representation of the embedded graph of <code>planar</code>.
   */
  public OrthogonalRepresentation(PlanarInformation planar) {
    this.planar = planar;
    shapes = planar.getGraph().createEdgeMap();
  }

  /** Returns the graph. */
  public Graph getGraph() {
    return planar.getGraph();
  }

  /** Returns the embedding. */
  public PlanarInformation getPlanarInformation() {
    return planar;
  }

  /** Returns the shape of <code>e</code>, or null. */
  public String getShape(Edge e) {
    return (String) shapes.get(e);
  }

  /** Sets the shape of <code>e</code>. */
  public void setShape(Edge e, String shape) {
    shapes.set(e, shape);
  }

  /** Gives the reverse of <code>e</code> the reverse shape of <code>e</code>. */
  public void updateReverseShape(Edge e) {
    shapes.set(getReverse(e), reverseShape(getShape(e)));
  }

  /** Returns the reverse edge of <code>e</code>. */
  public Edge getReverse(Edge e) {
    return planar.getReverse(e);
  }

  /** Returns whether <code>v</code> is a dummy node at a crossing. */
  public boolean isCrossing(Node v) {
    return planar.isDummy(v) && v.outDegree() == 4;
  }

  /** Returns the shape of the reverse edge of an edge with the given shape. */
  public static String reverseShape(String shape) {
    StringBuffer sb = new StringBuffer();
    for (int i = shape.length() - 1; i >= 0; i--) {
      char ch = shape.charAt(i);
      int d = DIRECTIONS.indexOf(ch);
      sb.append(d < 0 ? ch : DIRECTIONS.charAt((d + 2) % 4));
    }
    return sb.toString();
  }

  /**
   * Sets the shapes from relative ones: <code>relative</code> holds for every
   * edge an int array whose first entry is the angle (in right angles) from the
   * edge clockwise to the next out edge of its source, and whose other entries
   * are the turns along the edge (1 right, -1 left). <code>hook</code> leaves its
   * source in direction <code>dir</code>; the others follow.
   */
  public void setRelativeShapes(EdgeMap relative, Edge hook, Direction dir) {
    if (hook == null) {
      return;
    }
    Graph graph = getGraph();
    boolean[] done = new boolean[graph.N()];
    int[] start = new int[graph.E()];
    start[hook.index()] = dir.getIndex();
    EdgeList queue = new EdgeList(hook);
    while (!queue.isEmpty()) {
      Edge e = queue.popEdge();
      Node v = e.source();
      if (done[v.index()]) {
        continue;
      }
      done[v.index()] = true;
      int d = start[e.index()];
      for (int k = v.outDegree(); k > 0; k--) {
        int[] rel = (int[]) relative.get(e);
        StringBuffer sb = new StringBuffer().append(DIRECTIONS.charAt(d));
        int t = d;
        for (int i = 1; i < rel.length; i++) {
          t = (t + rel[i] + 4) % 4;
          sb.append(DIRECTIONS.charAt(t));
        }
        shapes.set(e, sb.toString());
        start[getReverse(e).index()] = (t + 2) % 4;
        queue.add(getReverse(e));
        d = (d + rel[0]) % 4;
        e = planar.cyclicNextEdge(e);
      }
    }
  }

  /**
   * Checks that the shapes fit together: every edge has the reverse shape of
   * its reverse edge, and the directions round every node turn round once.
   * @throws IllegalStateException if they do not
   */
  public void checkShapes() {
    for (EdgeCursor ec = getGraph().edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (getShape(e) == null || getShape(getReverse(e)) == null || !getShape(e).equals(reverseShape(getShape(getReverse(e))))) {
        throw new IllegalStateException("Shapes of " + e + " and its reverse do not fit");
      }
    }
    for (NodeCursor nc = getGraph().nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      int sum = 0;
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        sum += (first(planar.cyclicNextEdge(e)) - first(e) + 4) % 4;
      }
      if (v.outDegree() > 0 && sum != 4 && !(v.outDegree() == 1 && sum == 0)) {
        throw new IllegalStateException("Angles round " + v + " do not add up");
      }
    }
  }

  private int first(Edge e) {
    return DIRECTIONS.indexOf(getShape(e).charAt(0));
  }

  /**
   * Splits every edge at its bends, so that afterwards each edge runs in one
   * direction only.
   */
  public void splitAtBends() {
    for (EdgeCursor ec = new EdgeList(getGraph().edges()).edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      String shape = getShape(e);
      if (planar.isReverse(e)) {
        continue;
      }
      while (shape.length() > 1) {
        Edge r = getReverse(e);
        planar.splitEdge(e);
        Edge next = getReverse(r);
        setShape(e, shape.substring(0, 1));
        updateReverseShape(e);
        shape = shape.substring(1);
        setShape(next, shape);
        updateReverseShape(next);
        e = next;
      }
    }
  }

  /** Releases the map of the shapes. */
  public void dispose() {
    getGraph().disposeEdgeMap(shapes);
  }
}
