package y.layout.orthogonal.e;

/**
 * Options of the shape network flow.
 */
public interface ShapeFlowOptions {
  /**
   * Returns the cost of changing an angle given for a node by a right angle,
   * or a negative value if the given angles are kept.
   */
  public int getAngleCost();
}
