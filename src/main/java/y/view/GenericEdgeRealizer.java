package y.view;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * An edge realizer whose path is computed by an exchangeable {@link PathCalculator};
 * by default a {@link PolyLinePathCalculator}.
 */
public class GenericEdgeRealizer extends EdgeRealizer {
  private PathCalculator pathCalculator = new PolyLinePathCalculator();

  public GenericEdgeRealizer() {
  }

  public GenericEdgeRealizer(EdgeRealizer r) {
    super(r);
    if (r instanceof GenericEdgeRealizer) {
      pathCalculator = ((GenericEdgeRealizer) r).pathCalculator;
    }
  }

  public EdgeRealizer createCopy(EdgeRealizer r) {
    return new GenericEdgeRealizer(r);
  }

  public void setPathCalculator(PathCalculator pathCalculator) {
    this.pathCalculator = pathCalculator;
    setDirty();
  }

  protected byte calculatePath(GeneralPath path, Point2D src, Point2D tgt) {
    return pathCalculator.calculatePath(this, bends, path, src, tgt);
  }

  /** Computes the drawn path of an edge. */
  public interface PathCalculator {
    /**
     * Computes the path of the edge with the given bends, shortened for the arrows.
     * @param src receives the point where the path leaves the source node
     * @param tgt receives the point where the path enters the target node
     * @return bit 4 if the source end was shortened for its arrow, bit 8 for the target end
     */
    byte calculatePath(EdgeRealizer er, BendList bends, GeneralPath path, Point2D src, Point2D tgt);
  }
}
