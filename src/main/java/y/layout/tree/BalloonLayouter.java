package y.layout.tree;

import java.util.Comparator;

import y.algo.Trees;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;

/**
 * Lays out a tree radially: the children of each node lie around it on a circle, each in a
 * wedge of its own that holds its whole subtree. Angles are in degrees and measured at a node
 * from the direction to its parent; the children of a node share the preferred child wedge,
 * centered on the direction away from the parent, those of the root the preferred root wedge.
 * A directed tree keeps its root; an undirected tree is directed away from its center first.
 */
public class BalloonLayouter extends CanonicMultiStageLayouter
{
    private int preferredChildWedge = 340;
    private int preferredRootWedge = 360;
    private double minimalEdgeLength = 40;
    private double compactnessFactor = 0.5;
    private boolean fromSketchModeEnabled;
    private LayoutGraph graph;
    private NodeMap infos;

    /**
     * The placement data of a node: its wedge, the angles it takes before and after the direction
     * to its center and the gap left before it, all seen from its parent, and its distance from
     * the parent's center.
     */
    public static class NodeInfo
    {
        public double lowerAngle;
        public double upperAngle;
        public double gapAngle;
        public double dist;
        /** The radius of the circle that holds the node's subtree. */
        double radius;
        /**
         * Where the center of that circle lies, seen from the node's center: along the direction away
         * from the parent, and across it, toward greater angles.
         */
        double offsetX, offsetY;
        /** The direction from the node to its parent, in degrees. */
        double parentAngle;

        /** Returns the angle the node takes in its parent's wedge, gap included. */
        public double getAngleSum()
        {
            return gapAngle + lowerAngle + upperAngle;
        }
    }

    /** Returns the wedge the children of a node share, in degrees; 340 by default. */
    public int getPreferredChildWedge()
    {
        return preferredChildWedge;
    }

    /** Returns the wedge the children of the root share, in degrees; 360 by default. */
    public int getPreferredRootWedge()
    {
        return preferredRootWedge;
    }

    /** Returns the smallest distance between the centers of a node and its children; 40 by default. */
    public double getMinimalEdgeLength()
    {
        return minimalEdgeLength;
    }

    /**
     * Returns by how much the distance of the children grows in each step while they do not fit
     * into their wedge; the smaller, the more compact the layout. 0.5 by default.
     */
    public double getCompactnessFactor()
    {
        return compactnessFactor;
    }

    /** Returns whether children keep the cyclic order they have around their parent in the drawing. */
    public boolean isFromSketchModeEnabled()
    {
        return fromSketchModeEnabled;
    }

    /** Sets whether children keep the cyclic order they have around their parent in the drawing. */
    public void setFromSketchModeEnabled(boolean enabled)
    {
        this.fromSketchModeEnabled = enabled;
    }

    /** Returns whether the graph is a tree. */
    public boolean canLayoutCore(LayoutGraph graph)
    {
        return Trees.isTree(graph);
    }

