package y.layout.hierarchic;

import java.util.Arrays;
import java.util.Comparator;

import y.base.EdgeList;
import y.base.Node;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Takes the layers from the drawing as it is: nodes whose centers lie within the vertical extent of a layer
 * join it, the others start a new layer below.
 */
public class AsIsLayerer implements Layerer {
    /**
     * Layers the nodes by their y-coordinates and reverses the edges that point upwards.
     */
    public int assignNodeLayer(final LayoutGraph graph, NodeMap layer, EdgeList reversedEdges) {
        Node[] nodes = graph.getNodeArray();
        Arrays.sort(nodes, new Comparator() {
            public int compare(Object o1, Object o2) {
                double d = graph.getCenterY((Node) o1) - graph.getCenterY((Node) o2);
                return d < 0 ? -1 : (d > 0 ? 1 : 0);
            }
        });
        int count = 0;
        double bottom = 0;
        for (int i = 0; i < nodes.length; i++) {
            Node v = nodes[i];
            if (count == 0 || graph.getCenterY(v) > bottom) {
                count++;
                bottom = graph.getY(v) + graph.getHeight(v);
            } else {
                bottom = Math.max(bottom, graph.getY(v) + graph.getHeight(v));
            }
            layer.setInt(v, count - 1);
        }
        GivenLayersLayerer.reverseUpwardEdges(graph, layer, reversedEdges);
        return count;
    }
}
