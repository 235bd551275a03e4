package y.layout;

import y.base.YList;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * A node label model with a fixed set of positions around and inside the node.
 * A position is one bit; the model parameter is an Integer holding one of the
 * positions the model was created with. Outer positions keep the distance to
 * the node border, inner ones keep it to the border from inside.
 */
public class DiscreteNodeLabelModel implements NodeLabelModel
{
  /** Above the node, centered. */
  public static final int NORTH = 1;
  /** Above the node, left of it. */
  public static final int NORTH_WEST = 2;
  /** Above the node, right of it. */
  public static final int NORTH_EAST = 4;
  /** Right of the node, centered. */
  public static final int EAST = 8;
  /** Left of the node, centered. */
  public static final int WEST = 16;
  /** Below the node, centered. */
  public static final int SOUTH = 32;
  /** Below the node, left of it. */
  public static final int SOUTH_WEST = 64;
  /** Below the node, right of it. */
  public static final int SOUTH_EAST = 128;
  /** At the center of the node. */
  public static final int CENTER = 256;
  /** Inside the node at its bottom. */
  public static final int BOTTOM = 512;
  /** Inside the node at its top. */
  public static final int TOP = 1024;
  /** Inside the node at its left side. */
  public static final int LEFT = 2048;
  /** Inside the node at its right side. */
  public static final int RIGHT = 4096;
  /** Inside the node in its upper left corner. */
  public static final int TOP_LEFT = 8192;
  /** Inside the node in its upper right corner. */
  public static final int TOP_RIGHT = 16384;
  /** Inside the node in its lower left corner. */
  public static final int BOTTOM_LEFT = 32768;
  /** Inside the node in its lower right corner. */
  public static final int BOTTOM_RIGHT = 65536;

  // per position bit: horizontal and vertical place, -2 outside before, -1 inside
  // before, 0 centered, 1 inside after, 2 outside after
  private static final int[][] PLACES = {
    {0, -2}, {-2, -2}, {2, -2}, {2, 0}, {-2, 0}, {0, 2}, {-2, 2}, {2, 2},
    {0, 0}, {0, 1}, {0, -1}, {-1, 0}, {1, 0}, {-1, -1}, {1, -1}, {-1, 1}, {1, 1}};

  private final int candidateMask;
  private double distance;

  /**
   * Creates a model with the positions of the given bit mask and the given distance to the node border.
   */
  public DiscreteNodeLabelModel(int candidateMask, double distance)
  {
    this.candidateMask = candidateMask;
    this.distance = distance;
  }

  /** Sets the distance between label and node border. */
  public void setDistance(double distance)
  {
    this.distance = distance;
  }

  /** Returns whether the parameter is an Integer holding one of the positions of this model. */
  public boolean isParameterValid(Object parameter)
  {
    if (!(parameter instanceof Integer)) {
      return false;
    }
    int position = ((Integer) parameter).intValue();
    return position != 0 && (position & (position - 1)) == 0 && (position & candidateMask) != 0;
  }

  /** Returns CENTER if the model has it, else its lowest position. */
  public Object getDefaultParameter()
  {
    return new Integer((candidateMask & CENTER) != 0 ? CENTER : Integer.lowestOneBit(candidateMask));
  }

  public YPoint getLabelPlacement(YDimension labelSize, NodeLayout nodeLayout, Object param)
  {
    int[] place = PLACES[Integer.numberOfTrailingZeros(((Integer) param).intValue())];
    return new YPoint(coordinate(place[0], nodeLayout.getX(), nodeLayout.getWidth(), labelSize.getWidth()),
                      coordinate(place[1], nodeLayout.getY(), nodeLayout.getHeight(), labelSize.getHeight()));
  }

  private double coordinate(int place, double start, double nodeSize, double labelSize)
  {
    switch (place) {
      case -2: return start - distance - labelSize;
      case -1: return start + distance;
      case 1: return start + nodeSize - distance - labelSize;
      case 2: return start + nodeSize + distance;
      default: return start + (nodeSize - labelSize) / 2;
    }
  }

  public YList getLabelCandidates(NodeLabelLayout label, NodeLayout nodeLayout)
  {
    YList candidates = new YList();
    for (int i = 0; i < PLACES.length; i++) {
      if ((candidateMask & (1 << i)) != 0) {
        Integer param = new Integer(1 << i);
        candidates.add(new NodeLabelCandidate(getLabelPlacement(label.getBox(), nodeLayout, param),
                                              label.getBox(), param, label,
                                              Math.abs(PLACES[i][0]) < 2 && Math.abs(PLACES[i][1]) < 2));
      }
    }
    return candidates;
  }

  /** Returns the position whose box lies nearest to the given box. */
  public Object createModelParameter(YRectangle labelBounds, NodeLayout nodeLayout)
  {
    Object best = getDefaultParameter();
    double bestDist = Double.MAX_VALUE;
    for (int i = 0; i < PLACES.length; i++) {
      if ((candidateMask & (1 << i)) != 0) {
        Integer param = new Integer(1 << i);
        double dist = getLabelPlacement(labelBounds, nodeLayout, param).distanceTo(labelBounds.getLocation());
        if (dist < bestDist) {
          bestDist = dist;
          best = param;
        }
      }
    }
    return best;
  }
}
