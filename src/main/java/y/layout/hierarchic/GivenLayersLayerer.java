package y.layout.hierarchic;

import java.util.Arrays;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Works with layers given as int values per node: equal values share a layer, and only their order counts.
 */
public class GivenLayersLayerer {
    /**
     * Renumbers the int values of <code>layer</code> to 0, 1, 2, ... keeping their order and writes them to
     * <code>normalizedLayer</code>, which may be the same map. Returns the number of distinct values.
     */
    public int normalize(Graph graph, NodeMap layer, NodeMap normalizedLayer) {
        int[] values = new int[graph.N()];
        int i = 0;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            values[i++] = layer.getInt(nc.node());
        }
        Arrays.sort(values);
        int count = 0;
        for (i = 0; i < values.length; i++) {
            if (i == 0 || values[i] != values[i - 1]) {
                values[count++] = values[i];
            }
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            normalizedLayer.setInt(v, Arrays.binarySearch(values, 0, count, layer.getInt(v)));
        }
        return count;
    }

    /** Reverses the edges whose source lies in a higher layer than their target and adds them to the list. */
    static void reverseUpwardEdges(LayoutGraph graph, NodeMap layer, EdgeList reversedEdges) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (layer.getInt(e.source()) > layer.getInt(e.target())) {
                graph.reverseEdge(e);
                reversedEdges.add(e);
            }
        }
    }
}
