package y.layout.organic.stage;

/**
 * The force on a node: the displacement (x, y) it is asked to make, and a strength that tells
 * how strongly the last model that set it pulls. As a node style it pushes its node by its
 * displacement in every step.
 */
public class NodeForce implements NodeStyle
{
  private double x;
  private double y;
  private double strength;

  /** Returns the x part of the displacement. */
  public double getX()
  {
    return x;
  }

  /** Returns the y part of the displacement. */
  public double getY()
  {
    return y;
  }

  /** Returns the length of the displacement. */
  public double getLength()
  {
    return Math.sqrt(x * x + y * y);
  }

  /** Returns the strength a model has given this force. */
  public double getStrength()
  {
    return strength;
  }

  /** Sets the strength of this force. */
  public void setStrength(double strength)
  {
    this.strength = strength;
  }

  /** Adds the given displacement. */
  public void add(double dx, double dy)
  {
    x += dx;
    y += dy;
  }

  /** Clears the displacement and the strength. */
  public void reset()
  {
    x = 0;
    y = 0;
    strength = 0;
  }

  public NodeStyle computeForce(NodeInfo info, LayoutContext context, NodeForce result)
  {
    result.add(x, y);
    return result;
  }
}
