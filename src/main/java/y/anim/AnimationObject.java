package y.anim;

/**
 * An animation played over a span of time: {@link #initAnimation()} once, then
 * {@link #calcFrame(double)} for each frame with a non-decreasing fraction of the
 * duration, then {@link #disposeAnimation()} once.
 */
public interface AnimationObject {
  /**
   * Prepares the animation; called once before the first frame.
   */
  void initAnimation();

  /**
   * Sets the state of the frame at the given time.
   * @param time the elapsed fraction of the duration, from 0 to 1.
   */
  void calcFrame(double time);

  /**
   * Ends the animation; called once after the last frame.
   */
  void disposeAnimation();

  /**
   * Returns the duration in milliseconds the animation should be played in.
   */
  long preferredDuration();
}
