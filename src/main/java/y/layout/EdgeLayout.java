package y.layout;

import y.geom.YPoint;

/**
 * The geometry of an edge: its bend points in absolute coordinates and its
 * source and target points, given as offsets from the center of the source
 * and target node.
 */
public interface EdgeLayout
{
  /** Returns the number of bend points. */
  public int pointCount();

  /** Returns the bend point at the given index. */
  public YPoint getPoint(int index);

  /** Appends a bend point. */
  public void addPoint(double x, double y);

  /** Moves the bend point at the given index to (x, y). */
  public void setPoint(int index, double x, double y);

  /** Removes all bend points. */
  public void clearPoints();

  /** Returns the source point, relative to the center of the source node. */
  public YPoint getSourcePoint();

  /** Sets the source point, relative to the center of the source node. */
  public void setSourcePoint(YPoint point);

  /** Returns the target point, relative to the center of the target node. */
  public YPoint getTargetPoint();

  /** Sets the target point, relative to the center of the target node. */
  public void setTargetPoint(YPoint point);
}
