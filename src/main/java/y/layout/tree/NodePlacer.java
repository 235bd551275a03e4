package y.layout.tree;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Places the subtrees of one node for the {@link GenericTreeLayouter}.
 */
public interface NodePlacer
{
    /**
     * Returns a processor that prepares the graph before the layout and restores it afterwards,
     * or <code>null</code>.
     */
    Processor createProcessor(GenericTreeLayouter layouter, LayoutGraph graph, Node currentRoot);

    /**
     * Stores in <code>connectorMap</code>, for each child of <code>node</code>, the side (0 north,
     * 1 east, 2 south, 3 west) at which the child's subtree is connected to <code>node</code>.
     */
    void determineChildConnectors(Node node, DataMap connectorMap);

    /**
     * Places the already laid out subtrees of the children of <code>node</code> around it and
     * returns the shape of the whole subtree.
     * @param nodeShapeDp gives a new shape of a node alone
     * @param subtreeShapeDp gives the shape of a laid out subtree
     * @param connector the side at which the subtree is connected to its parent
     */
    GenericTreeLayouter.SubtreeShape placeSubtree(DataProvider nodeShapeDp, DataProvider subtreeShapeDp,
            LayoutGraph graph, Node node, byte connector);
}
