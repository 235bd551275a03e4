package y.layout.orthogonal.g.b;

import java.util.HashMap;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YCursor;
import y.layout.planar.Embedder;
import y.layout.planar.Face;
import y.layout.planar.GT;
import y.layout.planar.PlanarInformation;
import y.util.EdgeMapAdapter;

/**
 * Planarizes a graph: {@link GT} finds a planar subgraph and its embedding,
 * then every hidden edge is put back along a path through the faces that
 * crosses as few (and as light) edges as it can, with a dummy node at each
 * crossing.
 */
public class ShapePlanarizer implements Embedder {
  private ShapeInfo info;
  private DataProvider marked;
  private DataProvider gap;
  private boolean randomize;
  private int iterations = 50;
  private NodeMap ortho;
  private boolean useBends = true;
  private EdgeMap crossed;
  private EdgeMap inserted;

  /** Sets the shape information whose sides are assigned after the embedding. */
  public void setShapeInfo(ShapeInfo info) {
    this.info = info;
  }

  /** Sets the edges that should be neither hidden nor crossed. */
  public void setMarkedEdges(EdgeMap marked) {
    this.marked = marked;
  }

  /** Sets further edges that should be neither hidden nor crossed. */
  public void setGapEdges(EdgeMap gap) {
    this.gap = gap;
  }

  /** Specifies whether the planar subgraph is sought with randomization. */
  public void setAllowRandomization(boolean randomize) {
    this.randomize = randomize;
  }

  /** Sets the number of tries of a randomized search. */
  public void setIterations(int iterations) {
    this.iterations = iterations;
  }

  /**
   * Sets the map in which nodes with more than four edges are marked when they
   * shall not use bends: their edges then leave sideways before they turn up
   * or down.
   */
  public void setOrthogonalNodes(NodeMap ortho) {
    this.ortho = ortho;
  }

  /** Specifies whether the edges of nodes with more than four edges may bend right at the node. */
  public void setUseBends(boolean useBends) {
    this.useBends = useBends;
  }

  /** Sets the map in which the parts of crossed edges are marked. */
  public void setCrossedEdges(EdgeMap crossed) {
    this.crossed = crossed;
  }

  /** Sets the map in which the parts of the edges put back are marked. */
  public void setInsertedEdges(EdgeMap inserted) {
    this.inserted = inserted;
  }

  public void embed(PlanarInformation planar) {
    GT gt = new GT() {
      {
        weight = new EdgeMapAdapter() {
          public int getInt(Object e) {
            return weight(e);
          }
        };
      }
    };
    gt.setAllowRandomization(randomize);
    gt.setIterations(iterations);
    gt.createPlanarization(planar);
    EdgeList hidden = new EdgeList(gt.getHiddenEdges().edges());
    while (!hidden.isEmpty()) {
      Edge e = hidden.firstEdge();
      for (EdgeCursor ec = hidden.edges(); ec.ok(); ec.next()) {
        if (ec.edge().source().outDegree() > 0 || ec.edge().target().outDegree() > 0) {
          e = ec.edge();
          break;
        }
      }
      hidden.remove(e);
      insert(planar, e);
    }
    Graph graph = planar.getGraph();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().outDegree() > 4 && !useBends && ortho != null) {
        ortho.setBool(nc.node(), true);
      }
    }
    if (info != null) {
      info.assignSides();
    }
  }

  private int weight(Object e) {
    return 1 + (marked != null && marked.getBool(e) ? 2 : 0) + (gap != null && gap.getBool(e) ? 2 : 0);
  }

  /** Puts the hidden edge back, crossing the edges on a cheapest path through the faces. */
  private void insert(PlanarInformation planar, Edge e) {
    Node s = e.source();
    Node t = e.target();
    Face[] faces = new Face[planar.faceCount()];
    HashMap index = new HashMap();
    int n = 0;
    for (YCursor c = planar.faces(); c.ok(); c.next()) {
      faces[n] = (Face) c.current();
      index.put(faces[n], new Integer(n));
      n++;
    }
    int[] dist = new int[n];
    Edge[] via = new Edge[n];
    boolean[] done = new boolean[n];
    java.util.Arrays.fill(dist, Integer.MAX_VALUE);
    for (int f = 0; f < n; f++) {
      if (s.outDegree() == 0 || at(planar, s, faces[f]) != null) {
        dist[f] = 0;
      }
    }
    int goal = -1;
    while (goal < 0) {
      int f = -1;
      for (int k = 0; k < n; k++) {
        if (!done[k] && dist[k] < Integer.MAX_VALUE && (f < 0 || dist[k] < dist[f])) {
          f = k;
        }
      }
      done[f] = true;
      if (t.outDegree() == 0 || at(planar, t, faces[f]) != null) {
        goal = f;
      }
      for (EdgeCursor ec = faces[f].edges(); ec.ok(); ec.next()) {
        Edge x = ec.edge();
        int g = ((Integer) index.get(planar.faceOf(planar.getReverse(x)))).intValue();
        int d = dist[f] + Math.max(weight(x), weight(planar.getReverse(x)));
        if (!done[g] && d < dist[g]) {
          dist[g] = d;
          via[g] = x;
        }
      }
    }
    EdgeList path = new EdgeList();
    for (int f = goal; via[f] != null; f = ((Integer) index.get(planar.faceOf(via[f]))).intValue()) {
      path.addFirst(via[f]);
    }
    Node[] dummy = new Node[path.size()];
    int k = 0;
    for (EdgeCursor ec = path.edges(); ec.ok(); ec.next()) {
      Edge x = ec.edge();
      Edge r = planar.getReverse(x);
      dummy[k++] = planar.splitEdge(x);
      mark(crossed, planar, x);
      mark(crossed, planar, r);
    }
    Face face = path.isEmpty() ? faces[goal] : planar.faceOf(path.firstEdge());
    Node from = s;
    Edge part = e;
    k = 0;
    for (EdgeCursor ec = path.edges(); ec.ok(); ec.next(), k++) {
      Edge r = planar.getReverse(ec.edge());
      Face next = planar.faceOf(r);
      part = planar.insertEdge(part, from, at(planar, from, face), dummy[k], at(planar, dummy[k], face));
      mark(inserted, planar, part);
      part = null;
      from = dummy[k];
      face = next;
    }
    mark(inserted, planar, planar.insertEdge(part, from, at(planar, from, face), t, at(planar, t, face)));
  }

  /** The out edge of v after which the angle of v in face f lies, or null. */
  private static Edge at(PlanarInformation planar, Node v, Face f) {
    for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      if (planar.faceOf(planar.cyclicNextEdge(e)) == f) {
        return e;
      }
    }
    return null;
  }

  private static void mark(EdgeMap map, PlanarInformation planar, Edge e) {
    if (map != null) {
      map.setBool(e, true);
      map.setBool(planar.getReverse(e), true);
    }
  }
}
