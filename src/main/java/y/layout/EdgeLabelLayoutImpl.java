package y.layout;

import y.geom.YRectangle;

/**
 * An edge label layout that stores its box, model, model parameter and
 * preferred placement.
 */
public class EdgeLabelLayoutImpl implements EdgeLabelLayout
{
  private YRectangle box = new YRectangle();
  private EdgeLabelModel model;
  private Object parameter;
  private byte preferredPlacement;

  public YRectangle getBox()
  {
    return box;
  }

  /** Sets the box of the label. */
  public void setBox(YRectangle box)
  {
    this.box = box;
  }

  public EdgeLabelModel getLabelModel()
  {
    return model;
  }

  /** Sets the model of the label; the parameter becomes the model's default. */
  public void setLabelModel(EdgeLabelModel model)
  {
    this.model = model;
    this.parameter = model.getDefaultParameter();
  }

  public Object getModelParameter()
  {
    return parameter;
  }

  public void setModelParameter(Object parameter)
  {
    this.parameter = parameter;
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
