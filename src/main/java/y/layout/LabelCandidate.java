package y.layout;

import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * A position a label model allows for a label: the box there and the model
 * parameter that describes it.
 */
public class LabelCandidate
{
  private final YRectangle box;
  private final Object parameter;
  private final LabelLayout owner;
  private final boolean internal;
  private double overlapPenalty;

  /**
   * Creates a candidate of the given size at the given upper left corner.
   */
  public LabelCandidate(YPoint position, YDimension size, Object parameter, LabelLayout owner)
  {
    this(position, size, parameter, owner, false);
  }

  /**
   * Creates a candidate; an internal candidate lies on the element it labels.
   */
  public LabelCandidate(YPoint position, YDimension size, Object parameter, LabelLayout owner,
                        boolean internal)
  {
    this.box = new YRectangle(position, size);
    this.parameter = parameter;
    this.owner = owner;
    this.internal = internal;
  }

  /** Returns the box of the label at this position. */
  public YRectangle getBoundingBox()
  {
    return box;
  }

  /** Returns the model parameter of this position. */
  public Object getModelParameter()
  {
    return parameter;
  }

  /** Returns the label this candidate belongs to. */
  public LabelLayout getOwner()
  {
    return owner;
  }

  /** Returns whether the candidate lies on the element it labels. */
  public boolean isInternal()
  {
    return internal;
  }

  /** Returns the penalty for the overlaps of this candidate. */
  public double getOverlapPenalty()
  {
    return overlapPenalty;
  }

  /** Sets the penalty for the overlaps of this candidate. */
  public void setOverlapPenalty(double penalty)
  {
    this.overlapPenalty = penalty;
  }

  /** Moves the owner to this position by setting its model parameter. */
  public void propagate()
  {
    owner.setModelParameter(parameter);
  }

  public String toString()
  {
    return "LabelCandidate[" + box + "]";
  }
}
