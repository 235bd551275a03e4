/*
 * Lays out a tree node's children on two sides of it, alternating child by child, with an optional
 * last child placed below. determineChildConnectors runs first and records a connector for each
 * child using the same alternation that placeSubtree follows. placeSubtree then positions each
 * child's subtree shape against running border lines kept per side, routes its edge and merges it
 * into the root's shape. The root's port constraints are handled last, after all children are
 * merged.
 */
package y.layout.tree;

import java.util.Comparator;

import y.base.DataMap;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.BorderLine;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

/**
 * Places the children to the left and right side of the root.
 */
public class LeftRightPlacer extends AbstractRotatableNodePlacer {
    /**
     * Set to true by the constructor; when set, the final out-edge's child gets its own connector
     * and its own branch in placeSubtree instead of joining the alternation.
     */
    private boolean placeLastOnBottom;

    /**
     * Creates a new LeftRightPlacer instance.
     */
    public LeftRightPlacer() {
      this(Matrix.DEFAULT);
    }

    /**
     * Creates a new LeftRightPlacer instance.
     * @param m The matrix to be applied to all constraints
     */
    public LeftRightPlacer(final Matrix m) {
      super(m);
      this.placeLastOnBottom= true;
    }

    /**
     * Assigns the child nodes alternately to the two side connectors and, if
     * {@link #isPlaceLastOnBottom()} is set, assigns a separate connector to the last child.
     */
    public void determineChildConnectors(final Node child, final DataMap connectorMap) {
      // The inherited graph field is set only for this call and reset in the finally block, so it
      // is cleared even if a lookup throws.
      graph = (LayoutGraph)child.getGraph();
      try
      {
          byte current = 1;
          byte last = 0;
          int childIndex = 0;
          // Index of the last out-edge; with four children it is 3, so indices 0 to 2 get 1, 3, 1
          // and index 3 gets 0 when placeLastOnBottom is set, while with the flag off they get 1,
          // 3, 1, 3.
          final int childCount = child.outDegree()-1;
          for(Edge e = child.firstOutEdge(); e != null; e = e.nextOutEdge())
          {
              final Node targetNode = e.target();
              if (!(placeLastOnBottom && childIndex == childCount)) {
                  // Each value is passed through translateDirectionToReal before storage, so the
                  // map holds the translated value, not 1, 3 or 0 itself.
                  connectorMap.setInt(targetNode, translateDirectionToReal(current));
                  current = (current == 1) ? (byte) 3 : (byte) 1;
              } else {
                  connectorMap.setInt(targetNode, translateDirectionToReal(last));
              }
              childIndex++;
          }
      } finally
      {
          graph = null;
      }

    }

    /**
     * Connectors for all children are assigned at once by determineChildConnectors, so this
     * per-child hook throws if it is ever reached.
     */
    protected byte determineChildConnector(Node child) {
        throw new IllegalStateException("Should not be called");
    }

