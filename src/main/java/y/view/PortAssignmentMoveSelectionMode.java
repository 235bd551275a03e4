/*
 * Turns the drag of one end bend of an edge into a port side for that end of the edge. On the
 * first move of a drag, selectionOnMove picks the bend and adds a hint drawable to the view. Each
 * later move rebuilds the hint from getPortConstraint and updateDrawable. When the drag ends,
 * selectionMovedAction writes the side into spc or tpc, then removes the hint and calls
 * portConstraintsUpdated. The fields currentBend, hintDrawable and firstMove carry state between
 * these calls, so they depend on selectionOnMove running before selectionMovedAction within one
 * drag.
 */
package y.view;

import java.awt.Color;
import java.awt.geom.GeneralPath;

import y.base.DataMap;
import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.layout.PortConstraint;

/**
 * Editor mode for moving a selection that allows port assignment.
 * If exactly one bend and no node is selected and that bend is the first or last bend
 * of its edge, a hint is drawn at the side of the adjacent node the bend is moved towards.
 * After finishing the move, the source or target port constraint of the bend's edge
 * is set to that side.
 */
public class PortAssignmentMoveSelectionMode extends MoveSelectionMode
{
  /**
   * Largest gap, measured from the node border along the dominant axis, at which a bend still
   * picks a side; farther away getPortConstraint yields ANY_SIDE.
   */
  private float maxDistance = 500;
  /**
   * Edge-keyed maps of source and target PortConstraints; when a map is null,
   * isPortReassignmentAllowed forbids changes at that end.
   */
  protected DataMap spc;
  protected DataMap tpc;

  /**
   * Hint currently added to the view; it is non-null only while a qualifying bend is being
   * dragged.
   */
  protected Drawable hintDrawable;
  /**
   * Marks the next selectionOnMove as the start of a drag; it is reset in the finally block of
   * selectionMovedAction.
   */
  private boolean firstMove = true;
  private Bend currentBend;
  /**
   * Default result of getValidPortConstraints, with one constraint per side.
   */
  private final static PortConstraint[] allPortConstraints = {
      PortConstraint.create(PortConstraint.NORTH),
      PortConstraint.create(PortConstraint.EAST),
      PortConstraint.create(PortConstraint.SOUTH),
      PortConstraint.create(PortConstraint.WEST)
  };
  /**
   * LARGE_OFFSET minus 2.5 gives the 12.5 gap between the node border and the centre of a hint.
   */
  private final static float SMALL_OFFSET = 5;
  private final static float MEDIUM_OFFSET = 10;
  private final static float LARGE_OFFSET = 15;
  /**
   * Seven (a, b) point pairs, which createPortConstraintDrawable maps into a frame placed at one
   * side of the node.
   */
  private final static float[] sourceArrowShape = new float[14];
  private final static float SMALL_STEP = 2.5f;
  private final static float MEDIUM_STEP = 5;
  private final static float LARGE_STEP = 7.5f;
  /**
   * Twelve (a, b) point pairs in the same frame.
   */
  private final static float[] targetArrowShape = new float[24];
  private boolean directedArrows = true;


  static {

    // arrow drawn for a valid port constraint
    sourceArrowShape[0] = -MEDIUM_STEP / 3;
    sourceArrowShape[1] = LARGE_STEP;
    sourceArrowShape[2] = -MEDIUM_STEP / 3;
    sourceArrowShape[3] = 0;

    // These three points form the head, 10 wide at b = 0, with its tip at b = -7.5; the pairs
    // before and after form a shaft 10/3 wide that reaches b = 7.5, so the arrow points toward
    // negative b.
    sourceArrowShape[4] = -SMALL_OFFSET;
    sourceArrowShape[5] = 0;
    sourceArrowShape[6] = 0;
    sourceArrowShape[7] = -LARGE_STEP;
    sourceArrowShape[8] = SMALL_OFFSET;
    sourceArrowShape[9] = 0;

    sourceArrowShape[10] = MEDIUM_STEP / 3;
    sourceArrowShape[11] = 0;
    sourceArrowShape[12] = MEDIUM_STEP / 3;
    sourceArrowShape[13] = LARGE_STEP;

    // cross drawn for an invalid port constraint
    targetArrowShape[0] = 0;
    targetArrowShape[1] = SMALL_STEP;

    // The outline traces an X whose arms reach 7.5 along both a and b, with inner corners 2.5 from
    // the centre.
    targetArrowShape[2] = MEDIUM_STEP;
    targetArrowShape[3] = LARGE_STEP;
    targetArrowShape[4] = LARGE_STEP;
    targetArrowShape[5] = MEDIUM_STEP;
    targetArrowShape[6] = SMALL_STEP;
    targetArrowShape[7] = 0;

    targetArrowShape[8] = LARGE_STEP;
    targetArrowShape[9] = -MEDIUM_STEP;
    targetArrowShape[10] = MEDIUM_STEP;
    targetArrowShape[11] = -LARGE_STEP;

    targetArrowShape[12] = 0;
    targetArrowShape[13] = -SMALL_STEP;

    targetArrowShape[14] = -MEDIUM_STEP;
    targetArrowShape[15] = -LARGE_STEP;

    targetArrowShape[16] = -LARGE_STEP;
    targetArrowShape[17] = -MEDIUM_STEP;
    targetArrowShape[18] = -SMALL_STEP;
    targetArrowShape[19] = 0;

    targetArrowShape[20] = -LARGE_STEP;
    targetArrowShape[21] = MEDIUM_STEP;
    targetArrowShape[22] = -MEDIUM_STEP;
    targetArrowShape[23] = LARGE_STEP;
  }



