package y.layout.planar;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;

/**
 * The combinatorial embedding of a graph. Every edge has a reverse edge in
 * the graph; the out edges of each node, in their list order, go clockwise
 * round the node. A face is the cycle of edges that have it on their left:
 * the edge after <code>e</code> is the out edge that follows the reverse of
 * <code>e</code> at the target of <code>e</code>.
 */
public class PlanarInformation {
  private Graph graph;
  private EdgeMap reverse;
  private EdgeMap reversed;
  private EdgeMap faceMap;
  private NodeMap dummies;
  private YList faces = new YList();
  private Face outerFace;
  private YList handlers = new YList();

  /**
   * Creates the planar information for the given graph.
   */
  public PlanarInformation(Graph graph) {
    this.graph = graph;
    reverse = graph.createEdgeMap();
    reversed = graph.createEdgeMap();
    faceMap = graph.createEdgeMap();
    dummies = graph.createNodeMap();
  }

  /** Returns the embedded graph. */
  public Graph getGraph() {
    return graph;
  }

  /** Creates the reverse edge of <code>e</code>; it goes last in the out edges of the target. */
  public Edge createReverse(Edge e) {
    Edge r = graph.createEdge(e.target(), e.source());
    reverse.set(e, r);
    reverse.set(r, e);
    reversed.setBool(r, true);
    return r;
  }

  /** Returns the reverse edge of <code>e</code>. */
  public Edge getReverse(Edge e) {
    return (Edge) reverse.get(e);
  }

  /** Returns whether <code>e</code> was made as the reverse of another edge. */
  public boolean isReverse(Edge e) {
    return reversed.getBool(e);
  }

  /** Returns whether <code>v</code> was made by {@link #splitEdge(Edge)}. */
  public boolean isDummy(Node v) {
    return dummies.getBool(v);
  }

  /** Creates a node that {@link #isDummy(Node)} tells apart. */
  public Node createDummyNode() {
    Node d = graph.createNode();
    dummies.setBool(d, true);
    return d;
  }

  /** Returns the out edge that follows <code>e</code> clockwise round its source. */
  public Edge cyclicNextEdge(Edge e) {
    Edge next = e.nextOutEdge();
    return next != null ? next : e.source().firstOutEdge();
  }

  /** Returns the edge that follows <code>e</code> on its face. */
  public Edge nextFaceEdge(Edge e) {
    return cyclicNextEdge(getReverse(e));
  }

  /** Computes the faces from the order of the out edges. */
  public void calcFaces() {
    faces.clear();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      faceMap.set(ec.edge(), null);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (faceMap.get(ec.edge()) == null) {
        faces.add(walk(ec.edge()));
      }
    }
  }

  private Face walk(Edge e) {
    Face f = new Face();
    Edge c = e;
    do {
      f.edges.add(c);
      faceMap.set(c, f);
      c = nextFaceEdge(c);
    } while (c != e);
    return f;
  }

  /** Returns the face on the left of <code>e</code>. */
  public Face faceOf(Edge e) {
    return (Face) faceMap.get(e);
  }

  /** Returns a cursor over the faces. */
  public YCursor faces() {
    return faces.cursor();
  }

  /** Returns the number of faces. */
  public int faceCount() {
    return faces.size();
  }

  /** Sets the outer face. */
  public void setOuterFace(Face face) {
    outerFace = face;
  }

  /** Returns the outer face. */
  public Face getOuterFace() {
    return outerFace;
  }

  /**
   * Splits <code>e</code> and its reverse at a new node, which is returned.
   * <code>e</code> and its reverse then end at the new node; the faces are
   * kept up to date and the subdivision handlers are told.
   */
  public Node splitEdge(Edge e) {
    Edge r = getReverse(e);
    Node t = e.target();
    Node d = createDummyNode();
    moveTarget(e, d);
    moveTarget(r, d);
    Edge e2 = graph.createEdge(d, t);
    Edge r2 = graph.createEdge(d, e.source());
    reverse.set(e, r2);
    reverse.set(r2, e);
    reverse.set(e2, r);
    reverse.set(r, e2);
    reversed.setBool(e2, isReverse(e));
    reversed.setBool(r2, isReverse(r));
    insertAfter(e, e2);
    insertAfter(r, r2);
    for (YCursor c = handlers.cursor(); c.ok(); c.next()) {
      ((SubdivisionHandler) c.current()).subdivide(e, e2);
      ((SubdivisionHandler) c.current()).subdivide(r, r2);
    }
    return d;
  }

  private void moveTarget(Edge e, Node v) {
    Edge ref = e.prevOutEdge();
    int dir = Graph.AFTER;
    if (ref == null) {
      ref = e.nextOutEdge();
      dir = Graph.BEFORE;
    }
    graph.changeEdge(e, e.source(), ref, dir, v, null, Graph.AFTER);
  }

  private void insertAfter(Edge e, Edge next) {
    Face f = faceOf(e);
    if (f != null) {
      f.edges.insertAfter(next, f.edges.findCell(e));
      faceMap.set(next, f);
    }
  }

  /**
   * Inserts an edge from <code>v</code> to <code>w</code> and its reverse into
   * the face that has the angle after <code>ev</code> at <code>v</code> and
   * after <code>ew</code> at <code>w</code> (a null reference stands for a node
   * without edges). <code>e</code> is a hidden edge to reuse, or null.
   * The face is split in two; returns the edge from <code>v</code> to <code>w</code>.
   */
  public Edge insertEdge(Edge e, Node v, Edge ev, Node w, Edge ew) {
    Face old = faceOf(cyclicNextEdge(ev != null ? ev : ew));
    if (e == null) {
      e = graph.createEdge(v, ev, w, null, Graph.AFTER, Graph.AFTER);
    } else {
      if (!graph.contains(e)) {
        graph.unhide(e);
      }
      graph.changeEdge(e, v, ev, Graph.AFTER, w, null, Graph.AFTER);
    }
    Edge r = graph.createEdge(w, ew, v, null, Graph.AFTER, Graph.AFTER);
    reverse.set(e, r);
    reverse.set(r, e);
    reversed.setBool(r, true);
    faces.remove(old);
    Face a = walk(e);
    faces.add(a);
    Face b = a;
    if (faceOf(r) != a) {
      b = walk(r);
      faces.add(b);
    }
    if (outerFace == old) {
      outerFace = b.size() > a.size() ? b : a;
    }
    return e;
  }

  /** Adds a handler that is told of every subdivision. */
  public void addSubdivisionHandler(SubdivisionHandler handler) {
    handlers.add(handler);
  }

  /** Removes a handler added before. */
  public void removeSubdivisionHandler(SubdivisionHandler handler) {
    handlers.remove(handler);
  }

  /** Releases the maps this object keeps on the graph. */
  public void dispose() {
    graph.disposeEdgeMap(reverse);
    graph.disposeEdgeMap(reversed);
    graph.disposeEdgeMap(faceMap);
    graph.disposeNodeMap(dummies);
  }
}
