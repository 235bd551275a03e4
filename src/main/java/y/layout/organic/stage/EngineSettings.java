package y.layout.organic.stage;

/**
 * The settings of the interactive engine {@link InteractiveOrganicEngine}: the longest time a run may take, and the
 * quality, which sets how calm the drawing must be before the engine goes to sleep.
 */
public class EngineSettings
{
  private long maxTime = 60000;
  private double quality = 0.5;

  /** Sets the longest time a run may take, in milliseconds. Default is one minute. */
  public void setMaxTime(long maxTime)
  {
    this.maxTime = maxTime;
  }

  /** Returns the longest time a run may take, in milliseconds. */
  public long getMaxTime()
  {
    return maxTime;
  }

  /** Sets the quality between 0 and 1. Default is 0.5. */
  public void setQuality(double quality)
  {
    this.quality = quality;
  }

  /** Returns the quality. */
  public double getQuality()
  {
    return quality;
  }

  /**
   * Returns the mean movement per node and iteration, in units of the edge length, below which
   * the drawing counts as calm.
   */
  double calmMovement()
  {
    return 0.001 + 0.02 * (1 - quality);
  }
}
