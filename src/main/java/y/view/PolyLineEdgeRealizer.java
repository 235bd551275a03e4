package y.view;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * An edge realizer that draws the edge as straight segments through its bends.
 * A self loop without bends gets a bend above its node and is drawn as a
 * circle through it.
 */
public class PolyLineEdgeRealizer extends EdgeRealizer {
  private static final PolyLinePathCalculator CALCULATOR = new PolyLinePathCalculator();

  public PolyLineEdgeRealizer() {
  }

  public PolyLineEdgeRealizer(EdgeRealizer r) {
    super(r);
  }

  public EdgeRealizer createCopy(EdgeRealizer r) {
    return new PolyLineEdgeRealizer(r);
  }

  protected byte calculatePath(GeneralPath path, Point2D src, Point2D tgt) {
    return CALCULATOR.calculatePath(this, bends, path, src, tgt);
  }
}
