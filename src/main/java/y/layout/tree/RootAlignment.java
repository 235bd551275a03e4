package y.layout.tree;

import java.util.List;

/**
 * Where a placer puts a root relative to its children, in local coordinates: the root is moved
 * sideways so that its center lies over a point given by the children's connectors.
 */
public abstract class RootAlignment
{
    /** The root centered between the connectors of the first and the last child. */
    public static final RootAlignment CENTER = new RootAlignment() {
        double target(SubtreeShapeView first, SubtreeShapeView last)
        {
            return (first.getConnectorPosition() + last.getConnectorPosition()) / 2;
        }
    };

    /** The root over the connector of the last child. */
    public static final RootAlignment TRAILING = new RootAlignment() {
        double target(SubtreeShapeView first, SubtreeShapeView last)
        {
            return last.getConnectorPosition();
        }
    };

    abstract double target(SubtreeShapeView first, SubtreeShapeView last);

    /** Same as {@link #placeRoot(SubtreeShapeView, List, double)}. */
    public void alignRoot(SubtreeContext root, List children, double spacing)
    {
        placeRoot(root, children, spacing);
    }

    /**
     * Moves the root over its children, given as contexts in their order.
     */
    public void placeRoot(SubtreeShapeView root, List children, double spacing)
    {
        if (!children.isEmpty()) {
            root.moveX(target((SubtreeShapeView) children.get(0), (SubtreeShapeView) children.get(children.size() - 1)) - root.getCenterX());
        }
    }
}
