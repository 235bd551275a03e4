package y.layout.orthogonal.e;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.layout.LayoutGraph;
import y.layout.planar.PlanarInformation;

/**
 * Writes an orthogonal representation, whose edges each run in one direction,
 * as coordinates on the grid. Each node becomes a grid point; a node with
 * several edges in one direction becomes a bar of points across it (and is
 * widened to hold them, by one more grid unit if that puts its centre on the
 * grid). The faces are cut into rectangles, the columns and
 * rows are numbered by longest paths, and the grid lines are spread so that
 * the nodes with the space kept round them do not overlap.
 */
public class CoordinateWriter {
  /**
   * Key of a node data provider: for every real node a positive int, the
   * space (in pixels) kept free round the node.
   */
  public static final Object NODE_SPACE_DPKEY = "y.layout.orthogonal.e.i.tr";

  private static final String DIRECTIONS = "^>_<";
  private static final int[] DX = {0, 1, 0, -1};
  private static final int[] DY = {-1, 0, 1, 0};

  private boolean keepPosition;
  private int grid = 25;
  private short alignment;
  private short spacing;
  private short nodeDistance = 2;
  private boolean borderPorts = true;

  // the grid points: their neighbours by direction, and whether a real element lies on them
  private int size;
  private int[][] nb;
  private boolean[] real;

  /** Specifies whether the drawing keeps its upper left corner (rounded to the grid). */
  public void setKeepPosition(boolean keepPosition) {
    this.keepPosition = keepPosition;
  }

  /** Sets the grid spacing. */
  public void setGridSpacing(int grid) {
    this.grid = grid;
  }

  /**
   * Sets where the drawing goes when it does not keep its position: 0 the first
   * grid lines at 0, 1 the drawing centred round 0.
   */
  public void setAlignment(short alignment) {
    this.alignment = alignment;
  }

  /** Sets the spacing mode: 0 each pair of grid lines as close as it may be, 1 all equally far apart. */
  public void setSpacing(short spacing) {
    this.spacing = spacing;
  }

  /** Sets how many grid units at least lie between two grid lines that both hold nodes. */
  public void setNodeDistance(short nodeDistance) {
    this.nodeDistance = nodeDistance;
  }

  /** Specifies whether edges end on the border of their nodes (else in their centre). */
  public void setBorderPorts(boolean borderPorts) {
    this.borderPorts = borderPorts;
  }

