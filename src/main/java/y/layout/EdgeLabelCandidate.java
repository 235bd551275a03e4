package y.layout;

import y.geom.YDimension;
import y.geom.YPoint;

/**
 * A position an edge label model allows for an edge label.
 */
public class EdgeLabelCandidate extends LabelCandidate
{
  /**
   * Creates a candidate of the given size at the given upper left corner.
   */
  public EdgeLabelCandidate(YPoint position, YDimension size, Object parameter, EdgeLabelLayout owner)
  {
    super(position, size, parameter, owner);
  }

  /**
   * Creates a candidate; an internal candidate lies on the edge path.
   */
  public EdgeLabelCandidate(YPoint position, YDimension size, Object parameter, EdgeLabelLayout owner,
                            boolean internal)
  {
    super(position, size, parameter, owner, internal);
  }
}
