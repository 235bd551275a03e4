package y.layout;

/**
 * The layout of an edge label, placed by an {@link EdgeLabelModel}.
 */
public interface EdgeLabelLayout extends LabelLayout
{
  /** Returns the model that places this label. */
  public EdgeLabelModel getLabelModel();

  /**
   * Returns the preferred placement of the label, a bit set: 1 near the source,
   * 2 near the target, 4 at the center of the edge; 8 on the edge, 16 and 32
   * on either side of it.
   */
  public byte getPreferredPlacement();
}
