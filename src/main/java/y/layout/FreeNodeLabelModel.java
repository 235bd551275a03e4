package y.layout;

import y.base.YList;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * A node label model that allows every position: the model parameter is the
 * offset of the label's upper left corner from the node's upper left corner.
 */
public class FreeNodeLabelModel implements NodeLabelModel
{
  private double x;
  private double y;

  /**
   * The offset of the label from the node, see {@link FreeNodeLabelModel}.
   */
  public static class ModelParameter
  {
    private double x;
    private double y;

    /** Creates the offset (x, y). */
    public ModelParameter(double x, double y)
    {
      setPoint(x, y);
    }

    /** Sets the offset. */
    public void setPoint(double x, double y)
    {
      this.x = x;
      this.y = y;
    }

    /** Returns the offset. */
    public YPoint getPoint()
    {
      return new YPoint(x, y);
    }
  }

  /** Sets the offset the default parameter gets. */
  public void setLocation(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  /** Returns a new parameter with the offset set by {@link #setLocation(double, double)}. */
  public Object getDefaultParameter()
  {
    return new ModelParameter(x, y);
  }

  public YPoint getLabelPlacement(YDimension labelSize, NodeLayout nodeLayout, Object param)
  {
    YPoint offset = ((ModelParameter) param).getPoint();
    return new YPoint(nodeLayout.getX() + offset.x, nodeLayout.getY() + offset.y);
  }

  /** Returns one candidate, where the label is now. */
  public YList getLabelCandidates(NodeLabelLayout label, NodeLayout nodeLayout)
  {
    YList candidates = new YList();
    YRectangle box = label.getBox();
    candidates.add(new NodeLabelCandidate(box.getLocation(), box, createModelParameter(box, nodeLayout), label));
    return candidates;
  }

  public Object createModelParameter(YRectangle labelBounds, NodeLayout nodeLayout)
  {
    return new ModelParameter(labelBounds.x - nodeLayout.getX(), labelBounds.y - nodeLayout.getY());
  }
}
