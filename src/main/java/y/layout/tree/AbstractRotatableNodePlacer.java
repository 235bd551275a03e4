package y.layout.tree;

import java.util.ArrayList;
import java.util.List;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

/**
 * Base of node placers that work in local coordinates, in which the children lie below their
 * parent, and leave it to a {@link Matrix} to turn the result into the real direction.
 * Subclasses place the subtrees in {@link #placeSubtree(Node, byte)} with the contexts,
 * connector routers and constraint pairs made by the factory methods here.
 */
public abstract class AbstractRotatableNodePlacer implements NodePlacer
{
    /**
     * An orthogonal matrix from local to real coordinates: real = M * local.
     */
    public static class Matrix
    {
        /** Children below their parent. */
        public static final Matrix DEFAULT = new Matrix(1, 0, 0, 1);
        /** Children left of their parent. */
        public static final Matrix ROT90 = new Matrix(0, -1, 1, 0);
        /** Children above their parent. */
        public static final Matrix ROT180 = new Matrix(-1, 0, 0, -1);
        /** Children right of their parent. */
        public static final Matrix ROT270 = new Matrix(0, 1, -1, 0);

        private static final int[] DX = {0, 1, 0, -1};
        private static final int[] DY = {-1, 0, 1, 0};
        private final int m00, m01, m10, m11;

        private Matrix(int m00, int m01, int m10, int m11)
        {
            this.m00 = m00;
            this.m01 = m01;
            this.m10 = m10;
            this.m11 = m11;
        }

        double realX(double x, double y)
        {
            return m00 * x + m01 * y;
        }

        double realY(double x, double y)
        {
            return m10 * x + m11 * y;
        }

        double localX(double x, double y)
        {
            return m00 * x + m10 * y;
        }

        double localY(double x, double y)
        {
            return m01 * x + m11 * y;
        }

        /** The factor of the real axis (0 x, 1 y) in the local axis. */
        int coefficient(int localAxis, int realAxis)
        {
            return localAxis == 0 ? (realAxis == 0 ? m00 : m10) : (realAxis == 0 ? m01 : m11);
        }

        /** Maps a local direction (0 north, 1 east, 2 south, 3 west) to the real one. */
        int toReal(int direction)
        {
            return direction(realX(DX[direction], DY[direction]), realY(DX[direction], DY[direction]));
        }

        /** Maps a real direction to the local one. */
        int toLocal(int direction)
        {
            return direction(localX(DX[direction], DY[direction]), localY(DX[direction], DY[direction]));
        }

        private static int direction(double dx, double dy)
        {
            int d = 0;
            while (DX[d] != dx || DY[d] != dy) {
                d++;
            }
            return d;
        }
    }

    /** The port constraint sides in the order of the directions. */
    private static final byte[] SIDES = {PortConstraint.NORTH, PortConstraint.EAST, PortConstraint.SOUTH, PortConstraint.WEST};

    protected final Matrix modificationMatrix;
    /** The distance kept between subtrees and between a node and its children. */
    protected double spacing = 20;
    protected LayoutGraph graph;
    protected DataProvider nodeShapeProvider;
    protected DataProvider subtreeShapeProvider;
    /** The child contexts made by {@link #createSubtreeShape(Node)} for the current node. */
    protected List createdChildren;

    protected AbstractRotatableNodePlacer(Matrix modificationMatrix)
    {
        this.modificationMatrix = modificationMatrix;
    }

    /**
     * Returns <code>null</code>: no processor is needed.
     */
    public Processor createProcessor(GenericTreeLayouter layouter, LayoutGraph graph, Node currentRoot)
    {
        return null;
    }

