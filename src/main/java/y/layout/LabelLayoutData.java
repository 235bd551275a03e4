package y.layout;

import y.geom.YRectangle;

/**
 * A label as layouters see it under {@link LabelLayoutKeys}: a box of fixed size
 * and a preferred placement. {@link LabelLayoutTranslator} fills in the location
 * relative to the center of the owner (the source node for edge labels); a
 * layouter that places the label sets the location the same way.
 */
public class LabelLayoutData
{
  private double x;
  private double y;
  private final double width;
  private final double height;
  private final byte preferredPlacement;

  /**
   * Creates the data of a label of the given size.
   */
  public LabelLayoutData(double width, double height)
  {
    this(width, height, (byte) 0);
  }

  /**
   * Creates the data of a label of the given size and preferred placement
   * (see {@link EdgeLabelLayout#getPreferredPlacement()}).
   */
  public LabelLayoutData(double width, double height, byte preferredPlacement)
  {
    this.width = width;
    this.height = height;
    this.preferredPlacement = preferredPlacement;
  }

  /**
   * Sets the upper left corner of the label, relative to the center of its owner.
   */
  public void setLocation(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  /**
   * Returns the box of the label, relative to the center of its owner.
   */
  public YRectangle getBounds()
  {
    return new YRectangle(x, y, width, height);
  }

  /**
   * Returns the preferred placement of the label.
   */
  public byte getPreferredPlacement()
  {
    return preferredPlacement;
  }
}
