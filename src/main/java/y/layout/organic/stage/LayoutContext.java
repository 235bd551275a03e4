package y.layout.organic.stage;

import y.util.YRandom;

/**
 * The context of one run of an {@link OrganicMultiStageLayouter}: the graph state, the layouter,
 * the current iteration, the progress reported by the termination criterion and the movement of
 * the last iteration. It also serves as the statistics of the run.
 */
public class LayoutContext
{
  private final LayoutGraphState graphState;
  private final OrganicMultiStageLayouter layouter;
  private final boolean incremental;
  private final YRandom random = new YRandom(42);
  private int iteration = -1;
  private double progress;
  private double movement;

  /**
   * Creates the context of a run on the given state.
   * @param incremental whether the layout starts from the current positions
   */
  public LayoutContext(LayoutGraphState graphState, OrganicMultiStageLayouter layouter, boolean incremental)
  {
    this.graphState = graphState;
    this.layouter = layouter;
    this.incremental = incremental;
  }

  /** Returns the state of the graph that is laid out. */
  public LayoutGraphState getGraphState()
  {
    return graphState;
  }

  /** Returns the layouter of this run. */
  public OrganicMultiStageLayouter getLayouter()
  {
    return layouter;
  }

  /** Returns whether the layout starts from the current positions. */
  public boolean isIncremental()
  {
    return incremental;
  }

  /** Returns the random generator of this run; it is seeded, so runs repeat. */
  public YRandom getRandom()
  {
    return random;
  }

  /** Returns the number of the current iteration, starting at 0, or -1 before the first. */
  public int getIteration()
  {
    return iteration;
  }

  /** Sets the number of the iteration that begins. */
  public void setIteration(int iteration)
  {
    this.iteration = iteration;
  }

  /** Returns how many iterations have been run. */
  public long getIterationCount()
  {
    return iteration + 1;
  }

  /** Returns the progress of the run between 0 (start) and 1 (end). */
  public double getProgress()
  {
    return progress;
  }

  /** Sets the state of the termination criterion, that is the progress of the run. */
  public void setTerminationState(double progress)
  {
    this.progress = Math.max(0, Math.min(1, progress));
  }

  /** Returns the mean distance a node moved in the last iteration, in units of the edge length. */
  public double getMovement()
  {
    return movement;
  }

  /** Sets the mean movement of the last iteration. */
  public void setMovement(double movement)
  {
    this.movement = movement;
  }
}
