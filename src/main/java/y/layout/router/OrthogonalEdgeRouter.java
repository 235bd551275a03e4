package y.layout.router;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.layout.PortConstraint;

/**
 * Routes edges as axis-parallel polylines that keep clear of the nodes.
 * <p>
 * Each edge takes a cheapest path on a grid whose lines run along the node borders, the node
 * centers and the borders widened by the minimum distance to nodes, with a few more lines in
 * the free space between them. A path pays for its length, its bends, each crossing with another
 * edge and each step nearer than the minimum distance to a parallel segment of another edge.
 * Passing through a node costs so much that it happens only where no other way exists.
 * Port constraints choose the node sides, and strong ones keep the ports. Edges that are
 * not routed keep their paths, and the routed edges avoid them just as they avoid each other.
 * </p>
 * <p>
 * The sphere of action chooses the routed edges: 0 all edges, 2 the edges marked in the
 * {@link Layouter#SELECTED_EDGES} data provider, 4 the edges at the nodes marked in the
 * {@link Layouter#SELECTED_NODES} data provider. The core layouter is not run.
 * </p>
 */
public class OrthogonalEdgeRouter extends AbstractLayoutStage
{
  private static final double BEND_COST = 30;
  private static final double NEAR_COST = 1000;
  private static final double BLOCK_COST = 1000000;
  private static final double EPS = 1e-6;
  private static final int GROUP_BORDER_CROSSINGS = 30;
  // directions: 0 east (+x), 1 west, 2 south (+y), 3 north; d ^ 1 is the opposite direction
  private static final byte[] SIDES = {PortConstraint.EAST, PortConstraint.WEST,
      PortConstraint.SOUTH, PortConstraint.NORTH};

  private byte sphereOfAction;
  private double minimumDistance = 10;
  private double minimumDistanceToNode = 10;
  private double crossingCost = 1;
  private double centerToSpaceRatio = 0.5;
  private boolean localCrossingMinimization = true;
  private boolean innerPorts;
  private byte routingStyle;
  private final Map properties = new HashMap();

  // the grid of one doLayout call; grid edge p joins point p with its east or south neighbour
  private LayoutGraph graph;
  private double[] xs, ys;
  private int nx, ny;
  private int[] hCnt, vCnt, hBody, vBody, hNear, vNear, hPass, vPass;
  private long[] hSum, vSum, hBodySum, vBodySum;
  private float[] hFac, vFac;
  private double[] dist, heapKey;
  private int[] parent, seen, done, heapState;
  private int round, heapSize;
  private double goalX0, goalX1, goalY0, goalY1, bend;

  /**
   * Returns <code>true</code>: every graph can be routed.
   */
  public boolean canLayout(LayoutGraph graph)
  {
    return true;
  }

