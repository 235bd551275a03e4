package y.layout;

import y.geom.YDimension;
import y.geom.YPoint;

/**
 * A position a node label model allows for a node label.
 */
public class NodeLabelCandidate extends LabelCandidate
{
  /**
   * Creates a candidate of the given size at the given upper left corner.
   */
  public NodeLabelCandidate(YPoint position, YDimension size, Object parameter, NodeLabelLayout owner)
  {
    super(position, size, parameter, owner);
  }

  /**
   * Creates a candidate; an internal candidate lies inside the node.
   */
  public NodeLabelCandidate(YPoint position, YDimension size, Object parameter, NodeLabelLayout owner,
                            boolean internal)
  {
    super(position, size, parameter, owner, internal);
  }
}
