package y.layout.organic.stage;

/**
 * Receives a notification after each iteration of an {@link OrganicMultiStageLayouter}.
 */
public interface LayoutListener
{
  /**
   * Called when an iteration has moved the nodes.
   */
  void iterationFinished(LayoutContext context);
}
