package y.anim;

/**
 * Is told by an {@link AnimationPlayer} when an animation begins, when a frame
 * has been calculated and when the animation has ended, so it can repaint.
 */
public interface AnimationListener {
  /** The animation has been initialized. */
  int BEGIN = 0;
  /** A frame has been calculated. */
  int FRAME = 1;
  /** The animation has been disposed. */
  int END = 2;

  /**
   * Called by the player after each step of an animation.
   * @param type one of {@link #BEGIN}, {@link #FRAME} and {@link #END}.
   */
  void animationPerformed(int type);
}
