package y.layout;

/**
 * Base class of layout stages: holds the core layouter and hands on to it.
 */
public abstract class AbstractLayoutStage implements LayoutStage
{
  private Layouter coreLayouter;

  /**
   * Creates a stage without core layouter.
   */
  public AbstractLayoutStage()
  {
  }

  /**
   * Creates a stage with the given core layouter.
   */
  public AbstractLayoutStage(Layouter coreLayouter)
  {
    this.coreLayouter = coreLayouter;
  }

  public Layouter getCoreLayouter()
  {
    return coreLayouter;
  }

  public void setCoreLayouter(Layouter coreLayouter)
  {
    this.coreLayouter = coreLayouter;
  }

  /**
   * Returns whether the core layouter can lay out the graph; <code>true</code> if there is none.
   */
  protected boolean canLayoutCore(LayoutGraph graph)
  {
    return coreLayouter == null || coreLayouter.canLayout(graph);
  }

  /**
   * Runs the core layouter on the graph, if there is one.
   */
  protected void doLayoutCore(LayoutGraph graph)
  {
    if (coreLayouter != null) {
      coreLayouter.doLayout(graph);
    }
  }
}
