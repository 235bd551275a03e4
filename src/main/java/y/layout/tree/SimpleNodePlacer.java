/*
 * Places all children of a node in one row below it, each in the same orientation, and joins their
 * edges at a shared fork point. placeSubtree walks the out-edges twice: first to position each
 * child's shape against two shared border lines, then, once the root has been aligned over the
 * children, to route every edge through one fork point. The root's shape is then merged with the
 * children and given a border line spanning the first to the last child, and the node's port
 * constraints are handled last.
 */
package y.layout.tree;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.BorderLine;
import y.geom.YPoint;
import y.layout.PortConstraint;

/**
 * Places the sub-trees side by side below the parent, all in the same orientation and forks the edges
 * right below the parent.
 * The children and parent are aligned based on the {@link #getRootAlignment()}.
 */
public class SimpleNodePlacer extends AbstractRotatableNodePlacer {

    // Alignment of the root relative to its children
    private RootAlignment rootAlignment;

    /**
     * False unless set, as for any boolean field; it decides both the extra root offset and where
     * the fork point sits.
     */
    private boolean createBus;

    /**
     * Creates a new SimpleNodePlacer with the default matrix as transformation matrix and
     * trailing root alignment.
     */
    public SimpleNodePlacer() {
        this(Matrix.DEFAULT);
    }

    /**
     * Creates a new SimpleNodePlacer with the given matrix as transformation matrix and
     * trailing root alignment.
     * @param m the transformation matrix that will be applied to the layout
     */
    public SimpleNodePlacer(final Matrix m) {
        this(m, RootAlignment.TRAILING);
    }

    /**
     * Creates a new SimpleNodePlacer with the given matrix as transformation matrix and
     * the specified root alignment.
     * @param m the transformation matrix that will be applied to the layout
     * @param rootAlignment the type of root alignment to be used
     */
    public SimpleNodePlacer(final Matrix m, final RootAlignment rootAlignment) {
        super(m);
        this.rootAlignment = rootAlignment;
    }

    /**
     * Returns the type of root alignment.
     * @return the type of root alignment
     */
    public RootAlignment getRootAlignment() {
        return rootAlignment;
    }

    /**
     * Sets type of root alignment.<br>
     * @param rootAlignment the type of root alignment
     */
    public void setRootAlignment(final RootAlignment rootAlignment) {
        this.rootAlignment = rootAlignment;
    }

    protected byte determineChildConnector(Node child) {
        // Every child gets connector 0, which is why all subtrees share one orientation.
        return 0;
    }

    /**
     * Returns whether to route the root edges into a bus.
     * <p>
     *     If enabled, edges from the root to children nodes will be joined into a virtual bus segment
     *     placed at a distance of one spacing from the root.<br>
     *     If disabled, the edges will be simply connected to the root node from the sub-tree positions.<br>
     *     Default setting is <code>false</code>.
     * </p>
     * @return <code>true</code> if a bus has to be created
     */
    public boolean isCreateBus() {
        return createBus;
    }

    /**
     * Sets whether to route the root edges into a bus.
     * <p>
     *     If enabled, edges from the root to children nodes will be joined into a virtual bus segment
     *     placed at a distance of one spacing from the root.<br>
     *     If disabled, the edges will be simply connected to the root node from the sub-tree positions.<br>
     *     Default setting is <code>false</code>.
     * </p>
     * @param createBus <code>true</code> if a bus has to be created
     */
    public void setCreateBus(final boolean createBus) {
        this.createBus = createBus;
    }

