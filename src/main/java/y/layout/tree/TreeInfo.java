package y.layout.tree;

import y.base.Node;
import y.base.NodeCursor;
import y.layout.LayoutGraph;

/**
 * Root and leaves of a directed tree.
 */
public class TreeInfo
{
    private Node root;

    /**
     * Finds the root of the given directed tree, the node without in-edges.
     */
    public TreeInfo(LayoutGraph graph)
    {
        for (NodeCursor nc = graph.nodes(); nc.ok() && root == null; nc.next()) {
            if (nc.node().inDegree() == 0) {
                root = nc.node();
            }
        }
    }

    /**
     * Returns the root of the tree.
     */
    public Node getRoot()
    {
        return root;
    }

    /**
     * Returns whether the node has no children.
     */
    public boolean isLeaf(Node node)
    {
        return node.outDegree() == 0;
    }
}
