package y.layout;

import y.base.YList;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * Places an edge label relative to the path of its edge; a model parameter
 * picks one of the positions the model allows.
 */
public interface EdgeLabelModel
{
  /** Returns the parameter a new label gets. */
  public Object getDefaultParameter();

  /**
   * Returns the upper left corner of a label of the given size that is placed
   * at the given edge with the given parameter.
   */
  public YPoint getLabelPlacement(YDimension labelSize, EdgeLayout edgeLayout,
                                  NodeLayout sourceLayout, NodeLayout targetLayout, Object param);

  /** Returns all positions the model allows for the label, as {@link EdgeLabelCandidate}s. */
  public YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout edgeLayout,
                                  NodeLayout sourceLayout, NodeLayout targetLayout);

  /** Returns the parameter whose position lies nearest to the given label box. */
  public Object createModelParameter(YRectangle labelBounds, EdgeLayout edgeLayout,
                                     NodeLayout sourceLayout, NodeLayout targetLayout);
}
