package y.layout.tree;

import java.util.ArrayList;
import java.util.List;

import y.base.Edge;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;

/**
 * The port constraints of a subtree context that are not applied yet, and the constraint kinds:
 * {@link ChildEdgeRouter} routes the edge from a child to its parent, {@link PortConstraintPair} walks the connector of a
 * subtree around its root node and subtree, {@link ForkPoint} holds a fork point.
 * {@link ConstraintSet} gives them readable names.
 * Sides and directions are local: 0 north, 1 east, 2 south, 3 west.
 */
public class PendingConstraints
{
    private final List pending = new ArrayList();

    /** Applies all pending constraints. */
    void apply()
    {
        while (!pending.isEmpty()) {
            ((PortConstraintPair) pending.remove(0)).execute();
        }
    }

    /**
     * A fork point in local coordinates, where the edges of several children join.
     */
    public static class ForkPoint
    {
        final YPoint point;

        public ForkPoint(YPoint point)
        {
            this.point = point;
        }
    }

    /**
     * Routes the edge from a child's subtree to its parent, orthogonally in local coordinates.
     * From the end of the child's connector the edge runs to the height of the fork point, if one is set, else,
     * if it leaves the child going north or south, to a bus half a spacing away from the parent;
     * going east or west it needs no bend there. The last bend, lined up with the parent's port,
     * is added when the edge is written, so that it follows the parent if the parent moves.
     */
    public static class ChildEdgeRouter
    {
        private final Edge edge;
        private final SubtreeShapeView context;
        private final double spacing;
        private int childDirection = 0;
        private int parentDirection = 0;
        private ForkPoint fork;
        double connectorX, connectorY;

        ChildEdgeRouter(Edge edge, SubtreeShapeView context, double spacing)
        {
            this.edge = edge;
            this.context = context;
            this.spacing = spacing;
        }

        /** The edge runs in the given direction where it leaves the child (0) or meets the parent (1). */
        void travel(int element, int direction)
        {
            if (element == 0) {
                childDirection = direction;
            } else {
                parentDirection = direction;
            }
        }

        /** The edge runs east at the child (0) or the parent (1). */
        public void travelEast(int element)
        {
            travel(element, 1);
        }

        /** The edge runs west at the child (0) or the parent (1). */
        public void travelWest(int element)
        {
            travel(element, 3);
        }

        /** The edge runs north at the child (0) or the parent (1). */
        public void travelNorth(int element)
        {
            travel(element, 0);
        }

        /** Routes the edge through the local height of the fork point. */
        public void setForkPoint(ForkPoint fork)
        {
            this.fork = fork;
        }

        /** Routes the edge. */
        public void routeEdge()
        {
            AbstractRotatableNodePlacer.Matrix m = context.matrix;
            GenericTreeLayouter.SubtreeShape shape = context.shape;
            double x = context.getConnectorPosition(), y = context.getConnectorY();
            if (fork != null) {
                y = fork.point.getY();
            } else if (childDirection % 2 == 0) {
                LayoutGraph graph = (LayoutGraph) edge.getGraph();
                NodeLayout nl = graph.getLayout(edge.source());
                double y1 = m.localY(nl.getX(), nl.getY()), y2 = m.localY(nl.getX() + nl.getWidth(), nl.getY() + nl.getHeight());
                y = childDirection == 0 ? Math.max(y1, y2) + spacing / 2 : Math.min(y1, y2) - spacing / 2;
            }
            if (x != context.getConnectorPosition() || y != context.getConnectorY()) {
                shape.addTargetPoint(m.realX(x, y), m.realY(x, y));
            }
            connectorX = x;
            connectorY = y;
            // the last leg runs vertically (locally) into the parent unless it meets it going east or west
            int localAxis = parentDirection % 2 == 0 ? 0 : 1;
            shape.sourceAxis = m.realX(1 - localAxis, localAxis) != 0 ? 0 : 1;
        }

        /** Routes the edge and adds it to the child's outline. */
        public void routeAndRefresh()
        {
            routeEdge();
            context.refreshShape();
        }
    }

    /**
     * Port constraints of a subtree: element 0 is the root node's own shape, element 1 the
     * subtree, whose connector is walked. A constraint on a side of element 0 as first step puts
     * the port in the middle of that side; every other step takes the connector out to that side
     * of the element, so that it runs around the element. Constraints are applied when a final
     * side is given, or else when the subtree context applies its pending constraints.
     * Strong and weak constraints are handled alike.
     */
    public static class PortConstraintPair
    {
        private final SubtreeShapeView[] elements;
        private final List steps = new ArrayList();

        public PortConstraintPair(SubtreeShapeView node, SubtreeShapeView subtree)
        {
            elements = new SubtreeShapeView[]{node, subtree};
            subtree.constraints.pending.add(this);
        }

        /** Adds a step; with last set, applies the constraint. */
        void add(int element, int side, boolean last)
        {
            steps.add(new int[]{element, side});
            if (last) {
                elements[1].constraints.pending.remove(this);
                execute();
            }
        }

        void execute()
        {
            SubtreeShapeView subtree = elements[1];
            AbstractRotatableNodePlacer.Matrix m = subtree.matrix;
            double x = subtree.getConnectorPosition(), y = subtree.getConnectorY();
            for (int i = 0; i < steps.size(); i++) {
                int[] step = (int[]) steps.get(i);
                double[] b = elements[step[0]].currentBounds();
                int side = step[1];
                boolean port = i == 0 && step[0] == 0;
                if (port) {
                    x = (b[0] + b[2]) / 2;
                    y = (b[1] + b[3]) / 2;
                }
                if (side % 2 == 0) {
                    y = side == 0 ? b[1] : b[3];
                } else {
                    x = side == 1 ? b[2] : b[0];
                }
                if (port) {
                    subtree.shape.setConnector(m.realX(x, y), m.realY(x, y));
                } else if (x != subtree.getConnectorPosition() || y != subtree.getConnectorY()) {
                    subtree.shape.addTargetPoint(m.realX(x, y), m.realY(x, y));
                }
            }
            steps.clear();
        }

        /** Constrains the west side of the element. */
        public void addWestStep(int element, boolean strong)
        {
            add(element, 3, false);
        }

        /** Constrains the east side of the element. */
        public void addEastStep(int element, boolean strong)
        {
            add(element, 1, false);
        }

        /** Constrains the north side of the element. */
        public void addNorthStep(int element, boolean strong)
        {
            add(element, 0, false);
        }

        /** Constrains the south side of the element. */
        public void addSouthStep(int element, boolean strong)
        {
            add(element, 2, false);
        }

        /** Takes the connector to the north side of the element and applies the constraint. */
        public void finishNorth(int element)
        {
            add(element, 0, true);
        }

        /** Takes the connector to the east side of the element and applies the constraint. */
        public void finishEast(int element)
        {
            add(element, 1, true);
        }

        /** Takes the connector to the south side of the element and applies the constraint. */
        public void finishSouth(int element)
        {
            add(element, 2, true);
        }

        /** Takes the connector to the west side of the element and applies the constraint. */
        public void finishWest(int element)
        {
            add(element, 3, true);
        }
    }
}