  /**
   * Either map may be null, which turns off reassignment for that end of every edge.
   */
  public PortAssignmentMoveSelectionMode(DataMap spc, DataMap tpc)
  {
    super();
    setSpc(spc);
    setTpc(tpc);
  }

  public PortAssignmentMoveSelectionMode(ViewContainer viewContainer, DataMap spc, DataMap tpc)
  {
    super(viewContainer);
    setSpc(spc);
    setTpc(tpc);
  }

  /**
   * Runs when the drag ends. The source end and target end are checked separately, so a bend that
   * is both first and last can update both maps. A map entry is written only when the new
   * constraint differs from the stored one and passes isValidPortConstraint. Because ANY_SIDE
   * always passes, dropping the bend on the node or beyond maxDistance stores ANY_SIDE.
   */
  protected void selectionMovedAction(double targetX, double targetY,
                                      double sourceX, double sourceY)
  {
    super.selectionMovedAction(targetX, targetY, sourceX, sourceY);
    Edge edge = null;
    try {


      if (currentBend != null) {
        if (spc != null &&
            isSourceBend(currentBend) &&
            isPortReassignmentAllowed(currentBend.getEdge(), true)) {
          PortConstraint portConstraint = getPortConstraint(currentBend, true);
          if (portConstraint != null && !portConstraint.equals(spc.get(currentBend.getEdge())) &&
              isValidPortConstraint(currentBend.getEdge(), true, portConstraint)) {
            spc.set(currentBend.getEdge(), portConstraint);
            edge = currentBend.getEdge();
          }
        }
        if (tpc != null &&
            isTargetBend(currentBend) &&
            isPortReassignmentAllowed(currentBend.getEdge(), false)) {
          PortConstraint portConstraint = getPortConstraint(currentBend, false);
          if (portConstraint != null && !portConstraint.equals(tpc.get(currentBend.getEdge())) &&
              isValidPortConstraint(currentBend.getEdge(), false, portConstraint)) {
            tpc.set(currentBend.getEdge(), portConstraint);
            edge = currentBend.getEdge();
          }
        }
        // Clearing the bend and the hint here keeps a drag that did not start on a qualifying bend
        // from reusing stale state.
        currentBend = null;
        if (hintDrawable != null) {
          view.removeDrawable(hintDrawable);
          destroyDrawable(hintDrawable);
          hintDrawable = null;
        }
      }
    } finally {
      // Resetting the flag in finally makes the next drag choose its bend again, even if writing a
      // map throws.
      firstMove = true;
    }
    // The hook is called at most once per drag, after all cleanup, even when both ends changed.
    if (edge != null) {
      portConstraintsUpdated(edge);
    }
  }


  /**
   * this method is invoked when {@link #selectionMovedAction(double, double, double, double)}
   * has actually changed an edge constraints  
   * @param edge the edge whose constraint has changed
   */
  protected void portConstraintsUpdated(Edge edge)
  {
  }