  /**
   * Routes the edges in the sphere of action.
   */
  public void doLayout(LayoutGraph graph)
  {
    this.graph = graph;
    DataProvider selectedEdges = graph.getDataProvider(Layouter.SELECTED_EDGES);
    DataProvider selectedNodes = graph.getDataProvider(Layouter.SELECTED_NODES);
    EdgeList routed = new EdgeList();
    EdgeList fixed = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      boolean selected = sphereOfAction == 2 ? selectedEdges != null && selectedEdges.getBool(e)
          : sphereOfAction == 4 ? selectedNodes != null
              && (selectedNodes.getBool(e.source()) || selectedNodes.getBool(e.target()))
          : true;
      if (selected && !e.isSelfLoop()) {
        routed.add(e);
      } else {
        if (selected) {
          LayoutTool.routeSelfLoop(graph, e);
        }
        fixed.add(e);
      }
    }
    if (routed.isEmpty()) {
      return;
    }
    buildGrid(routed, fixed);
    // the outlines of group nodes laid by GroupNodeRouterStage count as many crossings
    DataProvider border = graph.getDataProvider(GroupNodeRouterStage.GROUP_BORDER_NODE_KEY);
    for (EdgeCursor ec = fixed.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      mark(graph.getPathList(e), 1, border != null && border.getBool(e.source()) ? GROUP_BORDER_CROSSINGS : 1);
    }
    // short edges first; a second round reroutes each edge among all others
    Edge[] edges = routed.toEdgeArray();
    Arrays.sort(edges, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(span((Edge) o1), span((Edge) o2));
      }
    });
    YList[] paths = new YList[edges.length];
    for (int pass = localCrossingMinimization ? 2 : 1; pass > 0; pass--) {
      for (int k = 0; k < edges.length; k++) {
        if (paths[k] != null) {
          mark(paths[k], -1, 1);
        }
        paths[k] = route(edges[k]);
        graph.setPath(edges[k], paths[k]);
        mark(paths[k], 1, 1);
      }
    }
    xs = ys = dist = heapKey = null;
    hCnt = vCnt = hBody = vBody = hNear = vNear = hPass = vPass = parent = seen = done = heapState = null;
    hSum = vSum = hBodySum = vBodySum = null;
    hFac = vFac = null;
    this.graph = null;
  }

  private double span(Edge e)
  {
    YPoint s = graph.getCenter(e.source()), t = graph.getCenter(e.target());
    return Math.abs(s.x - t.x) + Math.abs(s.y - t.y);
  }

  private void buildGrid(EdgeList routed, EdgeList fixed)
  {
    double dn = minimumDistanceToNode;
    Coords cx = new Coords(), cy = new Coords();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      NodeLayout nl = graph.getLayout(nc.node());
      cx.addBox(nl.getX(), nl.getWidth(), dn, minimumDistance);
      cy.addBox(nl.getY(), nl.getHeight(), dn, minimumDistance);
    }
    for (EdgeCursor ec = fixed.edges(); ec.ok(); ec.next()) {
      for (YCursor c = graph.getPathList(ec.edge()).cursor(); c.ok(); c.next()) {
        YPoint p = (YPoint) c.current();
        cx.add(p.x);
        cy.add(p.y);
      }
    }
    for (EdgeCursor ec = routed.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      for (int end = 0; end < 2; end++) {
        PortConstraint pc = end == 0 ? PortConstraint.getSPC(graph, e) : PortConstraint.getTPC(graph, e);
        if (pc != null && pc.isStrong()) {
          YPoint p = end == 0 ? graph.getSourcePointAbs(e) : graph.getTargetPointAbs(e);
          cx.add(p.x);
          cy.add(p.y);
        }
      }
    }
    double spacing = Math.max(minimumDistance, 1);
    int fill = isRigModificationAllowed() ? 3 : 1;
    xs = cx.lines(spacing, fill);
    ys = cy.lines(spacing, fill);
    nx = xs.length;
    ny = ys.length;
    int n = nx * ny;
    hCnt = new int[n];
    vCnt = new int[n];
    hSum = new long[n];
    vSum = new long[n];
    hNear = new int[n];
    vNear = new int[n];
    hPass = new int[n];
    vPass = new int[n];
    hBody = new int[n];
    vBody = new int[n];
    hBodySum = new long[n];
    vBodySum = new long[n];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      NodeLayout nl = graph.getLayout(nc.node());
      cover(nl, dn, nc.node().index() + 1, hCnt, hSum, vCnt, vSum);
      cover(nl, 0, nc.node().index() + 1, hBody, hBodySum, vBody, vBodySum);
    }
    hFac = new float[n];
    vFac = new float[n];
    for (int i = 0; i + 1 < nx; i++) {
      factors(i, nx, ny, ys, hCnt, hFac);
    }
    for (int j = 0; j + 1 < ny; j++) {
      factors(j * nx, 1, nx, xs, vCnt, vFac);
    }
    dist = new double[4 * n];
    parent = new int[4 * n];
    seen = new int[4 * n];
    done = new int[4 * n];
    heapKey = new double[64];
    heapState = new int[64];
    round = 0;
  }

  /**
   * Counts the node, widened by the distance, on the grid edges that run through its inside.
   */
  private void cover(NodeLayout nl, double dn, long id, int[] hc, long[] hs, int[] vc, long[] vs)
  {
    int i0 = index(xs, nl.getX() - dn), i1 = index(xs, nl.getX() + nl.getWidth() + dn);
    int j0 = index(ys, nl.getY() - dn), j1 = index(ys, nl.getY() + nl.getHeight() + dn);
    for (int j = j0; j <= j1; j++) {
      for (int i = i0; i <= i1; i++) {
        int p = j * nx + i;
        if (j > j0 && j < j1 && i < i1) {
          hc[p]++;
          hs[p] += id;
        }
        if (i > i0 && i < i1 && j < j1) {
          vc[p]++;
          vs[p] += id;
        }
      }
    }
  }

  /**
   * Sets the length factor of the free grid edges in one strip of parallel grid edges: edges
   * off the center of a channel between two nodes cost up to 1 + center-to-space ratio per unit.
   */
  private void factors(int first, int stride, int count, double[] c, int[] cnt, float[] fac)
  {
    double[] before = new double[count];
    for (int k = 0, last = -1; k < count; k++) {
      if (cnt[first + k * stride] > 0) {
        last = k;
      } else {
        before[k] = last < 0 ? Double.POSITIVE_INFINITY : c[k] - c[last + 1];
      }
    }
    for (int k = count - 1, next = -1; k >= 0; k--) {
      int p = first + k * stride;
      if (cnt[p] > 0) {
        fac[p] = 1;
        next = k;
        continue;
      }
      double after = next < 0 ? Double.POSITIVE_INFINITY : c[next - 1] - c[k];
      double lo = Math.min(before[k], after), hi = Math.max(before[k], after);
      fac[p] = (float) (hi == Double.POSITIVE_INFINITY || hi <= 0 ? 1
          : 1 + centerToSpaceRatio * (1 - lo / hi));
    }
  }

  /**
   * Adds (delta 1) or removes (delta -1) the marks of an edge path: the points its segments pass,
   * where a crossing counts as the given number of crossings, and the parallel grid edges nearer
   * than the minimum distance.
   */
  private void mark(YList path, int delta, int crossings)
  {
    YPoint a = null;
    for (YCursor c = path.cursor(); c.ok(); c.next()) {
      YPoint b = (YPoint) c.current();
      if (a != null) {
        boolean horizontal = Math.abs(a.y - b.y) < EPS;
        if (horizontal != Math.abs(a.x - b.x) < EPS) {
          double[] along = horizontal ? xs : ys, across = horizontal ? ys : xs;
          int[] pass = horizontal ? hPass : vPass, near = horizontal ? hNear : vNear;
          int line = index(across, horizontal ? a.y : a.x);
          int k0 = index(along, horizontal ? Math.min(a.x, b.x) : Math.min(a.y, b.y));
          int k1 = index(along, horizontal ? Math.max(a.x, b.x) : Math.max(a.y, b.y));
          for (int k = k0 + 1; k < k1; k++) {
            pass[at(horizontal, k, line)] += delta * crossings;
          }
          for (int m = 0; m < across.length; m++) {
            if (m == line || Math.abs(across[m] - across[line]) < minimumDistance) {
              for (int k = k0; k < k1; k++) {
                near[at(horizontal, k, m)] += delta;
              }
            }
          }
        }
      }
      a = b;
    }
  }

  private int at(boolean horizontal, int along, int across)
  {
    return horizontal ? across * nx + along : along * nx + across;
  }

  /**
   * Finds the cheapest path of the edge; returns its points from source port to target port.
   */
  private YList route(Edge e)
  {
    round++;
    heapSize = 0;
    NodeLayout sl = graph.getLayout(e.source()), tl = graph.getLayout(e.target());
    Map targets = new HashMap(), starts = new HashMap();
    bend = routingStyle == 1 ? 4 * BEND_COST : BEND_COST;
    ports(e, false, tl, targets);
    goalX0 = goalY0 = Double.POSITIVE_INFINITY;
    goalX1 = goalY1 = Double.NEGATIVE_INFINITY;
    for (Iterator it = targets.keySet().iterator(); it.hasNext(); ) {
      YPoint p = point(((Integer) it.next()).intValue() >> 2);
      goalX0 = Math.min(goalX0, p.x);
      goalX1 = Math.max(goalX1, p.x);
      goalY0 = Math.min(goalY0, p.y);
      goalY1 = Math.max(goalY1, p.y);
    }
    ports(e, true, sl, starts);
    boolean ownBoxes = !intersect(sl, tl);
    long a = e.source().index() + 1, b = e.target().index() + 1;
    double cross = crossingCost * BEND_COST;
    boolean rig = isRigModificationAllowed();
    int found = -1;
    while (heapSize > 0) {
      int s = pop();
      if (done[s] == round) {
        continue;
      }
      done[s] = round;
      if (targets.containsKey(new Integer(s))) {
        found = s;
        break;
      }
      int p = s >> 2, d = s & 3, i = p % nx, j = p / nx;
      for (int nd = 0; nd < 4; nd++) {
        if (nd == (d ^ 1) || (nd == 0 && i + 1 >= nx) || (nd == 1 && i == 0)
            || (nd == 2 && j + 1 >= ny) || (nd == 3 && j == 0)) {
          continue;
        }
        boolean horizontal = nd < 2;
        int q = p + (nd == 0 ? 1 : nd == 1 ? -1 : nd == 2 ? nx : -nx);
        int g = Math.min(p, q);
        double len = horizontal ? Math.abs(xs[q % nx] - xs[i]) : Math.abs(ys[q / nx] - ys[j]);
        double c = len * (horizontal ? hFac[g] : vFac[g]) + (nd != d ? bend : 0);
        double mx = (xs[i] + xs[q % nx]) / 2, my = (ys[j] + ys[q / nx]) / 2;
        if (foreign(horizontal ? hBody[g] : vBody[g], horizontal ? hBodySum[g] : vBodySum[g], a, b)) {
          c += BLOCK_COST;
        } else if (foreign(horizontal ? hCnt[g] : vCnt[g], horizontal ? hSum[g] : vSum[g], a, b)) {
          c += NEAR_COST;
        }
        if (ownBoxes && (contains(sl, mx, my) || contains(tl, mx, my))) {
          c += BLOCK_COST;
        }
        if (rig && (horizontal ? hNear[g] : vNear[g]) > 0) {
          c += NEAR_COST;
        }
        c += cross * (horizontal ? vPass[q] : hPass[q]);
        open(q * 4 + nd, dist[s] + c, s);
      }
    }
    if (found < 0) {
      return graph.getPathList(e);
    }
    YList path = new YList();
    path.add(point(found >> 2));
    path.add(targets.get(new Integer(found)));
    int s = found;
    for (; parent[s] >= 0; s = parent[s]) {
      if ((parent[s] & 3) != (s & 3)) {
        path.addFirst(point(parent[s] >> 2));
      }
    }
    path.addFirst(point(s >> 2));
    path.addFirst(starts.get(new Integer(s)));
    return simplify(path);
  }

  /**
   * Collects the port choices of one edge end: the grid points on the allowed node sides, or
   * the border point in front of a strong port. Start choices are put into the search at once.
   */
  private void ports(Edge e, boolean source, NodeLayout nl, Map map)
  {
    PortConstraint pc = source ? PortConstraint.getSPC(graph, e) : PortConstraint.getTPC(graph, e);
    double l = nl.getX(), t = nl.getY(), r = l + nl.getWidth(), b = t + nl.getHeight();
    double cx = (l + r) / 2, cy = (t + b) / 2;
    for (int d = 0; d < 4; d++) {
      if (pc != null && !pc.isAtAnySide() && pc.getSide() != SIDES[d]) {
        continue;
      }
      int dir = source ? d : d ^ 1;
      if (pc != null && pc.isStrong()) {
        YPoint p = source ? graph.getSourcePointAbs(e) : graph.getTargetPointAbs(e);
        double x = d == 0 ? Math.max(p.x, r) : d == 1 ? Math.min(p.x, l) : p.x;
        double y = d == 2 ? Math.max(p.y, b) : d == 3 ? Math.min(p.y, t) : p.y;
        int state = (index(ys, y) * nx + index(xs, x)) * 4 + dir;
        map.put(new Integer(state), p);
        if (source) {
          open(state, Math.abs(x - p.x) + Math.abs(y - p.y), -1);
        }
        continue;
      }
      boolean horizontal = d < 2;
      double side = d == 0 ? r : d == 1 ? l : d == 2 ? b : t;
      double[] along = horizontal ? ys : xs;
      int k0 = index(along, horizontal ? t : l), k1 = index(along, horizontal ? b : r);
      if (k1 - k0 >= 2) {
        k0++;
        k1--;
      }
      int fixed = index(horizontal ? xs : ys, side);
      for (int k = k0; k <= k1; k++) {
        int state = at(!horizontal, k, fixed) * 4 + dir;
        map.put(new Integer(state), horizontal ? new YPoint(innerPorts ? cx : side, along[k])
            : new YPoint(along[k], innerPorts ? cy : side));
        if (source) {
          open(state, 0.01 * Math.abs(along[k] - (horizontal ? cy : cx)), -1);
        }
      }
    }
  }

  /**
   * Lowers the cost of a search state. The heap key adds what no path to the box around the
   * target choices can undercut: the distance to the box, and two bends if the box lies behind,
   * one if it lies off the line ahead.
   */
  private void open(int s, double cost, int from)
  {
    if (seen[s] == round && dist[s] <= cost) {
      return;
    }
    seen[s] = round;
    dist[s] = cost;
    parent[s] = from;
    int d = s & 3;
    double x = xs[(s >> 2) % nx], y = ys[(s >> 2) / nx];
    double ahead = d == 0 ? goalX1 - x : d == 1 ? x - goalX0 : d == 2 ? goalY1 - y : y - goalY0;
    boolean onLine = d < 2 ? y >= goalY0 - EPS && y <= goalY1 + EPS : x >= goalX0 - EPS && x <= goalX1 + EPS;
    push(s, cost + Math.max(0, Math.max(goalX0 - x, x - goalX1))
        + Math.max(0, Math.max(goalY0 - y, y - goalY1)) + (ahead < -EPS ? 2 : onLine ? 0 : 1) * bend);
  }

  private void push(int s, double key)
  {
    if (heapSize == heapKey.length) {
      heapKey = Arrays.copyOf(heapKey, 2 * heapSize);
      heapState = Arrays.copyOf(heapState, 2 * heapSize);
    }
    int k = heapSize++;
    for (int up = (k - 1) / 2; k > 0 && heapKey[up] > key; k = up, up = (k - 1) / 2) {
      heapKey[k] = heapKey[up];
      heapState[k] = heapState[up];
    }
    heapKey[k] = key;
    heapState[k] = s;
  }

  private int pop()
  {
    int top = heapState[0];
    double key = heapKey[--heapSize];
    int s = heapState[heapSize], k = 0;
    for (int c = 1; c < heapSize; k = c, c = 2 * k + 1) {
      if (c + 1 < heapSize && heapKey[c + 1] < heapKey[c]) {
        c++;
      }
      if (heapKey[c] >= key) {
        break;
      }
      heapKey[k] = heapKey[c];
      heapState[k] = heapState[c];
    }
    heapKey[k] = key;
    heapState[k] = s;
    return top;
  }

  private YPoint point(int p)
  {
    return new YPoint(xs[p % nx], ys[p / nx]);
  }

  /**
   * Returns whether the nodes covering a grid edge (their number and the sum of their indices
   * plus one) include a node other than the edge ends with the given numbers.
   */
  private static boolean foreign(int cnt, long sum, long a, long b)
  {
    return cnt > 0 && !(cnt == 1 && (sum == a || sum == b)) && !(cnt == 2 && sum == a + b);
  }

  private static boolean contains(NodeLayout nl, double x, double y)
  {
    return x >= nl.getX() - EPS && x <= nl.getX() + nl.getWidth() + EPS
        && y >= nl.getY() - EPS && y <= nl.getY() + nl.getHeight() + EPS;
  }

  private static boolean intersect(NodeLayout n1, NodeLayout n2)
  {
    return n1.getX() < n2.getX() + n2.getWidth() && n2.getX() < n1.getX() + n1.getWidth()
        && n1.getY() < n2.getY() + n2.getHeight() && n2.getY() < n1.getY() + n1.getHeight();
  }

  /**
   * Returns the path without repeated points and without points inside straight runs.
   */
  static YList simplify(YList path)
  {
    YList result = new YList();
    for (YCursor c = path.cursor(); c.ok(); c.next()) {
      YPoint p = (YPoint) c.current();
      YPoint last = result.isEmpty() ? null : (YPoint) result.last();
      if (last != null && Math.abs(last.x - p.x) < EPS && Math.abs(last.y - p.y) < EPS) {
        continue;
      }
      if (result.size() >= 2) {
        YPoint before = (YPoint) result.lastCell().pred().getInfo();
        if ((Math.abs(before.x - last.x) < EPS && Math.abs(last.x - p.x) < EPS)
            || (Math.abs(before.y - last.y) < EPS && Math.abs(last.y - p.y) < EPS)) {
          result.popLast();
        }
      }
      result.add(p);
    }
    if (result.size() == 1) {
      result.add(result.first());
    }
    return result;
  }

  /**
   * Returns the grid index nearest to the coordinate.
   */
  private static int index(double[] lines, double v)
  {
    int k = Arrays.binarySearch(lines, v);
    if (k >= 0) {
      return k;
    }
    k = -k - 1;
    if (k == 0 || (k < lines.length && lines[k] - v < v - lines[k - 1])) {
      return k;
    }
    return k - 1;
  }

  private boolean isRigModificationAllowed()
  {
    return !Boolean.FALSE.equals(properties.get("AllowRigModification"));
  }

  /**
   * Growing list of grid coordinates of one axis.
   */
  static class Coords
  {
    double[] values = new double[64];
    int size;

    void add(double v)
    {
      if (size == values.length) {
        values = Arrays.copyOf(values, 2 * size);
      }
      values[size++] = v;
    }

    /**
     * Adds the borders, the center and the halo lines of a node, and port lines a spacing apart
     * on both sides of the center.
     */
    void addBox(double min, double extent, double distance, double spacing)
    {
      add(min - distance);
      add(min);
      add(min + extent);
      add(min + extent + distance);
      for (int k = 0; k < 3 && (k == 0 || k * spacing < extent / 2); k++) {
        add(min + extent / 2 - k * spacing);
        add(min + extent / 2 + k * spacing);
      }
    }

    /**
     * Returns the sorted distinct coordinates plus a margin line at each end, with up to
     * <code>fill</code> evenly spaced lines in each gap that is wider than twice the spacing.
     */
    double[] lines(double spacing, int fill)
    {
      Arrays.sort(values, 0, size);
      double[] result = new double[(size + 2) * (fill + 1)];
      int n = 0;
      result[n++] = values[0] - 2 * spacing;
      for (int k = 0; k <= size; k++) {
        double a = result[n - 1], b = k < size ? values[k] : values[size - 1] + 2 * spacing;
        if (b - a < EPS) {
          continue;
        }
        int f = Math.min(fill, (int) ((b - a) / spacing) - 1);
        for (int m = 1; m <= f; m++) {
          result[n++] = a + (b - a) * m / (f + 1);
        }
        result[n++] = b;
      }
      return Arrays.copyOf(result, n);
    }
  }

  /**
   * Returns the sphere of action: 0 all edges, 2 the selected edges, 4 the edges at selected nodes.
   */
  public byte getSphereOfAction()
  {
    return sphereOfAction;
  }

  /**
   * Sets the sphere of action: 0 all edges (default), 2 the edges marked in
   * {@link Layouter#SELECTED_EDGES}, 4 the edges at the nodes marked in
   * {@link Layouter#SELECTED_NODES}.
   */
  public void setSphereOfAction(byte sphereOfAction)
  {
    this.sphereOfAction = sphereOfAction;
  }

  /**
   * Sets a named option. "AllowRigModification" (a Boolean, default TRUE): when FALSE, the grid
   * gets no extra lines for keeping edges apart and edges may share grid lines, so that a later
   * stage can spread them.
   */
  public void setProperty(String key, Object value)
  {
    properties.put(key, value);
  }

  /**
   * Enables a second routing round in which every edge is routed again among all others, which
   * removes crossings the first round could not foresee. Default is <code>true</code>.
   */
  public void setLocalCrossingMinimizationEnabled(boolean enabled)
  {
    this.localCrossingMinimization = enabled;
  }

  /**
   * Returns the minimum distance between parallel segments of different edges.
   */
  public double getMinimumDistance()
  {
    return minimumDistance;
  }

  /**
   * Sets the minimum distance between parallel segments of different edges. Default is 10.
   */
  public void setMinimumDistance(double minimumDistance)
  {
    this.minimumDistance = minimumDistance;
  }

  /**
   * Sets the minimum distance between edges and the nodes they do not end at. Default is 10.
   */
  public void setMinimumDistanceToNode(double minimumDistanceToNode)
  {
    this.minimumDistanceToNode = minimumDistanceToNode;
  }

  /**
   * Returns the cost of one edge crossing, counted in bends.
   */
  public double getCrossingCost()
  {
    return crossingCost;
  }

  /**
   * Sets the cost of one edge crossing, counted in bends; 0 makes crossings free. Default is 1.
   */
  public void setCrossingCost(double crossingCost)
  {
    this.crossingCost = crossingCost;
  }

  /**
   * Sets how strongly edges keep to the middle of the channels between nodes, from 0 (any line
   * of a channel costs the same) to 1 (a route along a channel border costs twice its length).
   * Default is 0.5.
   */
  public void setCenterToSpaceRatio(double centerToSpaceRatio)
  {
    this.centerToSpaceRatio = centerToSpaceRatio;
  }

  /**
   * Sets whether the ports of edges without strong port constraints lie inside the nodes, on the
   * line through the node center, instead of on the node border. Default is <code>false</code>.
   */
  public void setInnerPortsEnabled(boolean enabled)
  {
    this.innerPorts = enabled;
  }

  /**
   * Sets the routing style: 0 weighs length and bends evenly (default), 1 avoids bends more
   * strongly.
   */
  public void setRoutingStyle(byte routingStyle)
  {
    this.routingStyle = routingStyle;
  }
}
