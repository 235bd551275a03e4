/*
 * Computes shortest paths in a graph from a source node, between two nodes, or between all pairs,
 * with the algorithm chosen by edge costs and graph shape. Every routine writes per-node results
 * into arrays indexed by node index: dist holds the distance and prev holds the edge that last
 * improved it, so the prev entries form a tree rooted at the source. The routines use
 * breadth-first search, relaxation in topological order, Dijkstra with a binary heap, a two-ended
 * Dijkstra, and queue-based Bellman-Ford, and singleSource picks among these. The NodeMap and
 * DataProvider overloads copy costs into arrays, run the array version, and write the arrays back
 * into the maps. constructNodePath and constructEdgePath walk a filled prev array back from a
 * target.
 */
package y.algo;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.util.BoundedQueue;
import y.util.DataProviders;
import y.util.Maps;
import y.util.pq.BHeapDoubleNodePQ;
import y.util.pq.DoubleNodePQ;

public class ShortestPaths {

    /**
     * Only static methods are offered, so instances are not created.
     */
    private ShortestPaths() {
    }


    //
    //Uniform graphs
    //
    public static void uniform(Graph graph, Node source, boolean directed, double[] dist) {
        // Allocates a scratch prev array that the caller never sees.
        uniform(graph, source, directed, dist, new Edge[graph.N()]);
    }