  /**
   * On the first move of a drag, the bend is chosen only when no node is selected and exactly one
   * bend is; otherwise currentBend stays null and later moves skip the hint.
   */
  protected void selectionOnMove(double targetX, double targetY,
                                 double sourceX, double sourceY)
  {
    if (firstMove) {
      firstMove = false;
      Graph2D graph2D = getGraph2D();
      NodeCursor selectedNodes = graph2D.selectedNodes();
      BendCursor selectedBends = graph2D.selectedBends();
      if (!selectedNodes.ok() && selectedBends.ok()) {
        currentBend = selectedBends.bend();
        // A second selected bend cancels the choice.
        selectedBends.next();
        if (selectedBends.ok()) {
          currentBend = null;
        }
      } else {
        currentBend = null;
      }
      // A null hint means the bend is neither first nor last, or neither end allows reassignment;
      // dropping the bend then ends tracking for this drag.
      if (currentBend != null) {
        hintDrawable = createHintDrawable(currentBend);
        if (hintDrawable != null) {
          view.addDrawable(hintDrawable);
        } else {
          currentBend = null;
        }
      }
    } else if (currentBend != null) {
      // updateDrawable builds a new drawable, or returns null, on each call, so the reference
      // check swaps the old hint for the new one in the view.
      Drawable updatedDrawable = updateDrawable(hintDrawable, currentBend);
      if (updatedDrawable != hintDrawable) {
        if (hintDrawable != null) {
          view.removeDrawable(hintDrawable);
        }
        hintDrawable = updatedDrawable;
        if (hintDrawable != null) {
          view.addDrawable(hintDrawable);
        }
      }
    }
    super.selectionOnMove(targetX, targetY, sourceX, sourceY);
  }

  /**
   * For an edge with a single bend, this and isTargetBend both return true.
   */
  protected boolean isSourceBend(Bend bend)
  {
    return getGraph2D().getRealizer(bend.getEdge()).getBend(0) == bend;
  }

  protected boolean isTargetBend(Bend bend)
  {
    EdgeRealizer edgeRealizer = getGraph2D().getRealizer(bend.getEdge());
    return edgeRealizer.getBend(edgeRealizer.bendCount() - 1) == bend;
  }

  protected Drawable createHintDrawable(Bend bend)
  {
    return updateDrawable(null, bend);
  }

  protected void destroyDrawable(Drawable drawable)
  {
  }

  /**
   * Chooses a side by comparing the bend offset from the node centre, with dx divided by
   * width/height so that the split between the horizontal and vertical sides follows the node's
   * shape. For example, a 60x30 node centred at (100,100) gives a ratio of 2; a bend at (150,110)
   * gives dx = 25 and dy = 10, so the east branch runs; the gap is 150-100-30 = 20, which is below
   * 500, giving EAST.
   */
  protected PortConstraint getPortConstraint(Bend bend, boolean isSourceBend)
  {
    Node node;
    //check if we move the bend successfully onto a node
    Graph2D graph = getGraph2D();
    node = isSourceBend ? bend.getEdge().source() : bend.getEdge().target();
    NodeRealizer nodeRealizer = graph.getRealizer(node);
    // Sizes below 20 count as 20, so a very thin or very flat node does not make the ratio
    // extreme.
    double aspectRatio = Math.max(20, nodeRealizer.getWidth()) / Math.max(20, nodeRealizer.getHeight());
    double distance = YPoint.distance(nodeRealizer.getCenterX(), nodeRealizer.getCenterY(), bend.getX(), bend.getY());
    // A bend within 20 of the centre, or inside the node, means no particular side.
    if (distance < 20 || nodeRealizer.contains(bend.getX(), bend.getY())) {
      return PortConstraint.create(PortConstraint.ANY_SIDE);
    } else {
        double dx = ((bend.getX() - nodeRealizer.getCenterX()) / aspectRatio);
        double dy = (bend.getY() - nodeRealizer.getCenterY());
        if (Math.abs(dx) > Math.abs(dy)) {
          if (dx > 0) {
            return PortConstraint.create(bend.getX() - nodeRealizer.getCenterX() - nodeRealizer.getWidth() * 0.5 < maxDistance ? PortConstraint.EAST : PortConstraint.ANY_SIDE);
          } else {
            return PortConstraint.create(nodeRealizer.getCenterX() - nodeRealizer.getWidth() * 0.5 - bend.getX() < maxDistance ? PortConstraint.WEST : PortConstraint.ANY_SIDE);
          }
        } else {
          if (dy > 0) {
            return PortConstraint.create(bend.getY() - nodeRealizer.getCenterY() - nodeRealizer.getHeight() * 0.5 < maxDistance ? PortConstraint.SOUTH : PortConstraint.ANY_SIDE);
          } else {
            return PortConstraint.create(nodeRealizer.getCenterY() - nodeRealizer.getHeight() * 0.5 - bend.getY() < maxDistance ? PortConstraint.NORTH : PortConstraint.ANY_SIDE);
          }
        }
      }
  }

