package y.layout.organic.stage;

/**
 * A part of an {@link OrganicMultiStageLayouter} (forces, stages or criteria) that registers
 * itself with the layouter when it is added.
 */
public interface LayouterPlugin
{
  /**
   * Registers this plugin with the given layouter.
   */
  void install(OrganicMultiStageLayouter layouter);
}
