/*
 * Computes the layout shape of a tree leaf for GenericTreeLayouter. placeSubtree reads the leaf's
 * shape from the bounds provider and wraps it in a SubtreeContext. It then pins some borders of
 * that shape, chosen by the orientation argument and by the side of the target port constraint on
 * the leaf's first incoming edge, and extends the shape in one direction. Finally it applies the
 * constraints and returns the resulting shape. No processor or child connectors are supplied.
 */
package y.layout.tree;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

/**
 * Strategy Object for layouting tree leaves.
 */
public class LeafPlacer
    implements NodePlacer
{
  public Processor createProcessor(GenericTreeLayouter parent, LayoutGraph
      graph, Node root)
  {
    // No processor is created for any root, whatever graph is passed.
    return null;
  }

  /**
   * LeafPlacer does not register any child connectors.
   */
  public void determineChildConnectors(Node node, DataMap connectors)
  {
  }

  public GenericTreeLayouter.SubtreeShape placeSubtree(DataProvider bounds,
      DataProvider matrices, LayoutGraph graph, Node node, byte orientation)
  {
    GenericTreeLayouter.SubtreeShape nodeBounds = (GenericTreeLayouter.
        SubtreeShape) bounds.get(node);
    SubtreeContext sc = new SubtreeContext(AbstractRotatableNodePlacer.
        Matrix.DEFAULT, nodeBounds);
    // Both members of the pair are the same context, so every pin and extend call below acts on
    // this single leaf shape.
    ConstraintSet.
        Pair pair = new ConstraintSet.Pair(sc, sc);

    sc.update();
    Edge f = node.firstInEdge();
    // A node with no incoming edge, or an edge without a target port constraint, falls back to
    // PortConstraint.create((byte) 0).
    PortConstraint tpc = f == null ? PortConstraint.create((byte) 0)
        : PortConstraint.getTPC(graph, f);
    if (tpc == null) {
      tpc = PortConstraint.create((byte) 0);
    }

    // the orientation and the side of the target port constraint
    // decide which borders of the leaf get pinned
    switch (orientation) {
      case 0:
        switch (tpc.getSide()) {
          case 2:
            pair.pinSouth(0, true);
          case 4:
            pair.pinEast(0, true);
            break;
          case 8:
            pair.pinWest(0, true);
            break;
        }
        // Each orientation case ends with exactly one extend call, and the direction differs per
        // orientation.
        pair.extendDown(1);
        break;
      case 1:
        switch (tpc.getSide()) {
          case 1:
            pair.pinNorth(0, true);
            break;
          case 2:
            pair.pinSouth(0, true);
            break;
          case 8:
            pair.pinWest(0, true);
            pair.pinNorth(0, true);
            break;
        }
        pair.extendLeft(1);
        break;
      case 2:
        switch (tpc.getSide()) {
          case 1:
            pair.pinNorth(0, true);
            pair.pinWest(1, true);
            break;
          case 4:
            pair.pinEast(0, true);
            break;
          case 8:
            pair.pinWest(0, true);
            break;
        }
        pair.extendUp(1);
        break;
      case 3:
        switch (tpc.getSide()) {
          case 1:
            pair.pinNorth(0, true);
            break;
          case 2:
            pair.pinSouth(0, true);
            break;
          case 4:
            pair.pinEast(0, true);
            pair.pinNorth(0, true);
            break;
        }
        pair.extendRight(1);
        break;
    }

    // The context is refreshed after the pins and extension are recorded, and only then are the
    // constraints applied.
    sc.update();
    sc.applyConstraints();
    return sc.getShape();
  }


}
