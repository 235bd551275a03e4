package y.layout.hierarchic;

import y.algo.Cycles;
import y.algo.GraphConnectivity;
import y.algo.RankAssignments;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.util.GraphHider;
import y.util.Maps;

/**
 * Layers a graph so that the sum of the edge lengths, counted in layers, is least.
 * Cycles are broken first by reversing a small set of edges.
 */
public class WeightedLayerer implements Layerer {
    /**
     * Breaks the cycles, then assigns the layers by the network simplex method. Self loops are ignored.
     */
    public int assignNodeLayer(LayoutGraph graph, NodeMap layer, EdgeList reversedEdges) {
        if (graph.isEmpty()) {
            return 0;
        }
        GraphHider hider = new GraphHider(graph);
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (ec.edge().isSelfLoop()) {
                hider.hide(ec.edge());
            }
        }
        EdgeMap cycleEdges = Maps.createHashedEdgeMap();
        Cycles.findCycleEdges(graph, cycleEdges);
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (cycleEdges.getBool(ec.edge())) {
                graph.reverseEdge(ec.edge());
                reversedEdges.add(ec.edge());
            }
        }

        // the simplex needs a connected graph: the connecting edges neither pull nor separate
        EdgeList connectors = GraphConnectivity.makeConnected(graph);
        EdgeMap weight = Maps.createHashedEdgeMap();
        EdgeMap minLength = Maps.createHashedEdgeMap();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            weight.setInt(e, 1);
            minLength.setInt(e, 1);
        }
        for (EdgeCursor ec = connectors.edges(); ec.ok(); ec.next()) {
            weight.setInt(ec.edge(), 0);
            minLength.setInt(ec.edge(), 0);
        }
        RankAssignments.simplex(graph, layer, weight, minLength);
        for (EdgeCursor ec = connectors.edges(); ec.ok(); ec.next()) {
            graph.removeEdge(ec.edge());
        }
        hider.unhideAll();
        return new GivenLayersLayerer().normalize(graph, layer, layer);
    }
}
