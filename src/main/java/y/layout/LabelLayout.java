package y.layout;

import y.geom.YRectangle;

/**
 * The geometry of a label: its box and the parameter of its label model
 * that places the box.
 */
public interface LabelLayout
{
  /** Returns the bounding box of the label. */
  public YRectangle getBox();

  /** Returns the model parameter that describes the position of the label. */
  public Object getModelParameter();

  /** Sets the model parameter that describes the position of the label. */
  public void setModelParameter(Object parameter);
}
