package y.layout.hierarchic;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;
import y.base.YList;
import y.layout.LayoutGraph;

/**
 * The edge groups of the classic layered layout for {@link EdgeRouter}: edges with the same group id at the
 * same node leave or enter it at one common point. It inserts no layers of its own.
 */
final class PortGroupRouter {
    private final LayoutGraph graph;
    private final EdgeMap sourceGroupIds;
    private final EdgeMap targetGroupIds;
    private boolean grouped;

    PortGroupRouter(LayoutGraph graph, NodeMap nodeLayers, YList layers, NodeMap edgeOwners, EdgeMap sourceGroupIds,
        EdgeMap targetGroupIds, EdgeMap sourceConstraints, EdgeMap targetConstraints) {
        this.graph = graph;
        this.sourceGroupIds = sourceGroupIds;
        this.targetGroupIds = targetGroupIds;
    }

    /** Takes the node and edge data of the layout; edge groups need none of it. */
    void configure(NodeMap nodeData, DataProvider nodeDataProvider, EdgeMap edgeData, DataProvider edgeDataProvider) {
    }

    /** Leaves the layers as they are, since the groups need no layers of their own. */
    void insertLayers(YList layers) {
    }

    /** Finds out whether any edge has a group id. */
    void findGroups(YList layers) {
        grouped = false;
        for (EdgeCursor ec = graph.edges(); ec.ok() && !grouped; ec.next()) {
            grouped = sourceGroupIds.get(ec.edge()) != null || targetGroupIds.get(ec.edge()) != null;
        }
    }

    /** Returns whether any edge has a group id. */
    boolean isGrouped() {
        return grouped;
    }

    /** Returns the indices of the layers folded into the channel above them: none. */
    Collection getLayersFoldedUp() {
        return Collections.EMPTY_SET;
    }

    /** Returns the indices of the layers folded into the channel below them: none. */
    Collection getLayersFoldedDown() {
        return Collections.EMPTY_SET;
    }

    /** Returns the group id shared by the out-edges, or else by the in-edges, of the node, or <code>null</code>. */
    Object getGroupId(Node v) {
        Object key = shared(v.firstOutEdge(), sourceGroupIds, true);
        return key != null ? key : shared(v.firstInEdge(), targetGroupIds, false);
    }

    private static Object shared(Edge first, EdgeMap ids, boolean out) {
        Object key = first != null ? ids.get(first) : null;
        for (Edge e = first; e != null && key != null; e = out ? e.nextOutEdge() : e.nextInEdge()) {
            if (!key.equals(ids.get(e))) {
                return null;
            }
        }
        return key;
    }

    /** Moves the ends of the edges of each group at a node to the end of the first edge of the group. */
    void joinGroups() {
        Map first = new HashMap();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            join(first, ec.edge(), true);
            join(first, ec.edge(), false);
        }
    }

    private void join(Map first, Edge e, boolean source) {
        Object group = (source ? sourceGroupIds : targetGroupIds).get(e);
        if (group != null) {
            Object key = java.util.Arrays.asList(new Object[] {source ? e.source() : e.target(), group, Boolean.valueOf(source)});
            Edge reference = (Edge) first.get(key);
            if (reference == null) {
                first.put(key, e);
            } else if (source) {
                graph.setSourcePointRel(e, graph.getSourcePointRel(reference));
            } else {
                graph.setTargetPointRel(e, graph.getTargetPointRel(reference));
            }
        }
    }

    /** Frees the data. */
    void dispose() {
        grouped = false;
    }
}
