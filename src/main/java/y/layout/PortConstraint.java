package y.layout;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Graph;

/**
 * Restricts the side of the node at which an edge end may attach. A strong
 * constraint also fixes the port at the coordinates the edge end has now.
 * Constraints are handed to layouters under the keys of {@link PortConstraintKeys}.
 */
public class PortConstraint
{
  /** The edge end may attach at any side. */
  public static final byte ANY_SIDE = 0;
  /** The edge end attaches at the top side. */
  public static final byte NORTH = 1;
  /** The edge end attaches at the bottom side. */
  public static final byte SOUTH = 2;
  /** The edge end attaches at the right side. */
  public static final byte EAST = 4;
  /** The edge end attaches at the left side. */
  public static final byte WEST = 8;

  private final byte side;
  private final boolean strong;

  private PortConstraint(byte side, boolean strong)
  {
    this.side = side;
    this.strong = strong;
  }

  /**
   * Returns a weak constraint for the given side.
   */
  public static PortConstraint create(byte side)
  {
    return new PortConstraint(side, false);
  }

  /**
   * Returns a constraint for the given side; a strong one also keeps the port coordinates.
   */
  public static PortConstraint create(byte side, boolean strong)
  {
    return new PortConstraint(side, strong);
  }

  /**
   * Returns the constraint of the source end of the edge, or <code>null</code>.
   */
  public static PortConstraint getSPC(Graph graph, Edge edge)
  {
    return get(graph, edge, PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
  }

  /**
   * Returns the constraint of the target end of the edge, or <code>null</code>.
   */
  public static PortConstraint getTPC(Graph graph, Edge edge)
  {
    return get(graph, edge, PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
  }

  private static PortConstraint get(Graph graph, Edge edge, Object key)
  {
    DataProvider dp = graph.getDataProvider(key);
    return dp == null ? null : (PortConstraint) dp.get(edge);
  }

  /** Returns the side, one of ANY_SIDE, NORTH, SOUTH, EAST and WEST. */
  public byte getSide()
  {
    return side;
  }

  /** Returns whether the port coordinates are fixed too. */
  public boolean isStrong()
  {
    return strong;
  }

  /** Returns whether the edge end may attach at any side. */
  public boolean isAtAnySide()
  {
    return side == ANY_SIDE;
  }

  /** Returns whether the edge end attaches at the top side. */
  public boolean isAtNorth()
  {
    return side == NORTH;
  }

  /** Returns whether the edge end attaches at the bottom side. */
  public boolean isAtSouth()
  {
    return side == SOUTH;
  }

  /** Returns whether the edge end attaches at the right side. */
  public boolean isAtEast()
  {
    return side == EAST;
  }

  /** Returns whether the edge end attaches at the left side. */
  public boolean isAtWest()
  {
    return side == WEST;
  }

  public String toString()
  {
    return "PortConstraint[side=" + side + ",strong=" + strong + "]";
  }
}