    // Actually just places all children on one level below the given parent
    protected SubtreeShapeView placeSubtree(final Node node, final byte rootConnector) {
        final SubtreeShapeView rootCtx = createRootNodeShape(node);
        // A leaf returns its own shape after its port constraints are handled.
        if(node.outDegree() == 0) {
            applyPortConstraints(node, rootConnector, rootCtx);
            return rootCtx;
        }
        if(createBus){
            // With a bus the root is shifted by one extra spacing, leaving room for the bus
            // segment; getBottomY() = 30 and spacing = 20 give -50 instead of -30.
            rootCtx.translateY(-rootCtx.getBottomY() - spacing);
        } else {
            rootCtx.translateY(-rootCtx.getBottomY());
        }
        // Both lines start flat at 0 over the whole axis and are shared by all children, so each
        // child's placeBelow and placeRightOf calls use lines that earlier children were also passed to.
        final BorderLine subTreeDepth = new BorderLine(-Double.MAX_VALUE, Double.MAX_VALUE,0);
        final BorderLine subTreeOffsets = new BorderLine(-Double.MAX_VALUE, Double.MAX_VALUE,0);
        SubtreeShapeView firstColumn = null;
        SubtreeShapeView lastColumn = null;

        for(final EdgeCursor cursor = node.outEdges(); cursor.ok(); cursor.next()) {
            final Edge child = cursor.edge();
            final SubtreeShapeView ctx = createSubtreeShape(child.target());
            // The first and last child shapes are kept for the row's bounding line built after
            // merging.
            if (firstColumn == null) {
                firstColumn = ctx;
            }
            lastColumn = ctx;
            ctx.placeBelow(subTreeOffsets,spacing);
            ctx.placeRightOf(subTreeDepth,spacing);
            ctx.addToRightContour(subTreeDepth);
            ctx.applyConstraintsAndUpdate();
            ctx.refreshBounds();
        }
        // Root alignment runs only after every child is placed, since it works on the
        // createdChildren field together with the spacing.
        rootAlignment.placeRoot(rootCtx, createdChildren, spacing);
        rootCtx.refreshBounds();

        final PendingConstraints.ForkPoint forkPoint;
        if (createBus) {
            // The fork point's x is 0 and its y is the row's largest offset, less half of
            // rootCtx.getHeight() without a bus: a maximum of 40 and getHeight() of 20 give 30, while with a bus
            // it stays 40.
            forkPoint = new PendingConstraints.ForkPoint(new YPoint(0, subTreeOffsets.getMaxValue()));
        } else {
            forkPoint = new PendingConstraints.ForkPoint(new YPoint(0, subTreeOffsets.getMaxValue() - rootCtx.getHeight() / 2.0));
        }
        // A second pass routes each edge through the same forkPoint instance, so all edges meet at
        // one point.
        for(final EdgeCursor cursor = node.outEdges(); cursor.ok(); cursor.next()) {
            final Edge child = cursor.edge();
            final PendingConstraints.ChildEdgeRouter router = createChildEdgeRouter(child,createSubtreeShape(child.target()));
            router.setForkPoint(forkPoint);
            router.travelNorth(1);
            router.travelWest(0);
            router.routeAndRefresh();
        }
        // The root shape absorbs the children only after their edges are routed.
        rootCtx.mergeAll(createdChildren);

        if(firstColumn != null) {
            // The new line runs from the smaller of rootCtx.getLeftX() and the first child's getConnectorX() to the
            // larger of rootCtx.getRightX() and the last child's getConnectorX(), at the first child's getConnectorY() value.
            rootCtx.addHorizontalLine(new BorderLine(
                Math.min(rootCtx.getLeftX(),firstColumn.getConnectorX()),
                Math.max(rootCtx.getRightX(), lastColumn.getConnectorX()), firstColumn.getConnectorY()));
        }
        applyPortConstraints(node, rootConnector, rootCtx);

        return rootCtx;
    }

    private void applyPortConstraints(Node node, byte position, SubtreeShapeView rootCtx) {
        // Skips nodes without an incoming edge; otherwise it switches on connector and side code,
        // each connector case ending in one pair call that runs whatever the side, and rootCtx.applyConstraintsAndUpdate()
        // follows for every connector.
        if (node.firstInEdge() == null) {
            return;
        }
        final PortConstraint portConstraint = getPortConstraint(node);
        final PendingConstraints.PortConstraintPair pair = createPortConstraintPair(node, rootCtx);
        switch (position) {
            case 0:
                switch (portConstraint.getSide()) {
                    case 2:
                        pair.addSouthStep(0, true);
                        pair.addWestStep(0, true);
                        break;
                    case 4:
                        pair.addEastStep(0, true);
                        break;
                    case 8:
                        pair.addWestStep(0, true);
                        break;
                }
                pair.finishNorth(1);
                break;
            case 1:
                switch (portConstraint.getSide()) {
                    case 2:
                        pair.addSouthStep(0, true);
                        pair.addWestStep(0, true);
                        pair.addNorthStep(1, true);
                        break;
                    case 4:
                        pair.addEastStep(0, true);
                        pair.addNorthStep(1, true);
                        break;
                    case 8:
                        pair.addWestStep(0, true);
                        pair.addNorthStep(1, true);
                        break;
                    default:
                        pair.addNorthStep(1, true);
                        break;
                }
                pair.finishEast(1);
                break;
            case 2:
                switch (portConstraint.getSide()) {
                    case 1:
                        pair.addNorthStep(0, true);
                        pair.addWestStep(1, true);
                        break;
                    case 2:
                        pair.addSouthStep(0, true);
                        pair.addWestStep(1, true);
                        break;
                    case 4:
                        pair.addEastStep(0, true);
                        pair.addNorthStep(0, true);
                        pair.addWestStep(1, true);
                        break;
                    default:
                        pair.addWestStep(1, true);
                        break;
                }
                pair.finishSouth(1);
                break;
            case 3:
                switch (portConstraint.getSide()) {
                    case 1:
                        pair.addNorthStep(0, true);
                        break;
                    case 2:
                        pair.addSouthStep(0, true);
                        break;
                    case 4:
                        pair.addEastStep(0, true);
                        pair.addNorthStep(1, true);
                        break;
                }
                pair.finishWest(1);
                break;
        }
        rootCtx.applyConstraintsAndUpdate();
    }
}
