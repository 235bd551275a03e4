package y.layout;

import y.geom.YRectangle;

/**
 * The box and model parameter that {@link NodeLabelLayoutImpl} and
 * {@link EdgeLabelLayoutImpl} store.
 */
abstract class LabelLayoutImpl implements LabelLayout
{
  private YRectangle box = new YRectangle();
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

  public Object getModelParameter()
  {
    return parameter;
  }

  public void setModelParameter(Object parameter)
  {
    this.parameter = parameter;
  }
}
