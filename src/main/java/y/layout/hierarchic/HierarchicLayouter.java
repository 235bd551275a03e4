package y.layout.hierarchic;

import y.base.ListCell;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * The node and layer kinds of the classic layered layout that {@link EdgeRouter} reads.
 */
final class HierarchicLayouter {
    /** Kind of a phantom node that carries an edge beside its node. */
    static final Object PHANTOM_KIND = "phantom";
    /** Kind of a layer of label nodes, which needs no clearance to its channels. */
    static final Object LABEL_KIND = "label";
    /** Kind of a layer of real nodes, which keeps the least node gap to its channels. */
    static final Object NODE_KIND = "node";

    private HierarchicLayouter() {
    }

    /** Creates the map of node kinds, with every node of the graph a real node. */
    static NodeMap createNodeKinds(LayoutGraph graph) {
        NodeMap kinds = graph.createNodeMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            kinds.set(nc.node(), NODE_KIND);
        }
        return kinds;
    }

    /** Returns the kind that all nodes of the layer except the phantoms share, or <code>null</code>. */
    static Object getLayerKind(NodeList layer, NodeMap kinds) {
        Object kind = null;
        for (ListCell cell = layer.firstCell(); cell != null; cell = cell.succ()) {
            Object k = kinds.get(cell.getInfo());
            if (k != PHANTOM_KIND) {
                if (kind != null && kind != k) {
                    return null;
                }
                kind = k;
            }
        }
        return kind;
    }
}
