package y.layout;

import y.geom.YPoint;

/**
 * Finds where an edge leaves the outline of a node. DataProviders registered
 * under the keys below give one calculator per edge.
 */
public interface IntersectionCalculator
{
  /** DataProvider key for the calculators at the source ends of the edges. */
  public static final Object SOURCE_INTERSECTION_CALCULATOR_DPKEY =
    "y.layout.IntersectionCalculator.SOURCE_INTERSECTION_CALCULATOR_DPKEY";

  /** DataProvider key for the calculators at the target ends of the edges. */
  public static final Object TARGET_INTERSECTION_CALCULATOR_DPKEY =
    "y.layout.IntersectionCalculator.TARGET_INTERSECTION_CALCULATOR_DPKEY";

  /**
   * Returns where the line through (xOffset, yOffset) with direction (dx, dy)
   * enters the outline of the node, or <code>null</code> if there is none.
   * The point (xOffset, yOffset) lies on the edge outside the node, the direction
   * points into the node; both the point and the result are relative to the
   * center of the node.
   */
  public YPoint calculateIntersectionPoint(NodeLayout nodeLayout, double xOffset, double yOffset,
                                           double dx, double dy);
}