    /**
     * Lays out the tree.
     * @throws WrongGraphStructure if the graph is not a tree
     */
    public void doLayoutCore(LayoutGraph graph)
    {
        if (graph.isEmpty()) {
            return;
        }
        if (!Trees.isTree(graph)) {
            throw new WrongGraphStructure("Graph is not a tree");
        }
        this.graph = graph;
        EdgeList reversed = Trees.isRootedTree(graph) ? new EdgeList() : Trees.directTree(graph, Trees.getCenterRoot(graph));
        Node root = new TreeInfo(graph).getRoot();
        infos = graph.createNodeMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            infos.set(nc.node(), new NodeInfo());
        }
        arrange(root);
        place(root);
        graph.disposeNodeMap(infos);
        LayoutTool.resetPaths(graph);
        for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
            graph.reverseEdge(ec.edge());
        }
    }

    /** Computes the distances and angles of the children in the subtree, bottom-up. */
    private void arrange(Node node)
    {
        if (node.outDegree() > 0 && node.inDegree() > 0 && fromSketchModeEnabled) {
            getInfo(node).parentAngle = angle(node, node.firstInEdge().source());
        }
        for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            arrange(e.target());
        }
        NodeInfo info = getInfo(node);
        info.radius = nodeRadius(node);
        if (node.outDegree() == 0) {
            return;
        }
        sortChildNodes(node);
        for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            NodeInfo child = getInfo(e.target());
            // far enough that the circle of the child's subtree leaves the node out
            double d = info.radius + child.radius;
            child.dist = Math.max(minimalEdgeLength, Math.sqrt(Math.max(d * d - child.offsetY * child.offsetY, 0)) - child.offsetX);
        }
        calcChildArrangement(node);
        // the centers of the children's circles, x pointing away from the parent (the wedge starts at
        // -wedge / 2); the node's circle is centered on the box around them and the node
        double[] x = new double[node.outDegree()], y = new double[x.length];
        double angle = -getPreferredChildWedge(node) / 2, r = info.radius;
        double left = -r, right = r, bottom = -r, top = r;
        int i = 0;
        for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge(), i++) {
            NodeInfo child = getInfo(e.target());
            double a = Math.toRadians(angle + child.gapAngle + child.lowerAngle);
            x[i] = (child.dist + child.offsetX) * Math.cos(a) - child.offsetY * Math.sin(a);
            y[i] = (child.dist + child.offsetX) * Math.sin(a) + child.offsetY * Math.cos(a);
            left = Math.min(left, x[i] - child.radius);
            right = Math.max(right, x[i] + child.radius);
            bottom = Math.min(bottom, y[i] - child.radius);
            top = Math.max(top, y[i] + child.radius);
            angle += child.getAngleSum();
        }
        info.offsetX = (left + right) / 2;
        info.offsetY = (bottom + top) / 2;
        info.radius = r + Math.sqrt(info.offsetX * info.offsetX + info.offsetY * info.offsetY);
        i = 0;
        for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge(), i++) {
            double dx = x[i] - info.offsetX, dy = y[i] - info.offsetY;
            info.radius = Math.max(info.radius, Math.sqrt(dx * dx + dy * dy) + getInfo(e.target()).radius);
        }
    }

    /** Places the children of the node around it, top-down. */
    private void place(Node node)
    {
        NodeInfo info = getInfo(node);
        double angle = info.parentAngle + (360.0 - getPreferredChildWedge(node)) / 2;
        for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            Node child = e.target();
            NodeInfo ci = getInfo(child);
            double a = Math.toRadians(angle + ci.gapAngle + ci.lowerAngle);
            graph.setCenter(child, graph.getCenterX(node) - ci.dist * Math.cos(a), graph.getCenterY(node) + ci.dist * Math.sin(a));
            ci.parentAngle = Math.toDegrees(a) + 180;
            angle += ci.getAngleSum();
            place(child);
        }
    }

    private double nodeRadius(Node node)
    {
        return Math.sqrt(graph.getWidth(node) * graph.getWidth(node) + graph.getHeight(node) * graph.getHeight(node)) / 2;
    }

    /**
     * The direction from the node to the other node, in degrees, taken as atan2(y, -x) like the edge
     * angles of CircularLayouter; {@link #place(Node)} places children by the same convention.
     */
    private double angle(Node node, Node other)
    {
        return Math.toDegrees(Math.atan2(graph.getCenterY(other) - graph.getCenterY(node), graph.getCenterX(node) - graph.getCenterX(other)));
    }

    /** Returns the placement data of the node. */
    protected NodeInfo getInfo(Node node)
    {
        return (NodeInfo) infos.get(node);
    }

    /**
     * Orders the out-edges of the node; in from-sketch mode by the angle of the children in the
     * drawing, seen from the node and counted from the direction to its parent.
     */
    protected void sortChildNodes(final Node node)
    {
        if (fromSketchModeEnabled) {
            final double base = getInfo(node).parentAngle;
            node.sortOutEdges(new Comparator() {
                public int compare(Object o1, Object o2)
                {
                    double a1 = relative(((Edge) o1).target()), a2 = relative(((Edge) o2).target());
                    return a1 < a2 ? -1 : (a1 > a2 ? 1 : 0);
                }

                private double relative(Node child)
                {
                    double a = angle(node, child) - base;
                    return a - 360 * Math.floor(a / 360);
                }
            });
        }
    }

    /**
     * Sets the distances and angles of the children of the node so that they fit into its preferred
     * child wedge: the distances of the children grow by the compactness factor until the wedge
     * holds them, and the room left is spread evenly between them.
     */
    protected void calcChildArrangement(Node node)
    {
        double wedge = getPreferredChildWedge(node);
        double sum;
        while (true) {
            calcAngles(node);
            sum = 0;
            for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                NodeInfo ci = getInfo(e.target());
                sum += ci.lowerAngle + ci.upperAngle;
            }
            if (sum <= wedge) {
                break;
            }
            for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                getInfo(e.target()).dist *= 1 + compactnessFactor;
            }
        }
        double gap = (wedge - sum) / node.outDegree();
        for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            getInfo(e.target()).gapAngle = e == node.firstOutEdge() ? gap / 2 : gap;
        }
    }

    /**
     * Sets the angles of the children of the node from their distances: each child takes the
     * angle under which its subtree's circle is seen from the node's center.
     */
    protected void calcAngles(Node node)
    {
        for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            NodeInfo ci = getInfo(e.target());
            double x = ci.dist + ci.offsetX, d = Math.sqrt(x * x + ci.offsetY * ci.offsetY);
            double a = ci.radius >= d ? 90 : Math.toDegrees(Math.asin(ci.radius / d));
            double center = Math.toDegrees(Math.atan2(ci.offsetY, x));
            ci.lowerAngle = a - center;
            ci.upperAngle = a + center;
        }
    }

    /**
     * Returns the wedge the children of the node share: the root wedge for the root, else the
     * child wedge.
     */
    protected double getPreferredChildWedge(Node node)
    {
        return node.inDegree() == 0 ? getPreferredRootWedge() : getPreferredChildWedge();
    }
}
