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
        double target(e first, e last)
        {
            return (first.getConnectorPosition() + last.getConnectorPosition()) / 2;
        }
    };

    /** The root over the connector of the last child. */
    public static final RootAlignment TRAILING = new RootAlignment() {
        double target(e first, e last)
        {
            return last.getConnectorPosition();
        }
    };

    abstract double target(e first, e last);

    /** Same as {@link #b(e, List, double)}. */
    public void alignRoot(SubtreeContext root, List children, double spacing)
    {
        b(root, children, spacing);
    }

    /**
     * Moves the root over its children, given as contexts in their order.
     */
    public void b(e root, List children, double spacing)
    {
        if (!children.isEmpty()) {
            root.moveX(target((e) children.get(0), (e) children.get(children.size() - 1)) - root.getCenterX());
        }
    }
}
