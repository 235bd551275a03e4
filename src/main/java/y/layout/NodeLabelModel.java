package y.layout;

import y.base.YList;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * Places a node label relative to its node; a model parameter picks one of
 * the positions the model allows.
 */
public interface NodeLabelModel
{
  /** Returns the parameter a new label gets. */
  public Object getDefaultParameter();

  /**
   * Returns the upper left corner of a label of the given size that is placed
   * at the given node with the given parameter.
   */
  public YPoint getLabelPlacement(YDimension labelSize, NodeLayout nodeLayout, Object param);

  /** Returns all positions the model allows for the label, as {@link NodeLabelCandidate}s. */
  public YList getLabelCandidates(NodeLabelLayout label, NodeLayout nodeLayout);

  /** Returns the parameter whose position lies nearest to the given label box. */
  public Object createModelParameter(YRectangle labelBounds, NodeLayout nodeLayout);
}
