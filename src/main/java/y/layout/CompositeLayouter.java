package y.layout;

/**
 * A layouter made of a stage and the layouter that the stage wraps.
 */
public class CompositeLayouter implements Layouter
{
  private final LayoutStage stage;

  /**
   * Creates a layouter that runs the given stage around the given core.
   */
  public CompositeLayouter(LayoutStage stage, Layouter core)
  {
    this.stage = stage;
    stage.setCoreLayouter(core);
  }

  public boolean canLayout(LayoutGraph graph)
  {
    return stage.canLayout(graph);
  }

  public void doLayout(LayoutGraph graph)
  {
    stage.doLayout(graph);
  }
}
