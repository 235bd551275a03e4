package y.layout;

import y.geom.YRectangle;

/**
 * A node label layout that stores its box, model and model parameter.
 */
public class NodeLabelLayoutImpl implements NodeLabelLayout
{
  private YRectangle box = new YRectangle();
  private NodeLabelModel model;
  private Object parameter;

  public YRectangle getBox()
  {
    return box;
  }

  /** Sets the box of the label. */
  public void setBox(YRectangle box)
  {
    this.box = box;
  }

  public NodeLabelModel getLabelModel()
  {
    return model;
  }

  /** Sets the model of the label; the parameter becomes the model's default. */
  public void setLabelModel(NodeLabelModel model)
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
}
