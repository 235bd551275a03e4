package y.anim;

/**
 * An animation composed of other animations.
 * @see AnimationFactory#createConcurrency()
 * @see AnimationFactory#createLazySequence()
 */
public interface CompositeAnimationObject extends AnimationObject {
  /**
   * Adds an animation to this composite.
   */
  void addAnimation(AnimationObject ao);
}
