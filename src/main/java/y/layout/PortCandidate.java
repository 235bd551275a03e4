package y.layout;

import y.geom.YPoint;

/**
 * A possible port of an edge end: a side of the node (the values of the
 * {@link PortConstraint} sides, combined as bits) and, for a fixed candidate,
 * the port offset from the node center. Each candidate has a cost; layouters
 * prefer cheap ones. Lists of candidates are handed to layouters under
 * {@link #SOURCE_PCLIST_DPKEY} and {@link #TARGET_PCLIST_DPKEY}.
 */
public class PortCandidate
{
  /** DataProvider key for a java.util.Collection of candidates at the source of each edge. */
  public static final Object SOURCE_PCLIST_DPKEY = "y.layout.PortCandidate.SOURCE_PCLIST_DPKEY";

  /** DataProvider key for a java.util.Collection of candidates at the target of each edge. */
  public static final Object TARGET_PCLIST_DPKEY = "y.layout.PortCandidate.TARGET_PCLIST_DPKEY";

  private final double xOffset;
  private final double yOffset;
  private final int direction;
  private final double cost;
  private final boolean fixed;

  private PortCandidate(double xOffset, double yOffset, int direction, double cost, boolean fixed)
  {
    this.xOffset = xOffset;
    this.yOffset = yOffset;
    this.direction = direction;
    this.cost = cost;
    this.fixed = fixed;
  }

  /**
   * Returns a free candidate at the given sides, without cost.
   */
  public static PortCandidate createCandidate(int direction)
  {
    return createCandidate(direction, 0);
  }

  /**
   * Returns a free candidate at the given sides with the given cost.
   */
  public static PortCandidate createCandidate(int direction, double cost)
  {
    return new PortCandidate(0, 0, direction, cost, false);
  }

  /**
   * Returns a fixed candidate at the given offset from the node center.
   */
  public static PortCandidate createCandidate(double xOffset, double yOffset, int direction, double cost)
  {
    return new PortCandidate(xOffset, yOffset, direction, cost, true);
  }

  /** Returns whether the port offset is fixed. */
  public boolean isFixed()
  {
    return fixed;
  }

  /** Returns the sides of the candidate. */
  public int getDirection()
  {
    return direction;
  }

  /** Returns the cost of the candidate. */
  public double getCost()
  {
    return cost;
  }

  /** Returns the x offset of the port from the node center. */
  public double getXOffset()
  {
    return xOffset;
  }

  /** Returns the y offset of the port from the node center. */
  public double getYOffset()
  {
    return yOffset;
  }

  /**
   * Returns the sides as a layouter sees them that works top-to-bottom inside
   * an {@link OrientationLayouter} of the given orientation.
   */
  public int getDirectionForLayoutOrientation(byte orientation)
  {
    int result = direction & ~15;
    for (int side = 1; side <= 8; side <<= 1) {
      if ((direction & side) != 0) {
        result |= OrientationLayouter.mapSide(orientation, true, (byte) side);
      }
    }
    return result;
  }

  /**
   * Returns the x offset as a layouter sees it that works top-to-bottom inside
   * an {@link OrientationLayouter} of the given orientation.
   */
  public double getXOffsetForLayoutOrientation(byte orientation)
  {
    return OrientationLayouter.map(orientation, true, xOffset, yOffset).x;
  }

  /**
   * Returns the y offset as a layouter sees it that works top-to-bottom inside
   * an {@link OrientationLayouter} of the given orientation.
   */
  public double getYOffsetForLayoutOrientation(byte orientation)
  {
    return OrientationLayouter.map(orientation, true, xOffset, yOffset).y;
  }

  public String toString()
  {
    return "PortCandidate[direction=" + direction + ",cost=" + cost
      + (fixed ? ",offset=" + new YPoint(xOffset, yOffset) : "") + "]";
  }
}
