package y.layout.tree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import y.algo.Trees;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.geom.BorderLine;
import y.geom.YPoint;
import y.layout.CanonicMultiStageLayouter;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.NodeLayout;
import y.util.DataProviderAdapter;

/**
 * Lays out a tree bottom-up: the {@link NodePlacer} of each node, taken from the data provider
 * {@link #NODE_PLACER_DPKEY} or the default placer, places the laid out subtrees of the node's
 * children around it and routes their edges. Undirected trees are directed away from a center
 * root first.
 */
public class GenericTreeLayouter extends CanonicMultiStageLayouter
{
    /**
     * Key of a data provider that gives the {@link NodePlacer} of a node.
     */
    public static final Object NODE_PLACER_DPKEY = "y.layout.tree.GenericTreeLayouter.NODE_PLACER_DPKEY";

    /**
     * Key of a data provider that gives, for a node, the {@link Comparator} of edges that orders
     * its out-edges, and so its children, before they are placed; for example a
     * {@link NodeOrderComparator}. Without one the order stays.
     */
    public static final Object CHILD_COMPARATOR_DPKEY = "y.layout.tree.GenericTreeLayouter.CHILD_COMPARATOR_DPKEY";

    private NodePlacer defaultNodePlacer = new SimpleNodePlacer();

    /**
     * Returns the placer of nodes without one of their own, by default a {@link SimpleNodePlacer}.
     */
    public NodePlacer getDefaultNodePlacer()
    {
        return defaultNodePlacer;
    }

    /**
     * Sets the placer of nodes without one of their own.
     */
    public void setDefaultNodePlacer(NodePlacer placer)
    {
        this.defaultNodePlacer = placer;
    }

    /**
     * Returns whether the graph is a tree.
     */
    public boolean canLayoutCore(LayoutGraph graph)
    {
        return Trees.isTree(graph);
    }