    /**
     * Stores the real direction of {@link #determineChildConnector(Node)} for each child.
     */
    public void determineChildConnectors(Node node, DataMap connectorMap)
    {
        for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
            connectorMap.setInt(edge.target(), translateDirectionToReal(determineChildConnector(edge.target())));
        }
    }

    /**
     * Returns the local side at which the child's subtree is connected to its parent; negative
     * values mean no side.
     */
    protected abstract byte determineChildConnector(Node child);

    /**
     * Sets up the fields for the node and places its subtree with
     * {@link #placeSubtree(Node, byte)}, giving it the local connector.
     */
    public GenericTreeLayouter.SubtreeShape placeSubtree(DataProvider nodeShapeDp, DataProvider subtreeShapeDp,
            LayoutGraph graph, Node node, byte connector)
    {
        this.nodeShapeProvider = nodeShapeDp;
        this.subtreeShapeProvider = subtreeShapeDp;
        this.graph = graph;
        this.createdChildren = new ArrayList();
        byte local = connector < 0 ? connector : (byte) modificationMatrix.toLocal(connector);
        return placeSubtree(node, local).toSubtreeShape();
    }

    /**
     * Places the subtrees of the node's children in local coordinates and returns the context of
     * the whole subtree.
     */
    protected abstract SubtreeShapeView placeSubtree(Node node, byte connector);

    /**
     * Maps a local direction to the real one; negative values stay.
     */
    protected byte translateDirectionToReal(byte direction)
    {
        return direction < 0 ? direction : (byte) modificationMatrix.toReal(direction);
    }

    /**
     * Returns a context of a new shape of the node alone.
     */
    protected SubtreeContext createRootNodeShape(Node node)
    {
        return new SubtreeContext(modificationMatrix, (GenericTreeLayouter.SubtreeShape) nodeShapeProvider.get(node));
    }

    /**
     * Returns the context of the laid out subtree of the child, the same one on each call for the
     * current node; it is added to {@link #createdChildren}.
     */
    protected SubtreeContext createSubtreeShape(Node child)
    {
        for (int i = 0; i < createdChildren.size(); i++) {
            SubtreeContext ctx = (SubtreeContext) createdChildren.get(i);
            if (ctx.shape.getNode() == child) {
                return ctx;
            }
        }
        SubtreeContext ctx = new SubtreeContext(modificationMatrix, (GenericTreeLayouter.SubtreeShape) subtreeShapeProvider.get(child));
        createdChildren.add(ctx);
        return ctx;
    }

    /** Same as {@link #createConnectorRouter(Edge, SubtreeContext)}. */
    protected PendingConstraints.ChildEdgeRouter createChildEdgeRouter(Edge edge, SubtreeShapeView child)
    {
        return createConnectorRouter(edge, (SubtreeContext) child);
    }

    /**
     * Returns a router for the edge to the child's subtree.
     */
    protected ConstraintSet.ConnectorRouter createConnectorRouter(Edge edge, SubtreeContext child)
    {
        return new ConstraintSet.ConnectorRouter(edge, child, spacing);
    }

    /** Same as {@link #createConstraintPair(Node, SubtreeContext)}. */
    protected PendingConstraints.PortConstraintPair createPortConstraintPair(Node node, SubtreeShapeView subtree)
    {
        return createConstraintPair(node, (SubtreeContext) subtree);
    }

    /**
     * Returns a constraint pair of the node alone and its subtree.
     */
    protected ConstraintSet.Pair createConstraintPair(Node node, SubtreeContext subtree)
    {
        return new ConstraintSet.Pair(createRootNodeShape(node), subtree);
    }

    /**
     * Returns the target port constraint of the edge into the node with its side made local; any
     * side if there is none.
     */
    protected PortConstraint getPortConstraint(Node node)
    {
        PortConstraint pc = node.firstInEdge() == null ? null : PortConstraint.getTPC(graph, node.firstInEdge());
        if (pc == null || pc.isAtAnySide()) {
            return PortConstraint.create(PortConstraint.ANY_SIDE);
        }
        int real = 0;
        while (SIDES[real] != pc.getSide()) {
            real++;
        }
        return PortConstraint.create(SIDES[modificationMatrix.toLocal(real)], pc.isStrong());
    }

    /**
     * Returns the source port of the edge in local coordinates.
     */
    protected YPoint getSourcePointAbs(Edge edge)
    {
        YPoint p = graph.getSourcePointAbs(edge);
        return new YPoint(modificationMatrix.localX(p.getX(), p.getY()), modificationMatrix.localY(p.getX(), p.getY()));
    }
}
