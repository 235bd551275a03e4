package y.layout;

import y.base.YList;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * An edge label model that allows every position: the model parameter is a
 * YPoint, the offset of the label's upper left corner from the source point of
 * the edge.
 */
public class FreeEdgeLabelModel implements EdgeLabelModel
{
  /** Returns the offset (0, 0). */
  public Object getDefaultParameter()
  {
    return YPoint.ORIGIN;
  }

  public YPoint getLabelPlacement(YDimension labelSize, EdgeLayout edgeLayout,
                                  NodeLayout sourceLayout, NodeLayout targetLayout, Object param)
  {
    return YPoint.add(sourcePoint(edgeLayout, sourceLayout), (YPoint) param);
  }

  /** Returns one candidate, where the label is now. */
  public YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout edgeLayout,
                                  NodeLayout sourceLayout, NodeLayout targetLayout)
  {
    YList candidates = new YList();
    YRectangle box = label.getBox();
    candidates.add(new EdgeLabelCandidate(box.getLocation(), box,
                                          createModelParameter(box, edgeLayout, sourceLayout, targetLayout), label));
    return candidates;
  }

  public Object createModelParameter(YRectangle labelBounds, EdgeLayout edgeLayout,
                                     NodeLayout sourceLayout, NodeLayout targetLayout)
  {
    YPoint p = sourcePoint(edgeLayout, sourceLayout);
    return new YPoint(labelBounds.x - p.x, labelBounds.y - p.y);
  }

  private static YPoint sourcePoint(EdgeLayout edgeLayout, NodeLayout sourceLayout)
  {
    return new YPoint(sourceLayout.getX() + sourceLayout.getWidth() / 2 + edgeLayout.getSourcePoint().x,
                      sourceLayout.getY() + sourceLayout.getHeight() / 2 + edgeLayout.getSourcePoint().y);
  }
}