    /**
     * Lays out the tree.
     * @throws WrongGraphStructure if the graph is not a tree
     */
    public void doLayoutCore(final LayoutGraph graph)
    {
        if (graph.isEmpty()) {
            return;
        }
        if (!Trees.isTree(graph)) {
            throw new WrongGraphStructure("Graph is not a tree");
        }
        EdgeList reversed = Trees.isRootedTree(graph) ? new EdgeList() : Trees.directTree(graph);
        LayoutTool.resetPaths(graph);
        Node root = new TreeInfo(graph).getRoot();
        NodeMap placers = graph.createNodeMap();
        NodeMap connectors = graph.createNodeMap();
        NodeMap shapes = graph.createNodeMap();
        DataProvider placerDp = graph.getDataProvider(NODE_PLACER_DPKEY);
        if (placerDp != null) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                placers.set(nc.node(), placerDp.get(nc.node()));
            }
        }
        DataProvider comparatorDp = graph.getDataProvider(CHILD_COMPARATOR_DPKEY);

        // top-down: processors, child order and child connectors
        List order = new ArrayList();
        List processors = new ArrayList();
        order.add(root);
        for (int i = 0; i < order.size(); i++) {
            Node v = (Node) order.get(i);
            Processor processor = getPlacer(placers, v).createProcessor(this, graph, v);
            if (processor != null) {
                processor.preProcess(placers, connectors, shapes);
                processors.add(processor);
            }
            Comparator comparator = comparatorDp == null ? null : (Comparator) comparatorDp.get(v);
            if (comparator != null) {
                v.sortOutEdges(comparator);
            }
            getPlacer(placers, v).determineChildConnectors(v, connectors);
            for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                order.add(e.target());
            }
        }

        // bottom-up: each placer places the subtrees of its children
        DataProvider nodeShapes = new DataProviderAdapter() {
            public Object get(Object node)
            {
                return new SubtreeShape(graph, (Node) node);
            }
        };
        for (int i = order.size() - 1; i >= 0; i--) {
            Node v = (Node) order.get(i);
            shapes.set(v, getPlacer(placers, v).placeSubtree(nodeShapes, shapes, graph, v, (byte) connectors.getInt(v)));
        }
        for (int i = processors.size() - 1; i >= 0; i--) {
            ((Processor) processors.get(i)).postProcess();
        }

        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            SubtreeShape shape = (SubtreeShape) shapes.get(ec.edge().target());
            if (shape != null) {
                shape.writeTargetPoints(ec.edge());
            }
        }
        graph.disposeNodeMap(placers);
        graph.disposeNodeMap(connectors);
        graph.disposeNodeMap(shapes);
        for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
            graph.reverseEdge(ec.edge());
            LayoutTool.reverseEdgeLayout(graph.getLayout(ec.edge()));
        }
    }

    private NodePlacer getPlacer(NodeMap placers, Node v)
    {
        NodePlacer placer = (NodePlacer) placers.get(v);
        return placer != null ? placer : defaultNodePlacer;
    }

    /**
     * The outline of a laid out subtree: its bounds, its four border lines and the connector, the
     * path from the port of the edge to its parent through the target points added so far.
     * Border line 0 (north) gives for each x the smallest y, 1 (east) for each y the largest x,
     * 2 (south) for each x the largest y and 3 (west) for each y the smallest x.
     * Moving a shape moves its nodes, the shapes merged into it and the edge paths it wrote.
     */
    public static class SubtreeShape
    {
        private final LayoutGraph graph;
        private final Node node;
        private final BorderLine[] borders = new BorderLine[4];
        private double minX, minY, maxX, maxY;
        private double connectorX, connectorY;
        private final List targetPoints = new ArrayList();
        private final List parts = new ArrayList();
        private final List edgeLayouts = new ArrayList();
        private boolean appended;
        /** The real axis (0 x, 1 y) in which the bend next to the parent takes the parent port's coordinate, or -1. */
        int sourceAxis = -1;

        /**
         * Creates the shape of the node alone; its connector is the port of the edge from its parent.
         */
        SubtreeShape(LayoutGraph graph, Node node)
        {
            this.graph = graph;
            this.node = node;
            NodeLayout nl = graph.getLayout(node);
            minX = nl.getX();
            minY = nl.getY();
            maxX = minX + nl.getWidth();
            maxY = minY + nl.getHeight();
            borders[0] = new BorderLine(minX, maxX, minY);
            borders[1] = new BorderLine(minY, maxY, maxX);
            borders[2] = new BorderLine(minX, maxX, maxY);
            borders[3] = new BorderLine(minY, maxY, minX);
            YPoint port = node.firstInEdge() != null ? graph.getTargetPointAbs(node.firstInEdge()) : graph.getCenter(node);
            connectorX = port.getX();
            connectorY = port.getY();
        }

        /** Returns the node this shape was created for. */
        Node getNode()
        {
            return node;
        }

        /**
         * Returns the border line of the given side (0 north, 1 east, 2 south, 3 west).
         */
        public BorderLine getBorderLine(int side)
        {
            return borders[side];
        }

        public double getMinX()
        {
            return minX;
        }

        public double getMinY()
        {
            return minY;
        }

        public double getMaxX()
        {
            return maxX;
        }

        public double getMaxY()
        {
            return maxY;
        }

        /**
         * Returns the x-coordinate of the end of the connector: the last target point, or the port.
         */
        public double getConnectorX()
        {
            return targetPoints.isEmpty() ? connectorX : ((double[]) targetPoints.get(targetPoints.size() - 1))[0];
        }

        /**
         * Returns the y-coordinate of the end of the connector: the last target point, or the port.
         */
        public double getConnectorY()
        {
            return targetPoints.isEmpty() ? connectorY : ((double[]) targetPoints.get(targetPoints.size() - 1))[1];
        }

        /**
         * Sets the port of the connector and drops its target points.
         */
        void setConnector(double x, double y)
        {
            connectorX = x;
            connectorY = y;
            targetPoints.clear();
        }

        /**
         * Moves the shape with everything in it.
         */
        public void move(double dx, double dy)
        {
            graph.moveBy(node, dx, dy);
            for (int i = 0; i < 4; i++) {
                borders[i].addOffset(i % 2 == 0 ? dx : dy);
                borders[i].addValueOffset(i % 2 == 0 ? dy : dx);
            }
            minX += dx;
            maxX += dx;
            minY += dy;
            maxY += dy;
            connectorX += dx;
            connectorY += dy;
            for (int i = 0; i < targetPoints.size(); i++) {
                double[] p = (double[]) targetPoints.get(i);
                p[0] += dx;
                p[1] += dy;
            }
            for (int i = 0; i < edgeLayouts.size(); i++) {
                EdgeLayout el = (EdgeLayout) edgeLayouts.get(i);
                for (int j = 0; j < el.pointCount(); j++) {
                    YPoint p = el.getPoint(j);
                    el.setPoint(j, p.getX() + dx, p.getY() + dy);
                }
            }
            for (int i = 0; i < parts.size(); i++) {
                ((SubtreeShape) parts.get(i)).move(dx, dy);
            }
        }

        /**
         * Adds the other shape to this one; from now on it moves with this shape.
         */
        public void mergeWith(SubtreeShape other)
        {
            parts.add(other);
            borders[0].mergeWithMin(other.borders[0]);
            borders[1].mergeWithMax(other.borders[1]);
            borders[2].mergeWithMax(other.borders[2]);
            borders[3].mergeWithMin(other.borders[3]);
            addBounds(other.minX, other.minY, other.maxX, other.maxY);
        }

        private void addBounds(double x1, double y1, double x2, double y2)
        {
            minX = Math.min(minX, x1);
            minY = Math.min(minY, y1);
            maxX = Math.max(maxX, x2);
            maxY = Math.max(maxY, y2);
        }

        /**
         * Adds the segment from (x1, y1) to (x2, y2), a piece of an edge, to the outline.
         */
        public void addLineSegment(double x1, double y1, double x2, double y2)
        {
            double l = Math.min(x1, x2), r = Math.max(x1, x2), t = Math.min(y1, y2), b = Math.max(y1, y2);
            borders[0].setMinValue(l, r, t);
            borders[1].setMaxValue(t, b, r);
            borders[2].setMaxValue(l, r, b);
            borders[3].setMinValue(t, b, l);
            addBounds(l, t, r, b);
        }

        /**
         * Appends a bend to the connector, going from the subtree towards its parent.
         */
        public void addTargetPoint(double x, double y)
        {
            targetPoints.add(new double[]{x, y});
        }

        /**
         * Adds the bends of the connector to the edge layout, in the order from the parent to this
         * subtree; the layout then moves with this shape.
         */
        public void appendTargetPoints(EdgeLayout el)
        {
            for (int i = targetPoints.size() - 1; i >= 0; i--) {
                double[] p = (double[]) targetPoints.get(i);
                el.addPoint(p[0], p[1]);
            }
            edgeLayouts.add(el);
            appended = true;
        }

        /**
         * Adds the path of the connector to the outline.
         */
        public void updateConnectorShape()
        {
            double x = connectorX, y = connectorY;
            for (int i = 0; i < targetPoints.size(); i++) {
                double[] p = (double[]) targetPoints.get(i);
                addLineSegment(x, y, p[0], p[1]);
                x = p[0];
                y = p[1];
            }
        }

        /**
         * Writes the connector as path of the edge from the parent, unless a placer appended it
         * already; the bend next to the parent is lined up with the parent's port.
         */
        void writeTargetPoints(Edge edge)
        {
            if (appended) {
                return;
            }
            YPoint s = graph.getSourcePointAbs(edge);
            List points = new ArrayList();
            points.add(new double[]{s.getX(), s.getY()});
            if (sourceAxis >= 0) {
                points.add(new double[]{sourceAxis == 0 ? s.getX() : getConnectorX(), sourceAxis == 0 ? getConnectorY() : s.getY()});
            }
            for (int i = targetPoints.size() - 1; i >= 0; i--) {
                points.add(targetPoints.get(i));
            }
            EdgeLayout el = graph.getLayout(edge);
            double[] last = (double[]) points.get(0);
            for (int i = 1; i < points.size(); i++) {
                double[] p = (double[]) points.get(i);
                if (p[0] != last[0] || p[1] != last[1]) {
                    el.addPoint(p[0], p[1]);
                    last = p;
                }
            }
            graph.setTargetPointAbs(edge, new YPoint(connectorX, connectorY));
        }
    }
}
