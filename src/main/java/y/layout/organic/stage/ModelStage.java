package y.layout.organic.stage;

/**
 * An iteration stage that moves every node by the force of a model (a {@link NodeStyle}),
 * times a weight and a factor that grows with the progress of the run (the schedule).
 * The length of each move is kept in a range: relative to the force, or absolute in model units.
 */
public class ModelStage implements GraphStateStage
{
  /** The range bounds the move as a share of the force. */
  public static final byte RANGE_RELATIVE = 0;
  /** The range bounds the length of the move. */
  public static final byte RANGE_ABSOLUTE = 1;
  /** The factor grows linearly with the progress. */
  public static final byte SCHEDULE_GROWING = 0;
  /** The factor grows with the square of the progress, so the model acts when the drawing settles. */
  public static final byte SCHEDULE_COMPACTING = 1;

  private final NodeStyle model;
  private final byte range;
  private final double min;
  private final double max;
  private double weight = 1;
  private byte schedule = SCHEDULE_GROWING;
  private final NodeForce force = new NodeForce();

  /**
   * Creates a stage for the given model.
   * @param range {@link #RANGE_RELATIVE} or {@link #RANGE_ABSOLUTE}
   * @param min the shortest move
   * @param max the longest move
   */
  public ModelStage(NodeStyle model, byte range, double min, double max)
  {
    this.model = model;
    this.range = range;
    this.min = min;
    this.max = max;
  }

  /** Returns the model. */
  public NodeStyle getModel()
  {
    return model;
  }

  /** Sets the weight of the model. Default is 1. */
  public void setWeight(double weight)
  {
    this.weight = weight;
  }

  /** Sets the schedule, {@link #SCHEDULE_GROWING} (the default) or {@link #SCHEDULE_COMPACTING}. */
  public void setSchedule(byte schedule)
  {
    this.schedule = schedule;
  }

  public void run(LayoutContext context, LayoutGraphState graphState)
  {
    double progress = context.getProgress();
    double factor = weight * (schedule == SCHEDULE_COMPACTING ? progress * progress : progress);
    LayoutGraphState.NodeState[] nodes = graphState.getNodeStates();
    for (int i = 0; factor > 0 && i < nodes.length; i++) {
      force.reset();
      model.computeForce(nodes[i], context, force);
      double length = force.getLength();
      if (length > 0) {
        double step = length * factor;
        if (range == RANGE_RELATIVE) {
          step = Math.max(min * length, Math.min(max * length, step));
        } else {
          step = Math.max(min, Math.min(max, step));
        }
        nodes[i].setX(nodes[i].getX() + force.getX() * step / length);
        nodes[i].setY(nodes[i].getY() + force.getY() * step / length);
      }
    }
  }
}
