package y.algo;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;

/**
 * The k shortest simple directed paths between two nodes, by Yen's method.
 */
public class KShortestPathsFinder {
  /**
   * The at most k shortest simple paths from s to t under the double lengths of the
   * edges, which must not be negative: a list of EdgeLists, shortest first.
   */
  public YList findPaths(Graph g, DataProvider length, Node s, Node t, int k) {
    double[] cost = new double[g.E()];
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      cost[ec.edge().index()] = length.getDouble(ec.edge());
    }
    YList found = new YList();
    YList candidates = new YList();
    EdgeList first = shortest(g, s, t, cost, new EdgeList());
    if (first != null) {
      candidates.add(first);
    }
    while (found.size() < k && !candidates.isEmpty()) {
      EdgeList path = cheapest(candidates, cost);
      candidates.remove(path);
      found.add(path);
      // deviate from path at each of its nodes
      Node spur = s;
      EdgeList root = new EdgeList();
      for (EdgeCursor ec = path.edges(); ec.ok(); ec.next()) {
        double[] c = (double[]) cost.clone();
        for (EdgeCursor pc = root.edges(); pc.ok(); pc.next()) {
          Node v = pc.edge().source();
          for (EdgeCursor vc = v.edges(); vc.ok(); vc.next()) {
            c[vc.edge().index()] = Double.POSITIVE_INFINITY;
          }
        }
        for (int i = 0; i < found.size(); i++) {
          EdgeList p = (EdgeList) found.get(i);
          if (p.size() > root.size() && startsWith(p, root)) {
            c[((Edge) p.get(root.size())).index()] = Double.POSITIVE_INFINITY;
          }
        }
        EdgeList candidate = shortest(g, spur, t, c, root);
        if (candidate != null && !candidates.contains(candidate) && !found.contains(candidate)) {
          candidates.add(candidate);
        }
        root.add(ec.edge());
        spur = ec.edge().target();
      }
    }
    return found;
  }

  /** A cursor over the paths of {@link #findPaths}. */
  public YCursor findPathsCursor(Graph g, DataProvider length, Node s, Node t, int k) {
    return findPaths(g, length, s, t, k).cursor();
  }

  /** The root path followed by a shortest path from v to t, or null if t cannot be reached. */
  private EdgeList shortest(Graph g, Node v, Node t, double[] cost, EdgeList root) {
    double[] dist = new double[g.N()];
    Edge[] prev = new Edge[g.N()];
    ShortestPaths.dijkstra(g, v, true, cost, dist, prev);
    if (dist[t.index()] == Double.POSITIVE_INFINITY) {
      return null;
    }
    EdgeList path = new EdgeList(root.edges());
    path.splice(ShortestPaths.constructEdgePath(v, t, prev));
    return path;
  }

  private static boolean startsWith(EdgeList p, EdgeList root) {
    EdgeCursor pc = p.edges();
    for (EdgeCursor rc = root.edges(); rc.ok(); rc.next(), pc.next()) {
      if (rc.edge() != pc.edge()) {
        return false;
      }
    }
    return true;
  }

  private EdgeList cheapest(YList paths, double[] cost) {
    EdgeList best = null;
    double bestCost = 0;
    for (int i = 0; i < paths.size(); i++) {
      EdgeList p = (EdgeList) paths.get(i);
      double c = 0;
      for (EdgeCursor ec = p.edges(); ec.ok(); ec.next()) {
        c += cost[ec.edge().index()];
      }
      if (best == null || c < bestCost) {
        best = p;
        bestCost = c;
      }
    }
    return best;
  }
}
