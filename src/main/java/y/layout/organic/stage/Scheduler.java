package y.layout.organic.stage;

import java.util.List;

/**
 * Runs one iteration of an {@link OrganicMultiStageLayouter}: it lets the
 * {@link ComponentSelector} choose the nodes and the {@link StepHandler} move them.
 */
public interface Scheduler
{
  /** Sets the {@link LayoutListener}s to notify after each iteration. */
  void setListeners(List listeners);

  /** Sets the selector that chooses the nodes of an iteration. */
  void setSelector(ComponentSelector selector);

  /** Sets the handler that computes and applies the steps of the nodes. */
  void setStepHandler(StepHandler stepHandler);

  /** Prepares this scheduler for a run. */
  void initialize();

  /** Runs one iteration. */
  void runIteration(LayoutContext context);
}