  /**
   * The drawable argument is ignored, and a new hint is built each time. For an allowed end, the
   * full valid list is shown while the bend is in the ANY_SIDE zone. Once a side is chosen, the
   * list narrows to that one side when it is valid, or moves to the invalid list when it is not.
   */
  protected Drawable updateDrawable(Drawable drawable, Bend bend)
  {
    PortConstraint[] validSourceConstraints = null;
    PortConstraint[] invalidSourceConstraints = null;
    if (isSourceBend(bend) && isPortReassignmentAllowed(bend.getEdge(), true)) {
      validSourceConstraints = getValidPortConstraints(bend.getEdge(), true);
      PortConstraint portConstraint = getPortConstraint(bend, true);
      if (portConstraint != null && !portConstraint.isAtAnySide()) {
        if (!containsSide(validSourceConstraints, portConstraint)) {
          invalidSourceConstraints = new PortConstraint[]{portConstraint};
          validSourceConstraints = null;
        }
        else
        {
          validSourceConstraints = new PortConstraint[]{portConstraint};
        }
      }
    }
    PortConstraint[] validTargetConstraints = null;
    PortConstraint[] invalidTargetConstraints = null;
    if (isTargetBend(bend) && isPortReassignmentAllowed(bend.getEdge(), false)) {
      validTargetConstraints = getValidPortConstraints(bend.getEdge(), false);
      PortConstraint portConstraint = getPortConstraint(bend, false);
      if (portConstraint != null && !portConstraint.isAtAnySide()) {
        if (!containsSide(validTargetConstraints, portConstraint)) {
          invalidTargetConstraints = new PortConstraint[]{portConstraint};
          validTargetConstraints = null;
        }
        else
        {
          validTargetConstraints = new PortConstraint[]{portConstraint};
        }
      }
    }

    // Returns null only when neither end is both an end bend and allowed to change.
    if (validSourceConstraints == null &&
        validTargetConstraints == null &&
        invalidTargetConstraints == null &&
        invalidSourceConstraints == null) {
      return null;
    } else {
      CompositeDrawable compositeDrawable = new CompositeDrawable();
      Edge edge = bend.getEdge();
      Node node;

      node = edge.source();

      if (validSourceConstraints != null) {
        for (int i = 0; i < validSourceConstraints.length; i++) {
            compositeDrawable.addDrawable(createPortConstraintDrawable(validSourceConstraints[i], node, edge, true, true));
        }
      }
      if (invalidSourceConstraints != null) {
        for (int i = 0; i < invalidSourceConstraints.length; i++) {
            compositeDrawable.addDrawable(createPortConstraintDrawable(invalidSourceConstraints[i], node, edge, true, false));
        }
      }

      node = edge.target();
      if (validTargetConstraints != null) {
        for (int i = 0; i < validTargetConstraints.length; i++) {
          compositeDrawable.addDrawable(createPortConstraintDrawable(validTargetConstraints[i], node, edge, false, true));
        }
      }

      if (invalidTargetConstraints != null) {
        for (int i = 0; i < invalidTargetConstraints.length; i++) {
          compositeDrawable.addDrawable(createPortConstraintDrawable(invalidTargetConstraints[i], node, edge, false, false));
        }
      }

      return compositeDrawable;
    }

  }


  /**
   * Override this to restrict sides per edge and end. The result must not be null, because
   * containsSide iterates over it.
   */
  protected PortConstraint[] getValidPortConstraints(Edge edge, boolean isSource)
  {
    return allPortConstraints;
  }


