package y.layout.tree;

import y.base.Edge;
import y.geom.YPoint;

/**
 * The constraint kinds of {@link PendingConstraints} under readable names.
 */
public class ConstraintSet extends PendingConstraints
{
    /**
     * Routes the edge from a child's subtree to its parent; see {@link PendingConstraints.ChildEdgeRouter}.
     */
    public static class ConnectorRouter extends PendingConstraints.ChildEdgeRouter
    {
        public ConnectorRouter(Edge edge, SubtreeContext context, double spacing)
        {
            super(edge, context, spacing);
        }

        /** Sets the local direction in which the edge leaves the child. */
        public void setDirection(int direction)
        {
            travel(0, direction);
        }

        /** Routes the edge. */
        public void route()
        {
            routeEdge();
        }

        /** Returns the local end of the routed connector, where it runs on to the parent. */
        public YPoint getConnectorPoint()
        {
            return new YPoint(connectorX, connectorY);
        }
    }

    /**
     * Port constraints of a subtree; see {@link PendingConstraints.PortConstraintPair}.
     */
    public static class Pair extends PendingConstraints.PortConstraintPair
    {
        public Pair(SubtreeContext node, SubtreeContext subtree)
        {
            super(node, subtree);
        }

        public void constrainNorth(int element, boolean strong)
        {
            addNorthStep(element, strong);
        }

        public void constrainEast(int element, boolean strong)
        {
            addEastStep(element, strong);
        }

        public void constrainSouth(int element, boolean strong)
        {
            addSouthStep(element, strong);
        }

        public void constrainWest(int element, boolean strong)
        {
            addWestStep(element, strong);
        }

        /** Same as {@link #constrainNorth(int, boolean)}. */
        public void pinNorth(int element, boolean strong)
        {
            addNorthStep(element, strong);
        }

        /** Same as {@link #constrainEast(int, boolean)}. */
        public void pinEast(int element, boolean strong)
        {
            addEastStep(element, strong);
        }

        /** Same as {@link #constrainSouth(int, boolean)}. */
        public void pinSouth(int element, boolean strong)
        {
            addSouthStep(element, strong);
        }

        /** Same as {@link #constrainWest(int, boolean)}. */
        public void pinWest(int element, boolean strong)
        {
            addWestStep(element, strong);
        }

        /** Takes the connector to the north side of the element and applies the constraint. */
        public void applyNorth(int element)
        {
            finishNorth(element);
        }

        /** Takes the connector to the east side of the element and applies the constraint. */
        public void applyEast(int element)
        {
            finishEast(element);
        }

        /** Takes the connector to the south side of the element and applies the constraint. */
        public void applySouth(int element)
        {
            finishSouth(element);
        }

        /** Takes the connector to the west side of the element and applies the constraint. */
        public void applyWest(int element)
        {
            finishWest(element);
        }

        /** The edge comes down from the parent: same as {@link #applyNorth(int)}. */
        public void extendDown(int element)
        {
            finishNorth(element);
        }

        /** The edge comes leftwards from the parent: same as {@link #applyEast(int)}. */
        public void extendLeft(int element)
        {
            finishEast(element);
        }

        /** The edge comes up from the parent: same as {@link #applySouth(int)}. */
        public void extendUp(int element)
        {
            finishSouth(element);
        }

        /** The edge comes rightwards from the parent: same as {@link #applyWest(int)}. */
        public void extendRight(int element)
        {
            finishWest(element);
        }
    }
}
