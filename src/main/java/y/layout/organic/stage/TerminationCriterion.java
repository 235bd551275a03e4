package y.layout.organic.stage;

/**
 * Decides when an {@link OrganicMultiStageLayouter} stops iterating.
 */
public interface TerminationCriterion
{
  /**
   * Returns the progress of the run between 0 and 1; the forces cool down as it grows.
   */
  double computeState(LayoutContext context);

  /**
   * Returns whether the run is to stop.
   */
  boolean isTerminated(LayoutContext context);
}
