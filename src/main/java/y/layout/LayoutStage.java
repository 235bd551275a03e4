package y.layout;

/**
 * A layouter that wraps another layouter, its core, and does some work
 * before and after the core runs.
 */
public interface LayoutStage extends Layouter
{
  /**
   * Returns the core layouter of this stage.
   */
  public Layouter getCoreLayouter();

  /**
   * Sets the core layouter of this stage.
   */
  public void setCoreLayouter(Layouter coreLayouter);
}
