package y.layout;

/**
 * A node label layout that stores its box, model and model parameter.
 */
public class NodeLabelLayoutImpl extends LabelLayoutImpl implements NodeLabelLayout
{
  private NodeLabelModel model;

  public NodeLabelModel getLabelModel()
  {
    return model;
  }

  /** Sets the model of the label; the parameter becomes the model's default. */
  public void setLabelModel(NodeLabelModel model)
  {
    this.model = model;
    setModelParameter(model.getDefaultParameter());
  }
}