  /** Writes the coordinates of the nodes and the end points of the edges. */
  public void writeCoordinates(y.layout.orthogonal.c.OrthogonalRepresentation og) {
    LayoutGraph graph = (LayoutGraph) og.getGraph();
    PlanarInformation planar = og.getPlanarInformation();
    DataProvider space = graph.getDataProvider(NODE_SPACE_DPKEY);
    double[] old = bounds(graph, planar);
    Node[] nodes = graph.getNodeArray();
    size = 0;
    nb = new int[16][];
    real = new boolean[16];
    int[] port = new int[graph.E()];
    int[] first = new int[graph.N()];
    int[] last = new int[graph.N()];
    int[] axis = new int[graph.N()];
    for (int n = 0; n < nodes.length; n++) {
      Node v = nodes[n];
      int[] count = new int[4];
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        count[dir(og, e)]++;
      }
      axis[n] = count[0] > 1 || count[2] > 1 ? 0 : (count[1] > 1 || count[3] > 1 ? 1 : -1);
      if (axis[n] < 0) {
        first[n] = last[n] = point(true);
        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          port[e.index()] = first[n];
        }
        continue;
      }
      int r = axis[n];
      if (count[(r + 1) % 4] > 1 || count[(r + 3) % 4] > 1) {
        throw new IllegalStateException("Edges of " + v + " bundled on two axes");
      }
      int length = Math.max(1, Math.max(count[r], count[r + 2]));
      first[n] = size;
      for (int j = 0; j < length; j++) {
        point(true);
        if (j > 0) {
          link(size - 2, r + 1, size - 1);
        }
      }
      last[n] = size - 1;
      // the out edges clockwise from one that follows a change of direction
      Edge start = v.firstOutEdge();
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        if (dir(og, e) != dir(og, planar.cyclicNextEdge(e))) {
          start = planar.cyclicNextEdge(e);
        }
      }
      int[] seen = new int[4];
      Edge e = start;
      do {
        int d = dir(og, e);
        int k = seen[d]++;
        if (d == r) {
          port[e.index()] = first[n] + (length - count[d]) / 2 + k;
        } else if (d == r + 2) {
          port[e.index()] = last[n] - (length - count[d]) / 2 - k;
        } else {
          port[e.index()] = d == r + 1 ? last[n] : first[n];
        }
        e = planar.cyclicNextEdge(e);
      } while (e != start);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      nb[port[e.index()]][dir(og, e)] = port[planar.getReverse(e).index()];
    }

    rectangulate();
    int[] col = number(0);
    int[] row = number(1);

    // the space each column and row needs on both sides
    int columns = compress(col);
    int rows = compress(row);
    double[] left = new double[columns];
    double[] right = new double[columns];
    double[] above = new double[rows];
    double[] below = new double[rows];
    boolean[] colNode = new boolean[columns];
    boolean[] rowNode = new boolean[rows];
    for (int n = 0; n < nodes.length; n++) {
      Node v = nodes[n];
      if (planar.isDummy(v)) {
        continue;
      }
      int s = space != null ? space.getInt(v) : 0;
      double w = graph.getWidth(v) / 2 + s;
      double h = graph.getHeight(v) / 2 + s;
      int c0 = col[first[n]];
      int c1 = col[last[n]];
      int r0 = row[first[n]];
      int r1 = row[last[n]];
      // a bar may get one grid unit longer to have its centre on the grid
      left[c0] = Math.max(left[c0], w);
      right[c1] = Math.max(right[c1], w + (axis[n] == 0 ? grid : 0));
      above[r0] = Math.max(above[r0], h);
      below[r1] = Math.max(below[r1], h + (axis[n] == 1 ? grid : 0));
      colNode[c0] = colNode[c1] = rowNode[r0] = rowNode[r1] = true;
    }
    double[] x = lines(left, right, colNode);
    double[] y = lines(above, below, rowNode);

    // where the drawing goes
    double dx = 0;
    double dy = 0;
    if (keepPosition && old != null) {
      double[] now = new double[]{Double.MAX_VALUE, Double.MAX_VALUE};
      for (int n = 0; n < nodes.length; n++) {
        if (!planar.isDummy(nodes[n])) {
          now[0] = Math.min(now[0], x[col[first[n]]] - graph.getWidth(nodes[n]) / 2);
          now[1] = Math.min(now[1], y[row[first[n]]] - graph.getHeight(nodes[n]) / 2);
        }
      }
      dx = Math.round((old[0] - now[0]) / grid) * grid;
      dy = Math.round((old[1] - now[1]) / grid) * grid;
    } else if (alignment == 1 && columns > 0) {
      dx = -Math.round(x[columns - 1] / 2 / grid) * grid;
      dy = -Math.round(y[rows - 1] / 2 / grid) * grid;
    }

    for (int n = 0; n < nodes.length; n++) {
      Node v = nodes[n];
      double x0 = x[col[first[n]]] + dx;
      double x1 = x[col[last[n]]] + dx;
      double y0 = y[row[first[n]]] + dy;
      double y1 = y[row[last[n]]] + dy;
      x1 += Math.round((x1 - x0) / grid) % 2 * grid;
      y1 += Math.round((y1 - y0) / grid) % 2 * grid;
      if (!planar.isDummy(v)) {
        graph.setSize(v, graph.getWidth(v) + x1 - x0, graph.getHeight(v) + y1 - y0);
      }
      graph.setCenter(v, (x0 + x1) / 2, (y0 + y1) / 2);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (planar.isReverse(e)) {
        continue;
      }
      Edge r = planar.getReverse(e);
      graph.setPoints(e, new YPointPath());
      graph.setSourcePointAbs(e, end(graph, planar, e.source(), x[col[port[e.index()]]] + dx,
          y[row[port[e.index()]]] + dy, dir(og, e)));
      graph.setTargetPointAbs(e, end(graph, planar, e.target(), x[col[port[r.index()]]] + dx,
          y[row[port[r.index()]]] + dy, dir(og, r)));
    }
    nb = null;
    real = null;
  }

  private static int dir(y.layout.orthogonal.c.OrthogonalRepresentation og, Edge e) {
    return DIRECTIONS.indexOf(og.getShape(e).charAt(0));
  }

  /** The end of an edge that leaves v at the given grid point in direction d. */
  private YPoint end(LayoutGraph graph, PlanarInformation planar, Node v, double px, double py, int d) {
    if (!borderPorts || planar.isDummy(v)) {
      return new YPoint(px, py);
    }
    YPoint c = graph.getCenter(v);
    double w = graph.getWidth(v) / 2;
    double h = graph.getHeight(v) / 2;
    return new YPoint(d % 2 == 1 ? c.x + DX[d] * w : px, d % 2 == 0 ? c.y + DY[d] * h : py);
  }

  /** The upper left corner of the real nodes, or null. */
  private static double[] bounds(LayoutGraph graph, PlanarInformation planar) {
    double[] b = null;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (!planar.isDummy(v)) {
        if (b == null) {
          b = new double[]{Double.MAX_VALUE, Double.MAX_VALUE};
        }
        b[0] = Math.min(b[0], graph.getX(v));
        b[1] = Math.min(b[1], graph.getY(v));
      }
    }
    return b;
  }

  private int point(boolean isReal) {
    if (size == nb.length) {
      int[][] n = new int[2 * size][];
      System.arraycopy(nb, 0, n, 0, size);
      nb = n;
      boolean[] r = new boolean[2 * size];
      System.arraycopy(real, 0, r, 0, size);
      real = r;
    }
    nb[size] = new int[]{-1, -1, -1, -1};
    real[size] = isReal;
    return size++;
  }

  private void link(int p, int d, int q) {
    nb[p][d % 4] = q;
    nb[q][(d + 2) % 4] = p;
  }

  /**
   * Cuts every face into rectangles: a reflex corner is extended straight on
   * until it meets the boundary, at the first edge after which the face has
   * turned once more to the left than to the right; corners of the outer face
   * without such an edge are extended to a frame round the drawing.
   */
  private void rectangulate() {
    boolean framed = false;
    boolean changed = true;
    while (changed) {
      changed = false;
      int[] outer = null;
      boolean[][] seen = new boolean[size][4];
      for (int p = 0; p < size && !changed; p++) {
        for (int d = 0; d < 4 && !changed; d++) {
          if (nb[p][d] >= 0 && !seen[p][d]) {
            int[] walk = walk(p, d, seen);
            int sum = 0;
            for (int j = 2; j < walk.length; j += 3) {
              sum += walk[j];
            }
            if (sum < 0) {
              outer = walk;
            } else {
              changed = extend(walk);
            }
          }
        }
      }
      if (!changed && outer != null && !framed) {
        changed = extend(outer);
        if (!changed) {
          frame(outer);
          framed = true;
          changed = true;
        }
      }
    }
  }

  /**
   * The face on the left of the link from p in direction d, as triples: point,
   * direction of the link from it, turn at the link's end (1 left, 0 straight,
   * -1 right, -2 back).
   */
  private int[] walk(int p, int d, boolean[][] seen) {
    int[] w = new int[12];
    int n = 0;
    int a = p;
    int da = d;
    do {
      seen[a][da] = true;
      int b = nb[a][da];
      int turn = 1;
      int next = (da + 3) % 4;
      while (nb[b][next] < 0) {
        turn--;
        next = (next + 1) % 4;
      }
      if (n + 3 > w.length) {
        int[] bigger = new int[2 * w.length];
        System.arraycopy(w, 0, bigger, 0, n);
        w = bigger;
      }
      w[n++] = a;
      w[n++] = da;
      w[n++] = turn;
      a = b;
      da = next;
    } while (a != p || da != d);
    int[] result = new int[n];
    System.arraycopy(w, 0, result, 0, n);
    return result;
  }

  /** Extends the first reflex corner of the face that has a front; returns whether one had. */
  private boolean extend(int[] walk) {
    int m = walk.length / 3;
    for (int i = 0; i < m; i++) {
      if (walk[3 * i + 2] < 0) {
        int sum = walk[3 * i + 2];
        for (int j = i + 1; j < i + m; j++) {
          sum += walk[3 * (j % m) + 2];
          if (sum == 1) {
            int f = 3 * ((j + 1) % m);
            int from = nb[walk[3 * i]][walk[3 * i + 1]];
            int a = walk[f];
            int df = walk[f + 1];
            int b = nb[a][df];
            int p = point(false);
            link(a, df, p);
            link(p, df, b);
            link(from, walk[3 * i + 1], p);
            return true;
          }
        }
      }
    }
    return false;
  }

  /** Extends all reflex corners of the outer face to a frame round the drawing. */
  private void frame(int[] walk) {
    int m = walk.length / 3;
    int[] side = new int[m];
    int[] target = new int[m];
    int count = 0;
    for (int i = 0; i < m; i++) {
      if (walk[3 * i + 2] < 0) {
        int d = walk[3 * i + 1];
        int p = point(false);
        link(nb[walk[3 * i]][d], d, p);
        side[count] = d;
        target[count++] = p;
      }
    }
    int start = 0;
    while (start < count && count > 0 && side[start] == side[(start + count - 1) % count]) {
      start++;
    }
    start = start == count ? 0 : start;
    // corners: after the upper left one clockwise
    int[] corner = new int[4];
    for (int k = 0; k < 4; k++) {
      corner[k] = point(false);
    }
    int[] lastOnSide = new int[]{corner[3], corner[0], corner[1], corner[2]};
    for (int k = 0; k < count; k++) {
      int s = side[(start + k) % count];
      int p = target[(start + k) % count];
      link(lastOnSide[s], s + 1, p);
      lastOnSide[s] = p;
    }
    for (int s = 0; s < 4; s++) {
      link(lastOnSide[s], s + 1, corner[s]);
    }
  }

  /**
   * Numbers the columns (axis 0) or rows (axis 1): points joined by vertical
   * (horizontal) links share a number, and along every horizontal (vertical)
   * link the number grows by at least one.
   */
  private int[] number(int axis) {
    int[] group = new int[size];
    for (int p = 0; p < size; p++) {
      group[p] = p;
    }
    for (int p = 0; p < size; p++) {
      int q = nb[p][axis == 0 ? 2 : 1];
      if (q >= 0) {
        group[find(group, p)] = find(group, q);
      }
    }
    int[] in = new int[size];
    for (int p = 0; p < size; p++) {
      group[p] = find(group, p);
    }
    int along = axis == 0 ? 1 : 2;
    for (int p = 0; p < size; p++) {
      if (nb[p][along] >= 0) {
        in[group[nb[p][along]]]++;
      }
    }
    int[] value = new int[size];
    int[] queue = new int[size];
    int head = 0;
    int tail = 0;
    for (int p = 0; p < size; p++) {
      if (group[p] == p && in[p] == 0) {
        queue[tail++] = p;
      }
    }
    // members of each group, to follow the links of all of them
    int[] next = new int[size];
    int[] firstMember = new int[size];
    java.util.Arrays.fill(firstMember, -1);
    for (int p = 0; p < size; p++) {
      next[p] = firstMember[group[p]];
      firstMember[group[p]] = p;
    }
    while (head < tail) {
      int g = queue[head++];
      for (int p = firstMember[g]; p >= 0; p = next[p]) {
        int q = nb[p][along];
        if (q >= 0) {
          int h = group[q];
          value[h] = Math.max(value[h], value[g] + 1);
          if (--in[h] == 0) {
            queue[tail++] = h;
          }
        }
      }
    }
    int[] result = new int[size];
    for (int p = 0; p < size; p++) {
      if (in[group[p]] > 0) {
        throw new IllegalStateException("Orthogonal representation is not consistent");
      }
      result[p] = value[group[p]];
    }
    return result;
  }

  private static int find(int[] group, int p) {
    while (group[p] != p) {
      group[p] = group[group[p]];
      p = group[p];
    }
    return p;
  }

  /** Renumbers the values that real points use as 0, 1, ...; returns how many there are. */
  private int compress(int[] value) {
    int max = 0;
    for (int p = 0; p < size; p++) {
      max = Math.max(max, value[p]);
    }
    int[] index = new int[max + 1];
    for (int p = 0; p < size; p++) {
      if (real[p]) {
        index[value[p]] = 1;
      }
    }
    int n = 0;
    for (int v = 0; v <= max; v++) {
      index[v] = index[v] > 0 ? n++ : n;
    }
    for (int p = 0; p < size; p++) {
      value[p] = index[value[p]];
    }
    return n;
  }

  /** The coordinates of the grid lines, given the space needed before and after each. */
  private double[] lines(double[] before, double[] after, boolean[] node) {
    int n = before.length;
    double[] gap = new double[n];
    double max = 0;
    for (int k = 1; k < n; k++) {
      int units = (int) Math.ceil((after[k - 1] + before[k]) / grid);
      gap[k] = grid * Math.max(units, node[k - 1] && node[k] ? nodeDistance : 1);
      max = Math.max(max, gap[k]);
    }
    double[] result = new double[n];
    for (int k = 1; k < n; k++) {
      result[k] = result[k - 1] + (spacing == 1 ? max : gap[k]);
    }
    return result;
  }
}
