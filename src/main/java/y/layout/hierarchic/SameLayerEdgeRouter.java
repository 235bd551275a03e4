package y.layout.hierarchic;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;

/**
 * The edges within a layer of the classic layered layout for {@link EdgeRouter}: their ends get slots on the
 * top sides of their nodes, toward the other end, and they run above their layer, shorter edges lower.
 */
final class SameLayerEdgeRouter {
    /**
     * The slots of a node for its same layer edges, with the numbers of rows of the first and second north
     * and south groups in <code>rowCounts</code> and the numbers of edges to the right and to the left in <code>edgeCounts</code>.
     */
    static final class SameLayerPorts extends EdgeRouter.NodePorts {
        final int[] rowCounts = new int[4];
        final int[] edgeCounts = new int[2];

        SameLayerPorts(NodeLayout layout) {
            super(layout);
        }
    }

    private final LayoutGraph graph;
    private final NodeMap nodeLayers;
    private final EdgeList edges = new EdgeList();
    private final Map ports = new HashMap();
    private double spacing = 20;
    private double minNodeGap;

    SameLayerEdgeRouter(LayoutGraph graph, NodeMap nodeTypes, NodeMap nodeLayers, YList layers, NodeMap edgeOwners, EdgeMap reversed,
        EdgeMap sourceConstraints, EdgeMap targetConstraints) {
        this.graph = graph;
        this.nodeLayers = nodeLayers;
    }

    /** Takes whether ports are balanced; same layer edges always take the sides toward each other. */
    void setBalanced(boolean balanced) {
    }

    /** Takes the node and edge data of the layout; same layer edges need none of it. */
    void configure(NodeMap nodeData, DataProvider nodeDataProvider, EdgeMap edgeData, DataProvider edgeDataProvider) {
    }

    /** Sets the distance between two rows. */
    void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    /** Sets the least distance of the rows from the layer. */
    void setMinNodeGap(double minNodeGap) {
        this.minNodeGap = minNodeGap;
    }

    /** Forgets the same layer edges after the edges were turned back. */
    void clear() {
        edges.clear();
        ports.clear();
    }

    /** Routes no single layer on its own; returns the layer. */
    int routeLayer(int layer) {
        return layer;
    }

    /** Leaves the layers as they are, since the same layer edges need no layers of their own. */
    void prepareLayers(YList layers) {
    }

    /** Collects the same layer edges and gives their ends slots. */
    void collectEdges(YList layers) {
        clear();
        Map position = new HashMap();
        for (ListCell cell = layers.firstCell(); cell != null; cell = cell.succ()) {
            int i = 0;
            for (ListCell c = ((YList) cell.getInfo()).firstCell(); c != null; c = c.succ()) {
                position.put(c.getInfo(), new Integer(i++));
            }
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (!e.isSelfLoop() && nodeLayers.getInt(e.source()) == nodeLayers.getInt(e.target())) {
                edges.add(e);
                boolean right = ((Integer) position.get(e.target())).intValue() > ((Integer) position.get(e.source())).intValue();
                slot(e.source(), e, right);
                slot(e.target(), e, !right);
            }
        }
    }

    private void slot(Node v, Edge edge, boolean right) {
        SameLayerPorts p = (SameLayerPorts) ports.get(v);
        if (p == null) {
            ports.put(v, p = new SameLayerPorts(graph.getNodeLayout(v)));
        }
        (right ? p.getSecondPorts(0) : p.getFirstPorts(0)).edges.add(edge);
        p.rowCounts[right ? 1 : 0]++;
        p.edgeCounts[right ? 0 : 1]++;
    }

    /** Returns whether the node has same layer edges. */
    boolean hasSameLayerEdges(Node v) {
        return ports.containsKey(v);
    }

    /** Returns the slots of the node. */
    EdgeRouter.NodePorts getPorts(Node v) {
        return (EdgeRouter.NodePorts) ports.get(v);
    }

    /** Spaces the slots of the node from the corners of its top side. */
    void spacePorts(Node v, SameLayerPorts p) {
        p.getFirstPorts(0).setDeltaPosition(spacing);
        p.getFirstPorts(0).resetFirstPosition(0.5 * spacing);
        p.getSecondPorts(0).setDeltaPosition(spacing);
        p.getSecondPorts(0).resetFirstPosition(0.5 * spacing);
    }

    /** Takes the layers before the channel routing; the rows are placed only once their extents are known. */
    void beginChannelRouting(YList layerInfos) {
    }

    /** Returns the same layer edges. */
    EdgeList getEdgeList() {
        return edges;
    }

    /** Routes every same layer edge above its layer, one row per edge. */
    void routeEdges(YList layerInfos) {
        Map rows = new HashMap();
        EdgeList sorted = new EdgeList(edges.edges());
        sorted.sort(new Comparator() {
            public int compare(Object o1, Object o2) {
                return Double.compare(span((Edge) o1), span((Edge) o2));
            }
        });
        for (EdgeCursor ec = sorted.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            EdgeRouter.LayerInfo info = null;
            for (ListCell cell = layerInfos.firstCell(); cell != null && info == null; cell = cell.succ()) {
                if (((EdgeRouter.LayerInfo) cell.getInfo()).nodes.contains(e.source())) {
                    info = (EdgeRouter.LayerInfo) cell.getInfo();
                }
            }
            if (info == null) {
                continue;
            }
            Integer row = (Integer) rows.get(info);
            rows.put(info, row = new Integer(row == null ? 1 : row.intValue() + 1));
            double y = info.minY - Math.max(minNodeGap, spacing) - spacing * (row.intValue() - 1);
            YPoint source = top(e.source(), e);
            YPoint target = top(e.target(), e);
            graph.setSourcePointAbs(e, source);
            graph.setTargetPointAbs(e, target);
            EdgeLayout el = graph.getEdgeLayout(e);
            el.clearPoints();
            el.addPoint(source.x, y);
            el.addPoint(target.x, y);
        }
    }

    private double span(Edge e) {
        return Math.abs(graph.getCenterX(e.source()) - graph.getCenterX(e.target()));
    }

    private YPoint top(Node v, Edge e) {
        SameLayerPorts p = (SameLayerPorts) ports.get(v);
        p.update(graph.getNodeLayout(v));
        EdgeRouter.PortsInfo group = p.getFirstPorts(0).edges.contains(e) ? p.getFirstPorts(0) : p.getSecondPorts(0);
        return group.calcPoint(group.nextPosition(), 0);
    }

    /** Ends the routing of the channels; the routes are complete. */
    void endChannelRouting() {
    }

    /** Frees the data. */
    void dispose() {
        clear();
    }
}
