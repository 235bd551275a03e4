package y.layout;

/**
 * A node layout that stores its location and size.
 */
public class DefaultNodeLayout implements NodeLayout
{
  private double x;
  private double y;
  private double width = 30;
  private double height = 30;

  /**
   * Creates a layout at the origin with size 30 x 30.
   */
  public DefaultNodeLayout()
  {
  }

  /**
   * Creates a copy of the given layout.
   */
  public DefaultNodeLayout(NodeLayout layout)
  {
    setLocation(layout.getX(), layout.getY());
    setSize(layout.getWidth(), layout.getHeight());
  }

  public double getX()
  {
    return x;
  }

  public double getY()
  {
    return y;
  }

  public double getWidth()
  {
    return width;
  }

  public double getHeight()
  {
    return height;
  }

  public void setLocation(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  public void setSize(double width, double height)
  {
    this.width = width;
    this.height = height;
  }
}
