package y.layout.orthogonal.e;

/**
 * The default options of the shape network flow.
 */
public class DefaultShapeFlowOptions implements ShapeFlowOptions {
  private final int angleCost;

  /** Creates options that keep the angles given for nodes. */
  public DefaultShapeFlowOptions() {
    this(-1);
  }

  /** Creates options in which a given angle may change at the given cost per right angle. */
  public DefaultShapeFlowOptions(int angleCost) {
    this.angleCost = angleCost;
  }

  public int getAngleCost() {
    return angleCost;
  }
}
