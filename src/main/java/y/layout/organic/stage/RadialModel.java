package y.layout.organic.stage;

/**
 * A model that keeps the nodes inside a circle around the origin: a node farther out than
 * radius - offset is pulled back to that border. The strength is the excess relative to the
 * offset, so it reaches 1 for a node on the circle.
 */
public class RadialModel implements NodeStyle
{
  private double radius;
  private double offset;

  /** Sets the radius of the circle. */
  public void setRadius(double radius)
  {
    this.radius = radius;
  }

  /** Sets the width of the ring inside the circle where the pull starts. */
  public void setOffset(double offset)
  {
    this.offset = offset;
  }

  public NodeStyle computeForce(NodeInfo info, LayoutContext context, NodeForce result)
  {
    double d = Math.sqrt(info.getX() * info.getX() + info.getY() * info.getY());
    double excess = d - (radius - offset);
    if (d > 0 && excess > 0) {
      result.add(-info.getX() / d * excess, -info.getY() / d * excess);
      result.setStrength(offset > 0 ? excess / offset : 1);
    }
    return result;
  }
}
