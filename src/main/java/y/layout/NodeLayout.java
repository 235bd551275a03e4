package y.layout;

/**
 * The geometry of a node: the upper left corner and the size of its bounding box.
 */
public interface NodeLayout
{
  /** Returns the x-coordinate of the upper left corner. */
  public double getX();

  /** Returns the y-coordinate of the upper left corner. */
  public double getY();

  /** Returns the width of the node. */
  public double getWidth();

  /** Returns the height of the node. */
  public double getHeight();

  /** Moves the upper left corner of the node to (x, y). */
  public void setLocation(double x, double y);

  /** Sets the size of the node; the upper left corner stays. */
  public void setSize(double width, double height);
}
