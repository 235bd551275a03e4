package y.layout;

import y.base.YList;
import y.geom.YPoint;

/**
 * An edge layout that stores its bends and its end points.
 */
public class DefaultEdgeLayout implements EdgeLayout
{
  private final YList points = new YList();
  private YPoint sourcePoint = YPoint.ORIGIN;
  private YPoint targetPoint = YPoint.ORIGIN;

  /**
   * Creates a layout without bends whose ends lie at the node centers.
   */
  public DefaultEdgeLayout()
  {
  }

  /**
   * Creates a copy of the given layout.
   */
  public DefaultEdgeLayout(EdgeLayout layout)
  {
    for (int i = 0; i < layout.pointCount(); i++) {
      points.add(layout.getPoint(i));
    }
    setSourcePoint(layout.getSourcePoint());
    setTargetPoint(layout.getTargetPoint());
  }

  public int pointCount()
  {
    return points.size();
  }

  public YPoint getPoint(int index)
  {
    return (YPoint) points.elementAt(index);
  }

  public void addPoint(double x, double y)
  {
    points.add(new YPoint(x, y));
  }

  public void setPoint(int index, double x, double y)
  {
    points.setInfo(points.getCell(index), new YPoint(x, y));
  }

  public void clearPoints()
  {
    points.clear();
  }

  public YPoint getSourcePoint()
  {
    return sourcePoint;
  }

  public void setSourcePoint(YPoint point)
  {
    sourcePoint = point;
  }

  public YPoint getTargetPoint()
  {
    return targetPoint;
  }

  public void setTargetPoint(YPoint point)
  {
    targetPoint = point;
  }
}
