package y.layout.orthogonal.e;

/**
 * The default options of the shape network flow.
 */
public class g implements k {
  private final int angleCost;

  /** Creates options that keep the angles given for nodes. */
  public g() {
    this(-1);
  }

  /** Creates options in which a given angle may change at the given cost per right angle. */
  public g(int angleCost) {
    this.angleCost = angleCost;
  }

  public int b() {
    return angleCost;
  }
}
