package y.layout.organic.stage;

/**
 * A stage of the {@link OrganicMultiStageLayouter} that works on the layout state of the graph:
 * it runs once before or after the iterations, or once in each of them.
 */
public interface GraphStateStage
{
  /**
   * Runs this stage on the given graph state.
   */
  void run(LayoutContext context, LayoutGraphState graphState);
}
