package y.layout.tree;

import y.base.Edge;
import y.geom.YPoint;

/**
 * The constraint kinds of {@link c} under readable names.
 */
public class ConstraintSet extends c
{
    /**
     * Routes the edge from a child's subtree to its parent; see {@link c._b}.
     */
    public static class ConnectorRouter extends c._b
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
            f();
        }

        /** Returns the local end of the routed connector, where it runs on to the parent. */
        public YPoint getConnectorPoint()
        {
            return new YPoint(connectorX, connectorY);
        }
    }

    /**
     * Port constraints of a subtree; see {@link c._c}.
     */
    public static class Pair extends c._c
    {
        public Pair(SubtreeContext node, SubtreeContext subtree)
        {
            super(node, subtree);
        }

        public void constrainNorth(int element, boolean strong)
        {
            e(element, strong);
        }

        public void constrainEast(int element, boolean strong)
        {
            d(element, strong);
        }

        public void constrainSouth(int element, boolean strong)
        {
            f(element, strong);
        }

        public void constrainWest(int element, boolean strong)
        {
            b(element, strong);
        }

        /** Same as {@link #constrainNorth(int, boolean)}. */
        public void pinNorth(int element, boolean strong)
        {
            e(element, strong);
        }

        /** Same as {@link #constrainEast(int, boolean)}. */
        public void pinEast(int element, boolean strong)
        {
            d(element, strong);
        }

        /** Same as {@link #constrainSouth(int, boolean)}. */
        public void pinSouth(int element, boolean strong)
        {
            f(element, strong);
        }

        /** Same as {@link #constrainWest(int, boolean)}. */
        public void pinWest(int element, boolean strong)
        {
            b(element, strong);
        }

        /** Takes the connector to the north side of the element and applies the constraint. */
        public void applyNorth(int element)
        {
            h(element);
        }

        /** Takes the connector to the east side of the element and applies the constraint. */
        public void applyEast(int element)
        {
            b(element);
        }

        /** Takes the connector to the south side of the element and applies the constraint. */
        public void applySouth(int element)
        {
            d(element);
        }

        /** Takes the connector to the west side of the element and applies the constraint. */
        public void applyWest(int element)
        {
            g(element);
        }

        /** The edge comes down from the parent: same as {@link #applyNorth(int)}. */
        public void extendDown(int element)
        {
            h(element);
        }

        /** The edge comes leftwards from the parent: same as {@link #applyEast(int)}. */
        public void extendLeft(int element)
        {
            b(element);
        }

        /** The edge comes up from the parent: same as {@link #applySouth(int)}. */
        public void extendUp(int element)
        {
            d(element);
        }

        /** The edge comes rightwards from the parent: same as {@link #applyWest(int)}. */
        public void extendRight(int element)
        {
            g(element);
        }
    }
}