  /**
   * The hint is anchored 12.5 beyond the middle of the given side. The frame (a, b) has b pointing
   * from the anchor toward the node for source hints and undirected hints, so their arrow tip
   * points away from the node. Directed target hints mirror the frame, so their tip points into
   * the node. For example, on the north side of a node centred at y = 100 with height 30, the
   * anchor is at y = 72.5 and the arrow runs from 80 up to 65.
   */
  protected Drawable createPortConstraintDrawable(PortConstraint pc, Node node, Edge edge, boolean isSource, boolean isValid)
  {
    if ((pc == null || pc.isAtAnySide())) {
      return null;
    }
    Graph2D graph = getGraph2D();
    NodeRealizer nodeRealizer = graph.getRealizer(node);
    GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 14);
    float x = (float) nodeRealizer.getCenterX(),
        y = (float) nodeRealizer.getCenterY();
    float offset = LARGE_OFFSET - 2.5f;
    float ax, ay, bx, by;
    // Any side that is not north, east or south falls to the last branch.
    if (isSource || !directedArrows) {
      if (pc.isAtNorth()) {
        ax = 1;
        ay = 0;
        bx = 0;
        by = 1;
        y -= (float) nodeRealizer.getHeight() * 0.5f + offset;
      } else if (pc.isAtEast()) {
        ax = 0;
        ay = 1;
        bx = -1;
        by = 0;
        x += (float) nodeRealizer.getWidth() * 0.5f + offset;
      } else if (pc.isAtSouth()) {
        ax = -1;
        ay = 0;
        bx = 0;
        by = -1;
        y += (float) nodeRealizer.getHeight() * 0.5f + offset;
      } else {
        ax = 0;
        ay = -1;
        bx = 1;
        by = 0;
        x -= (float) nodeRealizer.getWidth() * 0.5f + offset;
      }
    } else {
      if (pc.isAtSouth()) {
        ax = 1;
        ay = 0;
        bx = 0;
        by = 1;
        y += (float) nodeRealizer.getHeight() * 0.5f + offset;
      } else if (pc.isAtWest()) {
        ax = 0;
        ay = 1;
        bx = -1;
        by = 0;
        x -= (float) nodeRealizer.getWidth() * 0.5f + offset;
      } else if (pc.isAtNorth()) {
        ax = -1;
        ay = 0;
        bx = 0;
        by = -1;
        y -= (float) nodeRealizer.getHeight() * 0.5f + offset;
      } else {
        ax = 0;
        ay = -1;
        bx = 1;
        by = 0;
        x += (float) nodeRealizer.getWidth() * 0.5f + offset;
      }
    }
    // An invalid side is drawn as the green arrow with a red cross over it, built by calling this
    // method again with isValid set to true.
    float[] arrowShape = isValid ? sourceArrowShape : targetArrowShape;
    path.moveTo(x + arrowShape[0] * ax + arrowShape[1] * bx, y + arrowShape[0] * ay + arrowShape[1] * by);
    for (int i = 2; i < arrowShape.length; i += 2) {
      path.lineTo(x + arrowShape[i] * ax + arrowShape[i + 1] * bx, y + arrowShape[i] * ay + arrowShape[i + 1] * by);
    }
    path.closePath();
    if (isValid) {
      return new ShapeDrawable(path, Color.green, Color.black);
    }else{
      CompositeDrawable result = new CompositeDrawable();
      result.addDrawable(createPortConstraintDrawable(pc, node, edge, isSource, true));
      result.addDrawable(new ShapeDrawable(path, Color.red, Color.black));
      return result;
    }
  }

  /**
   * ANY_SIDE is always accepted, whatever getValidPortConstraints returns.
   */
  private boolean isValidPortConstraint(Edge edge, boolean isSource, PortConstraint pc)
  {
    return pc.isAtAnySide() || containsSide(getValidPortConstraints(edge, isSource), pc);
  }

  /**
   * Compares sides only; every other property of the constraints is ignored.
   */
  private static boolean containsSide(PortConstraint[] constraints, PortConstraint pc)
  {
    for (int i = 0; i < constraints.length; i++) {
      if (constraints[i].getSide() == pc.getSide()) {
        return true;
      }
    }
    return false;
  }

  /**
   * By default this depends only on whether the map for that end is set; override it to decide per
   * edge.
   */
  protected boolean isPortReassignmentAllowed(Edge edge, boolean isSource)
  {
    return isSource ? spc != null : tpc != null;
  }

  public DataMap getSpc()
  {
    return spc;
  }

  public void setSpc(DataMap value)
  {
    this.spc = value;
  }

  public DataMap getTpc()
  {
    return tpc;
  }

  public void setTpc(DataMap value)
  {
    this.tpc = value;
  }

  public float getMaxDistance()
  {
    return maxDistance;
  }

  /**
   * Takes effect on the next call to getPortConstraint, including the hint update on the next
   * move.
   */
  public void setMaxDistance(float maxDistance)
  {
    this.maxDistance = maxDistance;
  }

  public boolean isDirectedArrows()
  {
    return directedArrows;
  }

  /**
   * When false, target hints use the same outward-pointing frame as source hints.
   */
  public void setDirectedArrows(boolean directedArrows)
  {
    this.directedArrows = directedArrows;
  }
}