    /**
     * Breadth-first search where each edge counts 1; dist and prev must hold at least graph.N()
     * entries, and unreached nodes keep infinity and a null prev.
     */
    public static void uniform(Graph graph, Node source, boolean directed, double[] dist, Edge[] prev) {
        int count = graph.N();
        // Each node is appended at most once, because a non-null prev marks it as seen, so N+1
        // slots are enough.
        BoundedQueue q = new BoundedQueue(count + 1);
        for (int i = 0; i < count; i++) {
            prev[i] = null;
            dist[i] = Double.POSITIVE_INFINITY;
        }
        dist[source.index()] = 0;
        // A non-null placeholder stops the source from being re-discovered through an edge back
        // into it; the real source entry is cleared at the end.
        prev[source.index()] = graph.firstEdge(); //a dummy
        q.append(source);
        while (!q.isEmpty()) {
            Node v = (Node) q.pop();
            double newDist = dist[v.index()] + 1;
            for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                int indTarget = e.target().index();
                // A node already reached has its final BFS distance, so later edges into it are
                // ignored.
                if (prev[indTarget] != null) continue;
                prev[indTarget] = e;
                dist[indTarget] = newDist;
                q.append(e.target());
            }
            // Undirected mode also walks in-edges backwards, storing the edge at the source end.
            if (!directed) {
                for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
                    int indSource = e.source().index();
                    if (prev[indSource] != null) continue;
                    prev[indSource] = e;
                    dist[indSource] = newDist;
                    q.append(e.source());
                }
            }
        }
        // The placeholder is removed so the source, as the tree root, ends with a null prev.
        prev[source.index()] = null;
    }


    /**
     * Runs the array version, then copies each node's distance and predecessor edge into the two
     * maps.
     */
    public static void uniform(Graph graph, Node source, boolean directed, NodeMap distNM, NodeMap prevNM) {
        double[] distances = newNodeDoubleArray(graph);
        Edge[] predecessors = newNodeEdgeArray(graph);
        uniform(graph, source, directed, distances, predecessors);
        storeNodeDoubles(graph, distances, distNM);
        storeNodeEdges(graph, predecessors, prevNM);
    }


    public static boolean acyclic(Graph graph, Node source, double[] cost, double[] dist) {
        // Discards the predecessor edges and keeps only the distances.
        return acyclic(graph, source, cost, dist, new Edge[graph.N()]);
    }


    /**
     * Relaxes edges in topological order, which handles negative costs in one pass; returns false,
     * leaving dist and prev untouched, when the graph is not acyclic.
     */
    public static boolean acyclic(Graph graph, Node source, double[] cost, double[] dist, Edge[] prev) {
        int count = graph.N();
        int[] topIndex2i = new int[count];
        // topIndex2i maps each node index to that node's position in the topological order.
        boolean result = NodeOrders.topological(graph, topIndex2i);
        if (!result) {
            return false;
        }
        Node[] i2node = new Node[count];
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
            Node n = nc.node();
            // Inverts the order so that i2node[k] is the k-th node to relax.
            i2node[topIndex2i[n.index()]] = n;
            nc.next();
        }
        for (int i = 0; i < count; i++) {
            dist[i] = Double.POSITIVE_INFINITY;
            prev[i] = null;
        }
        dist[source.index()] = 0;
        // The placeholder marks the source as reached; with no edges firstEdge has no edge to
        // give, and the loop has nothing to relax anyway.
        prev[source.index()] = graph.E() == 0 ? null : graph.firstEdge();//a dummy
        for (int i = 0; i < count; i++) {
            Node v = i2node[i];
            int vIndex = v.index();
            // Nodes not reachable from the source keep null prev and are skipped, so infinity is
            // never added to a cost.
            if (prev[vIndex] == null) continue;
            double distV = dist[vIndex];
            for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                int eIndex = e.index();
                int vTargetIndex = e.target().index();
                // An edge is taken when its target is still unreached or the new sum is strictly
                // smaller; ties keep the earlier edge.
                if (prev[vTargetIndex] != null && !(distV + cost[eIndex] < dist[vTargetIndex])) continue;
                prev[vTargetIndex] = e;
                dist[vTargetIndex] = distV + cost[eIndex];
            }
        }
        // Clears the source placeholder so the source is the tree root.
        prev[source.index()] = null;
        return true;
    }


    public static boolean acyclic(Graph graph, Node source, DataProvider cost, NodeMap distNM, NodeMap prevNM) {
        // Costs are read once per edge into an array indexed by edge index.
        double[] costs = edgeValues(graph, cost);
        double[] distances = newNodeDoubleArray(graph);
        Edge[] previous = newNodeEdgeArray(graph);
        boolean result = acyclic(graph, source, costs, distances, previous);
        storeNodeDoubles(graph, distances, distNM);
        storeNodeEdges(graph, previous, prevNM);
        return result;
    }


    //
    //Non-negative costs
    //
    public static void dijkstra(Graph graph, Node source, boolean directed, double[] cost, double[] dist) {
        dijkstra(graph, source, directed, cost, dist, new Edge[graph.N()]);
    }


    /**
     * Dijkstra with a binary heap for non-negative costs; a null prev together with a node other
     * than the source means the node has not been discovered.
     */
    public static void dijkstra(Graph graph, Node source, boolean directed, double[] cost, double[] dist, Edge[] prev) {
        DoubleNodePQ pq = new BHeapDoubleNodePQ(graph);
        int count = graph.N();
        for (int i = 0; i < count; i++) {
            prev[i] = null;
            dist[i] = Double.POSITIVE_INFINITY;
        }
        dist[source.index()] = 0;
        pq.add(source, 0);
        while (!pq.isEmpty()) {
            Node v = pq.removeMin();
            double distV = dist[v.index()];
            for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                Node n = e.target();
                int index = n.index();
                double temp = distV + cost[e.index()];
                // The first discovery inserts the node into the heap; later discoveries may only
                // lower its key.
                if (prev[index] == null && n != source) {
                    dist[index] = temp;
                    pq.add(n, temp);
                } else {
                    if (temp < dist[index]) {
                        dist[index] = temp;
                        pq.decreasePriority(n, temp);
                    } else {
                        // No improvement, so prev keeps the edge that set the current distance.
                        continue;
                    }
                }
                prev[index] = e;
            }
            // Undirected mode relaxes in-edges in the opposite direction with the same cost.
            if (!directed) {
                for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
                    Node n = e.source();
                    int index = n.index();
                    double temp = distV + cost[e.index()];
                    if (prev[index] == null && n != source) {
                        dist[index] = temp;
                        pq.add(n, temp);
                    } else {
                        if (temp < dist[index]) {
                            dist[index] = temp;
                            pq.decreasePriority(n, temp);
                        } else {
                            continue;
                        }
                    }
                    prev[index] = e;
                }
            }
        }
    }


    public static void dijkstra(Graph graph, Node source, boolean directed, DataProvider cost, NodeMap distNM, NodeMap prevNM) {
        // Costs are converted to an array before the array version runs.
        double[] costs = edgeValues(graph, cost);
        double[] distances = newNodeDoubleArray(graph);
        Edge[] previous = newNodeEdgeArray(graph);
        dijkstra(graph, source, directed, costs, distances, previous);
        storeNodeDoubles(graph, distances, distNM);
        storeNodeEdges(graph, previous, prevNM);
    }


    //
    //Shortest path between two nodes
    //
    public static double singleSourceSingleSink(Graph graph, Node source, Node target, boolean directed, double[] cost, Edge[] prev) {
        // Delegates to the two-ended search; prev receives the path edges and the return value is
        // the distance, or infinity when target cannot be reached.
        return bidirectionalDistance(graph, source, target, directed, cost, prev);
    }


    public static EdgeList singleSourceSingleSink(Graph graph, Node source, Node target, boolean directed, double[] cost) {
        Edge[] prev = new Edge[graph.N()];
        double dist = singleSourceSingleSink(graph, source, target, directed, cost, prev);
        // An unreachable target gives an empty list rather than a walk through stale prev entries.
        return dist != Double.POSITIVE_INFINITY ? constructEdgePath(source, target, prev) : new EdgeList();
    }


    public static EdgeList singleSourceSingleSink(Graph graph, Node source, Node target, boolean directed, DataProvider cost) {
        return singleSourceSingleSink(graph, source, target, directed, edgeValues(graph, cost));
    }


    public static double singleSourceSingleSink(Graph graph, Node source, Node target, boolean directed, DataProvider cost, NodeMap prevNM) {
        // A fresh predecessor array is filled and copied to prevNM for every node.
        double[] costs = edgeValues(graph, cost);
        Edge[] previous = newNodeEdgeArray(graph);
        double distance = bidirectionalDistance(graph, source, target, directed, costs, previous);
        storeNodeEdges(graph, previous, prevNM);
        return distance;
    }


    /**
     * Runs two Dijkstra searches at once, side 0 from source and side 1 from target, removing one
     * node per side in each round. pathLength holds the best sum dist[0]+dist[1] found at any node
     * reached from both sides. The search stops when a node taken from one side was already taken
     * from the other side and its sum equals pathLength. prevAns is then filled so that walking it
     * from target leads back to source.
     */
    private static double bidirectionalDistance(Graph graph, Node source, Node target, boolean dir, double[] cost, Edge[] prevAns) {
        Node[] start = new Node[2];
        start[0] = source;
        start[1] = target;
        double[][] dist = new double[2][graph.N()];
        Edge[][] prev = new Edge[2][graph.N()];
        DoubleNodePQ[] pq = new DoubleNodePQ[2];
        pq[0] = new BHeapDoubleNodePQ(graph);
        pq[1] = new BHeapDoubleNodePQ(graph);
        pq[0].add(start[0], 0);
        pq[1].add(start[1], 0);
        // first marks that no meeting node has been seen; when source equals target, pathLength 0
        // is already valid, so the search ends as soon as side 1 removes that node after side 0
        // has taken it.
        boolean first = source != target;
        double pathLength = 0;
        while (!pq[0].isEmpty() || !pq[1].isEmpty()) {
            for (int i = 0; i < 2; i++) {
                if (pq[i].isEmpty()) continue;
                Node v = pq[i].removeMin();
                int vIndex = v.index();
                // Stops when v was reached from the other side, is no longer in the other heap,
                // and lies on the best known meeting sum.
                if ((v == start[1 - i] || prev[1 - i][vIndex] != null) && !pq[1 - i].contains(v) && dist[0][vIndex] + dist[1][vIndex] == pathLength) {
                    Node n = v;
                    int index = n.index();
                    // Copies the source-side predecessors from v back to source.
                    while (n != source) {
                        prevAns[index] = prev[0][index];
                        n = prevAns[index].opposite(n);
                        index = n.index();
                    }
                    n = v;
                    index = n.index();
                    Edge backEdge;
                    // Walks target-side edges from v toward target and stores each edge at its far
                    // node, so that chain points back toward source as well.
                    while ((backEdge = prev[1][index]) != null) {
                        n = backEdge.opposite(n);
                        index = n.index();
                        prevAns[index] = backEdge;
                    }
                    return pathLength;
                }
                Edge e;
                // onlyD is true while e walks in-edges rather than out-edges.
                boolean onlyD = false;
                // Undirected search visits out-edges and then in-edges; directed search goes
                // forward from source and backward from target.
                if (!dir) {
                    e = v.firstOutEdge();
                    if (e == null) {
                        e = v.firstInEdge();
                        onlyD = true;
                    }
                } else {
                    if (i == 0) e = v.firstOutEdge();
                    else {
                        e = v.firstInEdge();
                        onlyD = true;
                    }
                }
                while (e != null) {
                    int index = e.index();
                    Node n = e.opposite(v);
                    int u = n.index();
                    double temp = dist[i][vIndex] + cost[index];
                    // First discovery on this side, as in dijkstra.
                    if (prev[i][u] == null && n != start[i]) {
                        dist[i][u] = temp;
                        pq[i].add(n, temp);
                    } else {
                        if (temp < dist[i][u]) {
                            pq[i].decreasePriority(n, temp);
                            dist[i][u] = temp;
                        } else {
                            // The edge must be advanced before continue, or the loop would test
                            // the same edge forever; undirected mode switches to in-edges once
                            // out-edges run out.
                            if (onlyD) {
                                e = e.nextInEdge();
                                if (e == null && !dir && !onlyD) {
                                    e = v.firstInEdge();
                                    onlyD = true;
                                }
                            } else {
                                e = e.nextOutEdge();
                                if (e == null && !dir) {
                                    e = v.firstInEdge();
                                    onlyD = true;
                                }
                            }
                            continue;
                        }
                    }
                    // Stored before advancing e, which is reused as the cursor.
                    prev[i][u] = e;
                    // A node reached from both sides gives a candidate length; for example
                    // dist[0]=3 and dist[1]=4 give 7, which replaces any larger earlier candidate.
                    if ((n == start[1 - i] || prev[1 - i][u] != null) && (first || dist[0][u] + dist[1][u] < pathLength)) {
                        first = false;
                        pathLength = dist[0][u] + dist[1][u];
                    }
                    if (onlyD) {
                        e = e.nextInEdge();
                        if (e == null && !dir && !onlyD) {
                            e = v.firstInEdge();
                            onlyD = true;
                        }
                    } else {
                        e = e.nextOutEdge();
                        if (e == null && !dir) {
                            e = v.firstInEdge();
                            onlyD = true;
                        }
                    }
                }
            }
        }
        // Both heaps are empty without a meeting, so the target gets no predecessor.
        prevAns[target.index()] = null;
        return Double.POSITIVE_INFINITY;
    }


    //
    //BellmanFord
    //
    public static boolean bellmanFord(Graph graph, Node source, boolean directed, double[] cost, double[] dist) {
        // The predecessor edges are allocated here and then dropped.
        return bellmanFord(graph, source, directed, cost, dist, new Edge[graph.N()]);
    }


    /**
     * Queue-based Bellman-Ford; returns true when distances settle within N passes and false when
     * a negative cycle reachable from source keeps them changing.
     */
    public static boolean bellmanFord(Graph graph, Node source, boolean directed, double[] cost, double[] dist, Edge[] prev) {
        int nodeCount = graph.N();
        int iterations = 0;
        // inQ keeps each node in the queue at most once, so N nodes plus one pass marker fit.
        BoundedQueue q = new BoundedQueue(nodeCount + 1);
        boolean[] inQ = new boolean[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            prev[i] = null;
            dist[i] = Double.POSITIVE_INFINITY;
        }
        dist[source.index()] = 0;
        q.append(source);
        inQ[source.index()] = true;
        // A null marks the end of a pass; each time it is popped, one iteration is counted.
        q.append(null);
        while (iterations < nodeCount) {
            Node v = (Node) q.pop();
            if (v == null) {
                iterations++;
                // Nothing was improved during the last pass, so all distances are final.
                if (q.isEmpty()) return true;
                q.append(null);
                continue;
            }
            int indV = v.index();
            inQ[indV] = false;
            double f = dist[indV];
            for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                Node n = e.target();
                int indN = n.index();
                double temp = f + cost[e.index()];
                // The source counts as reached although its prev is null; an improvement to it can
                // only come through a negative cycle.
                if ((prev[indN] != null || n == source) && !(temp < dist[indN])) continue; //not better
                dist[indN] = temp;
                prev[indN] = e;
                if (!inQ[indN]) {
                    q.append(n);
                    inQ[indN] = true;
                }
            }
            if (directed) continue;
            for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
                Node n = e.source();
                int indN = n.index();
                double temp = f + cost[e.index()];
                if ((prev[indN] != null || n == source) && !(temp < dist[indN])) continue; //not better
                dist[indN] = temp;
                prev[indN] = e;
                if (!inQ[indN]) {
                    q.append(n);
                    inQ[indN] = true;
                }
            }
        }
        // With the source's prev still null, the cycle does not run through the source; prev is
        // repaired along edges from nodes still queued at the cutoff.
        if (prev[source.index()] == null) {
            boolean[] reachable = new boolean[graph.N()];
            boolean[] deletedEdges = new boolean[graph.E()];
            {
                // Marks as deleted each edge that is not the prev entry of its target; undirected
                // mode also marks each edge that is not the prev entry of its source.
                EdgeCursor ec = graph.edges();
                while (ec.ok()) {
                    Edge e = ec.edge();
                    Node n = e.target();
                    if (e != prev[n.index()]) deletedEdges[e.index()] = true;
                    ec.next();
                }
            }
            if (!directed) {
                EdgeCursor ec = graph.edges();
                while (ec.ok()) {
                    Edge e = ec.edge();
                    Node n = e.source();
                    if (e != prev[n.index()]) deletedEdges[e.index()] = true;
                    ec.next();
                }
            }
            // Finds the nodes the source reaches using only the remaining tree edges.
            GraphConnectivity.reachable(graph, source, directed, deletedEdges, reachable);
            boolean[] visited = new boolean[graph.N()];
            NodeCursor nc = graph.nodes();
            while (nc.ok()) {
                Node n = nc.node();
                int nIndex = n.index();
                // Nodes still queued at the cutoff are those whose distances kept changing, and
                // the search starts from them.
                if (inQ[nIndex] && !visited[nIndex]) {
                    collectEdges(graph, n, directed, reachable, visited, prev);
                }
                nc.next();
            }
            // Both branches report a negative cycle.
            return false;
        }
        return false;
    }


    public static boolean bellmanFord(Graph graph, Node source, boolean directed, DataProvider cost, NodeMap distNM, NodeMap prevNM) {
        // The maps are written even when false is returned.
        double[] costs = edgeValues(graph, cost);
        double[] distances = newNodeDoubleArray(graph);
        Edge[] previous = newNodeEdgeArray(graph);
        boolean result = bellmanFord(graph, source, directed, costs, distances, previous);
        storeNodeDoubles(graph, distances, distNM);
        storeNodeEdges(graph, previous, prevNM);
        return result;
    }


    /**
     * Depth-first search from node, sharing visited across calls; each newly visited node that is
     * marked reachable gets the edge used to reach it as its prev.
     */
    private static void collectEdges(Graph graph, Node node, boolean directed, boolean[] reachable, boolean[] visited, Edge[] prev) {
        visited[node.index()] = true;
        {
            Edge e = node.firstOutEdge();
            while (e != null) {
                Node target = e.target();
                int indT = target.index();
                if (!visited[indT]) {
                    // Recursion continues into unreachable nodes too, but only reachable ones get
                    // a new prev.
                    if (reachable[indT]) prev[indT] = e;
                    collectEdges(graph, target, directed, reachable, visited, prev);
                }
                e = e.nextOutEdge();
            }
        }
        if (!directed) {
            Edge e = node.firstInEdge();
            while (e != null) {
                Node source = e.source();
                int indS = source.index();
                if (!visited[indS]) {
                    if (reachable[indS]) prev[indS] = e;
                    collectEdges(graph, source, directed, reachable, visited, prev);
                }
                e = e.nextInEdge();
            }
        }
    }


    //
    //Single Source
    //
    public static boolean singleSource(Graph graph, Node source, boolean directed, double[] cost, double[] dist) {
        // The predecessor edges are allocated here and then dropped.
        return singleSource(graph, source, directed, cost, dist, new Edge[graph.N()]);
    }


    /**
     * Picks an algorithm: a directed acyclic graph uses topological relaxation, other graphs with
     * no negative cost use dijkstra, and the rest use bellmanFord, whose result is returned.
     */
    public static boolean singleSource(Graph graph, Node source, boolean dir, double[] cost, double[] dist, Edge[] prev) {
        if (dir) {
            // acyclic leaves the arrays untouched when it finds a cycle, so the fallback starts
            // clean.
            if (acyclic(graph, source, cost, dist, prev)) {
                return true;
            }
        }
        boolean nonNegative = true;
        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
            Edge e = ec.edge();
            if (cost[e.index()] < 0.0) {
                nonNegative = false;
                break;
            }
            ec.next();
        }
        // Only the true Dijkstra case and the Bellman-Ford result differ in the return value.
        if (nonNegative) {
            dijkstra(graph, source, dir, cost, dist, prev);
            return true;
        } else {
            return bellmanFord(graph, source, dir, cost, dist, prev);
        }
    }


    public static boolean singleSource(Graph graph, Node source, boolean directed, DataProvider cost, NodeMap distNM, NodeMap prevNM) {
        // The result maps are written whichever algorithm ran.
        double[] costs = edgeValues(graph, cost);
        double[] distances = newNodeDoubleArray(graph);
        Edge[] previous = newNodeEdgeArray(graph);
        boolean result = singleSource(graph, source, directed, costs, distances, previous);
        storeNodeDoubles(graph, distances, distNM);
        storeNodeEdges(graph, previous, prevNM);
        return result;
    }


    //
    //The all-pairs-shortest-path
    //
    public static boolean allPairs(Graph graph, boolean directed, double[] cost, double[][] dist) {
        // Uses node heights from Bellman-Ford to reweight edges to non-negative costs, then runs
        // dijkstra from every node; dist needs a row of at least graph.N() entries per node index.
        int edgeCount = graph.E();
        Node aux = graph.createNode();
        EdgeList auxEdges = new EdgeList();
        {
            NodeCursor nc = graph.nodes();
            while (nc.ok()) {
                Node v = nc.node();
                // A temporary node gets an edge to every other node, so Bellman-Ford from it
                // reaches the whole graph.
                if (v != aux) auxEdges.push(graph.createEdge(aux, v));
                nc.next();
            }
        }
        // Sized for the temporary edges too; their entries stay 0 because only the first edgeCount
        // costs are copied.
        double[] newCost = new double[graph.E()];
        double[] height = new double[graph.N()];
        Edge[] prev = new Edge[graph.N()];
        System.arraycopy(cost, 0, newCost, 0, edgeCount);
        // height[v] is the shortest distance from the temporary node, never above 0 because of the
        // zero-cost edges.
        boolean negativeCycle = !bellmanFord(graph, aux, directed, newCost, height, prev);
        // The graph is restored before any return, including the negative-cycle case.
        while (!auxEdges.isEmpty()) {
            graph.removeEdge(auxEdges.popEdge());
        }
        graph.removeNode(aux);
        if (negativeCycle) return false;
        {
            EdgeCursor ec = graph.edges();
            while (ec.ok()) {
                Edge e = ec.edge();
                int i = e.index();
                // Reweighted cost h(u)+c-h(v) is never negative; for example h(u)=0, c=-3, h(v)=-3
                // gives 0.
                newCost[i] = height[e.source().index()] + cost[i] - height[e.target().index()];
                ec.next();
            }
        }
        {
            NodeCursor nc = graph.nodes();
            while (nc.ok()) {
                // prev is scratch shared by all runs; only the distance rows are kept.
                dijkstra(graph, nc.node(), directed, newCost, dist[nc.node().index()], prev);
                nc.next();
            }
        }
        {
            int dSize = Math.min(graph.N(), dist.length);
            for (int i = 0; i < dSize; i++) {
                double h = height[i];
                int max = Math.min(graph.N(), height.length);
                for (int j = 0; j < max; j++) {
                    // Undoes the reweighting; the example above gives 0 + (-3) - 0 = -3, the
                    // original cost.
                    dist[i][j] += height[j] - h;
                }
            }
        }
        return true;
    }


    //
    // All shortest edges.
    //
    public static void findShortestUniformPaths(Graph graph, Node source, Node target, boolean directed, EdgeMap path) {
        // Marks in path every edge lying on some shortest unweighted path from source to target,
        // using BFS layers and walking back from target one layer at a time.
        NodeMap distances = Maps.createIndexNodeMap(new int[graph.N()]);
        NodeMap onPath = Maps.createIndexNodeMap(new boolean[graph.N()]);
        NodeList[] bfsLayers = Bfs.getLayers(graph, new NodeList(source), directed, distances);
        int sinkDistance = distances.getInt(target);
        //update path for the nodes at the k-1th level.
        for (Edge e = target.firstInEdge(); e != null; e = e.nextInEdge()) {
            // An edge counts when it climbs exactly one layer into target.
            if (distances.getInt(e.source()) + 1 == distances.getInt(e.target())) {//a directed edge on the target side.
                path.setBool(e, true);
                onPath.setBool(e.source(), true);
            }
        }
        if (!directed) {
            for (Edge e = target.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                if (distances.getInt(e.target()) + 1 == distances.getInt(e.source())) {//a directed edge on the target side.
                    path.setBool(e, true);
                    onPath.setBool(e.target(), true);
                }
            }
        }
        //search back in the bfs layers
        for (int k = sinkDistance - 1; k > 0; k--) {
            NodeCursor nc = bfsLayers[k].nodes();
            while (nc.ok()) {
                // Only nodes already found on a shortest path are expanded, so side branches are
                // not marked.
                if (onPath.getBool(nc.node())) {
                    for (Edge e = nc.node().firstInEdge(); e != null; e = e.nextInEdge()) {
                        if (distances.getInt(e.source()) + 1 == distances.getInt(e.target())) {//a directed edge on the target side.
                            path.setBool(e, true);
                            onPath.setBool(e.source(), true);
                        }
                    }
                    if (!directed)
                        for (Edge e = nc.node().firstOutEdge(); e != null; e = e.nextOutEdge()) {
                            if (distances.getInt(e.target()) + 1 == distances.getInt(e.source())) {//a directed edge on the target side.
                                path.setBool(e, true);
                                onPath.setBool(e.target(), true);
                            }
                        }
                }
                nc.next();
            }
        }
    }


    //
    // k shortest paths between two nodes.
    //
    public static YList kShortestPaths(Graph graph, DataProvider length, Node source, Node target, int k) {
        // Delegates to a new KShortestPathsFinder for each call.
        KShortestPathsFinder kShortest = new KShortestPathsFinder();
        return kShortest.findPaths(graph, length, source, target, k);
    }


    public static YCursor kShortestPathsCursor(Graph graph, DataProvider length, Node source, Node target, int k) {
        KShortestPathsFinder kShortest = new KShortestPathsFinder();
        // Cursor form of kShortestPaths, using its own finder as well.
        return kShortest.findPathsCursor(graph, length, source, target, k);
    }


    public static double[] uniformCost(Graph graph) {
        // One entry of cost 1 per edge index, for use with the weighted routines.
        double[] cost = new double[graph.E()];
        for (int i = 0; i < graph.E(); i++) {
            cost[i] = 1;
        }
        return cost;
    }


    public static NodeList constructNodePath(Node source, Node target, Edge[] prev) {
        // Wraps the array so it can be read per node.
        return constructNodePath(source, target, DataProviders.createNodeDataProvider(prev));
    }


    public static NodeList constructNodePath(Node source, Node target, DataProvider prev) {
        // Walks prev back from target until an entry is null; a target with a null prev gives an
        // empty list, even when target equals source.
        NodeList path = new NodeList();
        Edge e = (Edge) prev.get(target);
        if (e != null) {
            path.push(target);
            while (e != null) {
                target = e.opposite(target);
                path.push(target);
                e = (Edge) prev.get(target);
            }
        }
        return path;
    }


    public static EdgeList constructEdgePath(Node source, Node target, Edge[] prev) {
        // Wraps the array so it can be read per node.
        return constructEdgePath(source, target, DataProviders.createNodeDataProvider(prev));
    }


    public static EdgeList constructEdgePath(Node source, Node target, DataProvider prev) {
        // Collects edges from target back toward the node with null prev; each step moves to the
        // edge's other end.
        EdgeList path = new EdgeList();
        Edge e = (Edge) prev.get(target);
        while (e != null) {
            path.push(e);
            target = e.opposite(target);
            e = (Edge) prev.get(target);
        }
        return path;
    }


    private static double[] edgeValues(Graph graph, DataProvider cost) {
        // Reads one cost per edge into an array indexed by edge index.
        double[] values = new double[graph.E()];
        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
            Edge e = ec.edge();
            values[e.index()] = cost.getDouble(e);
            ec.next();
        }
        return values;
    }


    private static double[] nodeValues(Graph graph, DataProvider costNM) {
        // Reads one value per node into an array indexed by node index.
        double[] values = new double[graph.N()];
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
            Node v = nc.node();
            values[v.index()] = costNM.getDouble(v);
            nc.next();
        }
        return values;
    }


    private static double[] newNodeDoubleArray(Graph graph) {
        return new double[graph.N()];
    }


    private static Edge[] newNodeEdgeArray(Graph graph) {
        return new Edge[graph.N()];
    }


    private static void storeNodeDoubles(Graph graph, double[] values, NodeMap map) {
        // Copies each node's entry by its index into the map.
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
            Node v = nc.node();
            map.setDouble(v, values[v.index()]);
            nc.next();
        }
    }


    private static void storeNodeEdges(Graph graph, Edge[] values, NodeMap map) {
        // Copies each node's edge by its index into the map; a null entry is stored as is.
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
            Node v = nc.node();
            map.set(v, values[v.index()]);
            nc.next();
        }
    }


    //
    //Uniform SDT.
    //
    public static void findShortestUniformPaths(Graph graph, Node target, DataProvider sdt, boolean directed, int k, EdgeList path, NodeList sdtTree) {
        // Breadth-first search from target to depth k, recording levels, where target is level 1
        // and 0 means unseen; path receives every edge that reaches a node one level deeper, and
        // sdtTree the nodes found. When sdt is given, both lists are rebuilt to hold only the
        // nodes sdt selects, the edges leading from them back toward target, and any edge into a
        // node already handled.
        NodeMap distances = Maps.createIndexNodeMap(new int[graph.N()]);
        BoundedQueue m0 = new BoundedQueue(graph.N() + 1);
        // A unique sentinel separates levels in the queue.
        Object level = new Object();
        m0.enqueue(target);
        m0.enqueue(level);
        // Starting at 1 keeps 0 free to mean unseen.
        distances.setInt(target, 1);
        sdtTree.add(target);
        int k_ = 2;
        // Only the sentinel is left when the search runs out of nodes.
        while (m0.size() > 1) {//all vertices with the same levels.
            // The sentinel reaching the front means a level is done; it is requeued, and the
            // search stops once k_ exceeds k.
            if (m0.top() == level) {
                m0.enqueue(m0.dequeue());
                if (k_ > k) break; //done enough?
                k_++;
            }
            Node v = (Node) m0.dequeue();
            for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                Node src = e.target();
                int d = distances.getInt(src);
                if (d == 0) {
                    m0.enqueue(src);
                    distances.setInt(src, k_);
                    if (path != null) path.add(e);
                    if (sdtTree != null) sdtTree.add(src);
                } else if (d == k_) {//another edge on the same level.
                    if (path != null) path.add(e);
                }
            }
            if (directed) continue;
            for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
                Node src = e.source();
                int d = distances.getInt(src);
                if (d == 0) {
                    m0.enqueue(src);
                    distances.setInt(src, k_);
                    if (path != null) path.add(e);
                    if (sdtTree != null) sdtTree.add(src);
                } else if (d == k_) {//another edge on the same level.
                    if (path != null) path.add(e);
                }
            }
        }
        // Without sdt, the first search is the result.
        if (sdt == null) return;
        m0.clear();
        //mark the nodes selected by sdt
        {
            NodeCursor nc = sdtTree.nodes();
            while (nc.ok()) {
                Node v = nc.node();
                if (sdt.getBool(v)) {
                    // A negative level marks a node as queued while keeping its level.
                    distances.setInt(v, -distances.getInt(v));
                    m0.enqueue(v);
                }
                nc.next();
            }
        }
        //now build sdt
        sdtTree.clear();
        path.clear();
        while (!m0.isEmpty()) {
            Node v = (Node) m0.dequeue();
            int dist = -distances.getInt(v);
            // Integer.MAX_VALUE marks the node as processed; since MAX_VALUE + 1 overflows to a
            // negative number, the d + 1 test can never match a processed node again.
            distances.setInt(v, Integer.MAX_VALUE); //seen
            sdtTree.add(v);
            for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
                Node n = e.source();
                int d = distances.getInt(n);
                // A neighbor one level closer to target continues the tree toward target and is
                // queued.
                if (d + 1 == dist) { //part of the sdt
                    path.add(e);
                    m0.enqueue(n);
                    distances.setInt(n, -d);
                } else if (d == Integer.MAX_VALUE) {
                    path.add(e);
                }
            }
            if (directed) continue;
            for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                Node n = e.target();
                int d = distances.getInt(n);
                if (d + 1 == dist) { //part of the sdt
                    path.add(e);
                    m0.enqueue(n);
                    distances.setInt(n, -d);
                } else if (d == Integer.MAX_VALUE) {
                    path.add(e);
                }
            }
        }
    }
}
