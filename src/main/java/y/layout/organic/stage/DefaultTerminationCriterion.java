package y.layout.organic.stage;

/**
 * Stops a layout after a number of iterations, or earlier once the nodes hardly move
 * (min movement) or the movement has stopped falling by the given ratio (min improvement)
 * for 20 iterations. The progress is the share of the iterations done.
 * As a plugin it makes itself the criterion of the layouter.
 */
public class DefaultTerminationCriterion implements TerminationCriterion, LayouterPlugin
{
  private static final int PATIENCE = 20;

  private long maxIterations = 500;
  private double minMovement = 0.002;
  private double minImprovement = 0;
  private LayoutContext context;
  private double bestMovement;
  private int stalled;

  public void install(OrganicMultiStageLayouter layouter)
  {
    layouter.setTerminationCriterion(this);
  }

  public double computeState(LayoutContext context)
  {
    return (double) context.getIterationCount() / maxIterations;
  }

  public boolean isTerminated(LayoutContext context)
  {
    long count = context.getIterationCount();
    if (count >= maxIterations) {
      return true;
    }
    if (count == 0) {
      return false;
    }
    double movement = context.getMovement();
    if (movement < minMovement) {
      return true;
    }
    if (minImprovement > 0) {
      if (this.context != context) {
        this.context = context;
        bestMovement = Double.MAX_VALUE;
        stalled = 0;
      }
      if (movement < bestMovement * (1 - minImprovement)) {
        bestMovement = movement;
        stalled = 0;
      } else if (++stalled >= PATIENCE) {
        return true;
      }
    }
    return false;
  }

  /** Returns the largest number of iterations. Default is 500. */
  public long getMaxIterations()
  {
    return maxIterations;
  }

  /** Sets the largest number of iterations. */
  public void setMaxIterations(long maxIterations)
  {
    this.maxIterations = maxIterations;
  }

  /**
   * Sets the mean movement per node and iteration, in units of the edge length, below which
   * the layout stops. Default is 0.002.
   */
  public void setMinMovement(double minMovement)
  {
    this.minMovement = minMovement;
  }

  /**
   * Sets the ratio by which the movement must fall below its lowest value so far to count as
   * an improvement. 0 (the default) switches this test off.
   */
  public void setMinImprovement(double minImprovement)
  {
    this.minImprovement = minImprovement;
  }
}
