package y.layout;

/**
 * An edge label layout that stores its box, model, model parameter and
 * preferred placement.
 */
public class EdgeLabelLayoutImpl extends LabelLayoutImpl implements EdgeLabelLayout
{
  private EdgeLabelModel model;
  private byte preferredPlacement;

  public EdgeLabelModel getLabelModel()
  {
    return model;
  }

  /** Sets the model of the label; the parameter becomes the model's default. */
  public void setLabelModel(EdgeLabelModel model)
  {
    this.model = model;
    setModelParameter(model.getDefaultParameter());
  }

  public byte getPreferredPlacement()
  {
    return preferredPlacement;
  }

  /** Sets the preferred placement (see {@link EdgeLabelLayout#getPreferredPlacement()}). */
  public void setPreferredPlacement(byte placement)
  {
    this.preferredPlacement = placement;
  }
}