    /**
     * Walks the out-edges in their current order and sends each child to the first side, the
     * second side or, for the last one, the bottom.
     */
    protected SubtreeShapeView placeSubtree(final Node root, final byte rootConnector) {
        SubtreeShapeView directionlessRootShape = createRootNodeShape(root);
        SubtreeShapeView rootShape = createRootNodeShape(root);
        // A leaf has nothing to place: its port constraints are handled and the method returns.
        if (root.outDegree() == 0) {
            applyPortConstraints(root, rootConnector, directionlessRootShape);
            return directionlessRootShape;
        }
        Edge child=root.firstOutEdge();
        if(child==null) {
            return directionlessRootShape;
        }
        // Absolute source point of the first out-edge; its x value seeds the right-hand lines and
        // centers a bottom child.
        final YPoint rootLeft = getSourcePointAbs(child);
        // Each line spans the whole axis with one constant value: the left lines start half a
        // spacing beyond rootShape.getBottomY(), the right lines at rootLeft's x. Floor lines serve the
        // first side and bottom lines the second, so each side keeps its own pair shared by all
        // its children.
        final BorderLine leftFloor = new BorderLine(-Double.MAX_VALUE, Double.MAX_VALUE, rootShape.getBottomY() + spacing/2d);
        final BorderLine leftBottom= new BorderLine(-Double.MAX_VALUE, Double.MAX_VALUE, rootShape.getBottomY() + spacing/2d);
        final BorderLine rightFloor= new BorderLine(-Double.MAX_VALUE, Double.MAX_VALUE, rootLeft.getX());
        final BorderLine rightBottom= new BorderLine(-Double.MAX_VALUE, Double.MAX_VALUE, rootLeft.getX());
        // alternates between the two sides for all children except a last child placed on the bottom
        boolean firstSide = true;
        final int lastChild = root.outDegree()-1;
        int childIndex = 0;
        for(final EdgeCursor cursor = root.outEdges(); cursor.ok(); cursor.next(), childIndex++) {
            child = cursor.edge();
            final SubtreeShapeView childShape = createSubtreeShape(child.target());
            if(placeLastOnBottom && childIndex == lastChild) {
                // A bottom child is moved by rootLeft.x minus its current getConnectorX() value, then given
                // the smaller of its getDistanceTo(0, ...) values against both left lines, minus one spacing,
                // so both sides are taken into account.
                childShape.translateX(rootLeft.getX()-childShape.getConnectorX());
                childShape.shiftUp(Math.min(childShape.getDistanceTo(0,leftFloor),childShape.getDistanceTo(0,leftBottom))-spacing);
                final PendingConstraints.ChildEdgeRouter router = createChildEdgeRouter(child,childShape);
                childShape.applyConstraintsAndUpdate();
                router.routeEdge();
            } else {
                if(firstSide)
                {
                    childShape.placeLeftOf(rightFloor,spacing);
                    final PendingConstraints.ChildEdgeRouter router = createChildEdgeRouter(child,childShape);
                    router.travelEast(0);
                    childShape.applyConstraintsAndUpdate();
                    // The line used here is passed to m after routing, so the next child on this
                    // side is positioned against that same line.
                    childShape.placeBelow(leftFloor,spacing);
                    router.routeEdge();
                    childShape.extendContour(leftFloor);
                    // Flipping after every side child gives first, second, first and so on; a
                    // bottom child leaves the flag untouched.
                    firstSide = false;
                } else {
                    childShape.placeRightOf(rightBottom,spacing);
                    final PendingConstraints.ChildEdgeRouter router = createChildEdgeRouter(child,childShape);
                    router.travelWest(0);
                    childShape.applyConstraintsAndUpdate();
                    childShape.placeBelow(leftBottom,spacing);
                    router.routeEdge();
                    childShape.extendContour(leftBottom);
                    firstSide = true;
                }
            }
            // Every child, whatever its side, is merged into directionlessRootShape, which is the
            // shape returned.
            directionlessRootShape.merge(childShape);
        }
        applyPortConstraints(root, rootConnector, directionlessRootShape);

        return directionlessRootShape;
    }

    private void applyPortConstraints(Node root, byte connector, SubtreeShapeView rootShape) {
        // Nodes without an incoming edge are skipped, so the tree root's shape is left as is.
        if (root.firstInEdge() == null) {
            return;
        }
        final PortConstraint portConstraint = getPortConstraint(root);
        final PendingConstraints.PortConstraintPair pair = createPortConstraintPair(root, rootShape);
        // Dispatches on the connector, then on the constraint's side code; an unlisted combination
        // makes no pair call, but rootShape.applyConstraintsAndUpdate() still runs at the end.
        switch (connector) {
            case 0:
                switch (portConstraint.getSide()) {
                    case 2:
                        pair.addSouthStep(0, true);
                        pair.addEastStep(0, true);
                        break;
                    case 4:
                        pair.addEastStep(0, true);
                        break;
                    case 8:
                        pair.addWestStep(0, true);
                        break;
                }
                break;
            case 1:
                switch (portConstraint.getSide()) {
                    case 1:
                        pair.addNorthStep(0, true);
                        break;
                    case 2:
                        pair.addSouthStep(0, true);
                        break;
                    case 8:
                        pair.addWestStep(0, true);
                        pair.addNorthStep(1, true);
                        break;
                }
                break;
            case 2:
                switch (portConstraint.getSide()) {
                    case 1:
                        pair.addNorthStep(0, true);
                        pair.addWestStep(1, true);
                        break;
                    case 2:
                        pair.addSouthStep(0, true);
                        pair.addEastStep(1, true);
                        break;
                    case 8:
                        pair.addWestStep(1, true);
                        break;
                    default:
                        pair.addEastStep(1, true);
                        break;
                }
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
                        pair.addNorthStep(0, true);
                        break;
                }
                break;
        }
        rootShape.applyConstraintsAndUpdate();
    }

    /**
     * Gets whether siblings are placed in turn to the left and right sides or
     * if the last level is put at the bottom with its parent as center.
     * @return true if the last child group is place below the given adjacent node.
     * @see #setPlaceLastOnBottom(boolean)
     */
    public boolean isPlaceLastOnBottom() {
        return placeLastOnBottom;
    }

    /**
     * Sets whether siblings are placed in turn to the left and right sides or
     * if the last level is put at the bottom with its parent as center.
     * @param placeLastOnBottom true if the last child group is place below the given adjacent node.
     * @see #isPlaceLastOnBottom
     */
    public void setPlaceLastOnBottom(final boolean placeLastOnBottom) {
        this.placeLastOnBottom = placeLastOnBottom;
    }

    public Comparator createComparator() {
        return null;
    }
}
