package y.layout.hierarchic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.algo.Cycles;
import y.algo.GraphConnectivity;
import y.algo.RankAssignments;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.util.DataProviders;
import y.util.Maps;

/**
 * Layers a graph so that the edges are short and the constraints of its {@link ConstraintFactory} hold:
 * nodes below or above others by at least a given number of layers, and nodes in the same layer.
 * Nodes are named in the constraints by their {@link Layouter#NODE_ID_DPKEY} ids.
 */
public class ConstraintLayerer implements Layerer {
    private static final Object FACTORY_KEY = "y.layout.hierarchic.ConstraintLayerer.FACTORY_KEY";

    private boolean allowSameLayerEdges;

    /**
     * Sets whether an edge may connect two nodes of the same layer; otherwise every edge spans at least one layer.
     */
    public void setAllowSameLayerEdges(boolean allowSameLayerEdges) {
        this.allowSameLayerEdges = allowSameLayerEdges;
    }

    /**
     * Creates a factory for the constraints of the graph; they hold until the factory is disposed.
     */
    public static ConstraintFactory createConstraintFactory(Graph graph) {
        ConstraintFactory factory = new ConstraintFactory(graph);
        graph.addDataProvider(FACTORY_KEY, DataProviders.createConstantDataProvider(factory));
        return factory;
    }

    /**
     * Collects the layering constraints of a graph.
     */
    public static final class ConstraintFactory {
        private final Graph graph;
        private final List constraints = new ArrayList();

        private ConstraintFactory(Graph graph) {
            this.graph = graph;
        }

        /** Places <code>below</code> at least <code>minDistance</code> layers below <code>reference</code>. */
        public void addPlaceNodeBelowConstraint(Object reference, Object below, int minDistance) {
            addPlaceNodeBelowConstraint(reference, below, minDistance, 1);
        }

        /**
         * Places <code>below</code> at least <code>minDistance</code> layers below <code>reference</code>;
         * the weight tells how strongly the two nodes are kept close.
         */
        public void addPlaceNodeBelowConstraint(Object reference, Object below, int minDistance, int weight) {
            constraints.add(new Object[] {reference, below, new int[] {minDistance, weight}});
        }

        /** Places <code>above</code> at least <code>minDistance</code> layers above <code>reference</code>. */
        public void addPlaceNodeAboveConstraint(Object reference, Object above, int minDistance) {
            addPlaceNodeBelowConstraint(above, reference, minDistance, 1);
        }

        /** Places <code>same</code> in the layer of <code>reference</code>. */
        public void addPlaceNodeInSameLayerConstraint(Object reference, Object same) {
            constraints.add(new Object[] {reference, same, null});
        }

        /** Removes the constraints from the graph. */
        public void dispose() {
            graph.removeDataProvider(FACTORY_KEY);
        }
    }

    /**
     * Assigns the layers by the network simplex method on the graph of node classes, where nodes in the same
     * layer form one class. Edges that would point upwards against the constraints are reversed.
     */
    public int assignNodeLayer(LayoutGraph graph, NodeMap layer, EdgeList reversedEdges) {
        DataProvider ids = graph.getDataProvider(Layouter.NODE_ID_DPKEY);
        DataProvider factories = graph.getDataProvider(FACTORY_KEY);
        List constraints = factories != null ? ((ConstraintFactory) factories.get(graph)).constraints : new ArrayList();
        Map byId = new HashMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            byId.put(ids != null ? ids.get(nc.node()) : nc.node(), nc.node());
        }

        // the classes of nodes in the same layer, each with one node of the rank graph
        Map classOf = new HashMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            classOf.put(nc.node(), nc.node());
        }
        for (int i = 0; i < constraints.size(); i++) {
            Object[] c = (Object[]) constraints.get(i);
            if (c[2] == null && byId.containsKey(c[0]) && byId.containsKey(c[1])) {
                Object a = find(classOf, byId.get(c[0]));
                Object b = find(classOf, byId.get(c[1]));
                classOf.put(b, a);
            }
        }
        Graph ranks = new Graph();
        Map rankNode = new HashMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Object root = find(classOf, nc.node());
            if (!rankNode.containsKey(root)) {
                rankNode.put(root, ranks.createNode());
            }
        }
        EdgeMap weight = ranks.createEdgeMap();
        EdgeMap minLength = ranks.createEdgeMap();
        EdgeMap fixed = ranks.createEdgeMap();
        Map graphEdges = new HashMap();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Node s = (Node) rankNode.get(find(classOf, e.source()));
            Node t = (Node) rankNode.get(find(classOf, e.target()));
            if (s != t) {
                Edge r = ranks.createEdge(s, t);
                weight.setInt(r, 1);
                minLength.setInt(r, allowSameLayerEdges ? 0 : 1);
                graphEdges.put(r, e);
            }
        }
        for (int i = 0; i < constraints.size(); i++) {
            Object[] c = (Object[]) constraints.get(i);
            if (c[2] != null && byId.containsKey(c[0]) && byId.containsKey(c[1])) {
                Node s = (Node) rankNode.get(find(classOf, byId.get(c[0])));
                Node t = (Node) rankNode.get(find(classOf, byId.get(c[1])));
                if (s != t) {
                    Edge r = ranks.createEdge(s, t);
                    minLength.setInt(r, ((int[]) c[2])[0]);
                    weight.setInt(r, ((int[]) c[2])[1]);
                    fixed.setBool(r, true);
                }
            }
        }

        // break the cycles by reversing edges of the graph only, never constraints
        EdgeMap cycleWeight = ranks.createEdgeMap();
        for (EdgeCursor ec = ranks.edges(); ec.ok(); ec.next()) {
            cycleWeight.setDouble(ec.edge(), fixed.getBool(ec.edge()) ? ranks.E() + 1 : 1);
        }
        EdgeMap cycleEdges = ranks.createEdgeMap();
        Cycles.findCycleEdges(ranks, cycleEdges, cycleWeight);
        for (EdgeCursor ec = ranks.edges(); ec.ok(); ec.next()) {
            if (cycleEdges.getBool(ec.edge())) {
                ranks.reverseEdge(ec.edge());
                if (graphEdges.containsKey(ec.edge())) {
                    Edge e = (Edge) graphEdges.get(ec.edge());
                    graph.reverseEdge(e);
                    reversedEdges.add(e);
                }
            }
        }
        EdgeList connectors = GraphConnectivity.makeConnected(ranks);
        for (EdgeCursor ec = connectors.edges(); ec.ok(); ec.next()) {
            weight.setInt(ec.edge(), 0);
            minLength.setInt(ec.edge(), 0);
        }
        NodeMap rank = Maps.createHashedNodeMap();
        RankAssignments.simplex(ranks, rank, weight, minLength);
        // empty layers stay, since the distances of the constraints count them
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            int r = rank.getInt(rankNode.get(find(classOf, nc.node())));
            layer.setInt(nc.node(), r);
            min = Math.min(min, r);
            max = Math.max(max, r);
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            layer.setInt(nc.node(), layer.getInt(nc.node()) - min);
        }
        return graph.isEmpty() ? 0 : max - min + 1;
    }

    // the representative of the class of the node
    private static Object find(Map classOf, Object node) {
        Object parent = classOf.get(node);
        while (parent != node) {
            node = parent;
            parent = classOf.get(node);
        }
        return node;
    }
}
