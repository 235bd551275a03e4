package y.algo;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.Maps;
import y.util.pq.BHeapDoubleNodePQ;

/**
 * Groupings (clusterings) of the nodes of a graph.
 */
public class Groups {
  private Groups() {
  }

  /**
   * Groups the nodes by biconnected components: each node gets, as an Integer in
   * groupIDs, the number of the largest biconnected component it belongs to; nodes
   * without edges (besides self-loops) get null.
   */
  public static void biconnectedComponentGrouping(Graph g, NodeMap groupIDs) {
    EdgeMap compNum = Maps.createIndexEdgeMap(new int[g.E()]);
    int count = GraphConnectivity.biconnectedComponents(g, compNum, Maps.createIndexNodeMap(new boolean[g.N()]));
    int[] size = new int[count];
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      if (compNum.getInt(ec.edge()) >= 0) {
        size[compNum.getInt(ec.edge())]++;
      }
    }
    int[] group = new int[g.N()];
    java.util.Arrays.fill(group, -1);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      int c = compNum.getInt(ec.edge());
      Node[] ends = {ec.edge().source(), ec.edge().target()};
      for (int i = 0; c >= 0 && i < 2; i++) {
        int v = ends[i].index();
        if (group[v] < 0 || size[c] > size[group[v]]) {
          group[v] = c;
        }
      }
    }
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      int c = group[nc.node().index()];
      groupIDs.set(nc.node(), c < 0 ? null : new Integer(c));
    }
  }

  /**
   * Clusters the nodes by edge betweenness (Girvan and Newman): the edge on the most
   * shortest paths is removed again and again, and of the component partitions met
   * with between minGroupCount and maxGroupCount components the one of greatest
   * modularity is taken. Shortest paths use the double costs of the edges (1 if costs is
   * null), over out edges only if directed. Writes the cluster of each node, from 0 on,
   * as int to clusterIDs and returns the number of clusters.
   */
  public static int edgeBetweennessClustering(Graph g, NodeMap clusterIDs, boolean directed,
      int minGroupCount, int maxGroupCount, DataProvider costs) {
    boolean[] removed = new boolean[g.E()];
    int[] best = null;
    int bestCount = 0;
    double bestQ = Double.NEGATIVE_INFINITY;
    int[] comp = new int[g.N()];
    for (int left = g.E(); ; left--) {
      int count = components(g, removed, comp);
      if (count >= minGroupCount && count <= maxGroupCount) {
        double q = modularity(g, comp, count);
        if (best == null || q > bestQ) {
          best = (int[]) comp.clone();
          bestCount = count;
          bestQ = q;
        }
      }
      if (left == 0 || count >= maxGroupCount) {
        if (best == null) {
          best = comp;
          bestCount = count;
        }
        break;
      }
      removed[maxBetweennessEdge(g, removed, directed, costs).index()] = true;
    }
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      clusterIDs.setInt(nc.node(), best[nc.node().index()]);
    }
    return bestCount;
  }

  /** Numbers the components of g without the removed edges into comp; returns their number. */
  private static int components(Graph g, boolean[] removed, int[] comp) {
    java.util.Arrays.fill(comp, -1);
    int count = 0;
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      if (comp[nc.node().index()] >= 0) {
        continue;
      }
      comp[nc.node().index()] = count;
      NodeList queue = new NodeList(nc.node());
      while (!queue.isEmpty()) {
        Node v = queue.popNode();
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
          Node w = ec.edge().opposite(v);
          if (!removed[ec.edge().index()] && comp[w.index()] < 0) {
            comp[w.index()] = count;
            queue.add(w);
          }
        }
      }
      count++;
    }
    return count;
  }

  /** Newman's modularity of the partition comp of g, edges taken as undirected. */
  private static double modularity(Graph g, int[] comp, int count) {
    double m = g.E();
    if (m == 0) {
      return 0;
    }
    double[] inner = new double[count];
    double[] degree = new double[count];
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      int a = comp[ec.edge().source().index()];
      int b = comp[ec.edge().target().index()];
      if (a == b) {
        inner[a]++;
      }
      degree[a]++;
      degree[b]++;
    }
    double q = 0;
    for (int i = 0; i < count; i++) {
      q += inner[i] / m - (degree[i] / (2 * m)) * (degree[i] / (2 * m));
    }
    return q;
  }

  /** The edge, among those not removed, on the most shortest paths (Brandes' method). */
  private static Edge maxBetweennessEdge(Graph g, boolean[] removed, boolean directed, DataProvider costs) {
    double[] betweenness = new double[g.E()];
    int n = g.N();
    for (NodeCursor sc = g.nodes(); sc.ok(); sc.next()) {
      double[] dist = new double[n];
      double[] paths = new double[n];
      double[] delta = new double[n];
      java.util.Arrays.fill(dist, Double.POSITIVE_INFINITY);
      NodeList settled = new NodeList();
      BHeapDoubleNodePQ pq = new BHeapDoubleNodePQ(g);
      Node s = sc.node();
      dist[s.index()] = 0;
      paths[s.index()] = 1;
      pq.add(s, 0);
      while (!pq.isEmpty()) {
        Node v = pq.removeMin();
        settled.push(v);
        for (EdgeCursor ec = directed ? v.outEdges() : v.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          Node w = e.opposite(v);
          double d = dist[v.index()] + (costs == null ? 1 : costs.getDouble(e));
          if (removed[e.index()] || d > dist[w.index()]) {
            continue;
          }
          if (d < dist[w.index()]) {
            if (dist[w.index()] == Double.POSITIVE_INFINITY) {
              pq.add(w, d);
            } else {
              pq.decreasePriority(w, d);
            }
            dist[w.index()] = d;
            paths[w.index()] = 0;
          }
          paths[w.index()] += paths[v.index()];
        }
      }
      // nodes in order of falling distance: hand the dependencies back to the predecessors
      while (!settled.isEmpty()) {
        Node w = settled.popNode();
        for (EdgeCursor ec = directed ? w.inEdges() : w.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          Node v = e.opposite(w);
          double d = dist[v.index()] + (costs == null ? 1 : costs.getDouble(e));
          if (!removed[e.index()] && v != w && d == dist[w.index()]) {
            double c = paths[v.index()] / paths[w.index()] * (1 + delta[w.index()]);
            betweenness[e.index()] += c;
            delta[v.index()] += c;
          }
        }
      }
    }
    Edge best = null;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (!removed[e.index()] && (best == null || betweenness[e.index()] > betweenness[best.index()])) {
        best = e;
      }
    }
    return best;
  }
}
