package y.layout.hierarchic;

import y.base.EdgeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Assigns the nodes of a graph to layers numbered from 0 at the top.
 */
public interface Layerer {
    /**
     * Writes the layer of every node as int to <code>layer</code> so that every edge points from a lower to a
     * higher layer; edges that had to be turned around are reversed in the graph and added to
     * <code>reversedEdges</code>. Returns the number of layers.
     */
    int assignNodeLayer(LayoutGraph graph, NodeMap layer, EdgeList reversedEdges);
}
