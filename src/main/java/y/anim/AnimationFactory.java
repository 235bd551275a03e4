package y.anim;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates composite, pausing and eased animations.
 */
public final class AnimationFactory {
  private AnimationFactory() {
  }

  /**
   * Returns a composite whose animations all start together; each runs over its own
   * duration, and the composite lasts as long as the longest of them.
   */
  public static CompositeAnimationObject createConcurrency() {
    return new Concurrency();
  }

  /**
   * Returns a composite whose animations run one after another; each is initialized
   * only when its turn comes and disposed before the next one is initialized.
   * The composite lasts as long as the sum of their durations.
   */
  public static CompositeAnimationObject createLazySequence() {
    return new LazySequence();
  }

  /**
   * Returns an animation that does nothing for the given time in milliseconds.
   */
  public static AnimationObject createPause(final long duration) {
    return new AnimationObject() {
      public void initAnimation() {
      }

      public void calcFrame(double time) {
      }

      public void disposeAnimation() {
      }

      public long preferredDuration() {
        return duration;
      }
    };
  }

  /**
   * Returns an animation that plays the given one slowly at first, faster in the middle
   * and slowly again towards its end. It starts at 0 and ends at 1 just as the given one.
   */
  public static AnimationObject createEasedAnimation(final AnimationObject ao) {
    return new AnimationObject() {
      public void initAnimation() {
        ao.initAnimation();
      }

      public void calcFrame(double time) {
        ao.calcFrame(time * time * (3 - 2 * time));
      }

      public void disposeAnimation() {
        ao.disposeAnimation();
      }

      public long preferredDuration() {
        return ao.preferredDuration();
      }
    };
  }

  /**
   * Holds the animations of a composite.
   */
  private abstract static class Composite implements CompositeAnimationObject {
    final List animations = new ArrayList();

    public void addAnimation(AnimationObject ao) {
      animations.add(ao);
    }

    public void initAnimation() {
    }

    public void disposeAnimation() {
    }

    AnimationObject get(int i) {
      return (AnimationObject) animations.get(i);
    }
  }

  private static final class Concurrency extends Composite {
    private long duration;

    public void initAnimation() {
      duration = preferredDuration();
      for (int i = 0; i < animations.size(); i++) {
        get(i).initAnimation();
      }
    }

    public void calcFrame(double time) {
      final double t = time * duration;
      for (int i = 0; i < animations.size(); i++) {
        final long d = get(i).preferredDuration();
        get(i).calcFrame(t >= d ? 1 : t / d);
      }
    }

    public void disposeAnimation() {
      for (int i = 0; i < animations.size(); i++) {
        get(i).disposeAnimation();
      }
    }

    public long preferredDuration() {
      long max = 0;
      for (int i = 0; i < animations.size(); i++) {
        max = Math.max(max, get(i).preferredDuration());
      }
      return max;
    }
  }

  private static final class LazySequence extends Composite {
    private long duration;
    /** Index of the current animation, and the time it started at. */
    private int current;
    private long start;
    private boolean running;

    public void initAnimation() {
      duration = preferredDuration();
      current = 0;
      start = 0;
      running = false;
    }

    public void calcFrame(double time) {
      final double t = time * duration;
      while (current < animations.size()) {
        final AnimationObject ao = get(current);
        if (!running) {
          ao.initAnimation();
          running = true;
        }
        final long d = ao.preferredDuration();
        if (t < start + d) {
          ao.calcFrame((t - start) / d);
          return;
        }
        ao.calcFrame(1);
        ao.disposeAnimation();
        running = false;
        start += d;
        current++;
      }
    }

    /**
     * Plays the animations not yet done to their end.
     */
    public void disposeAnimation() {
      calcFrame(1);
    }

    public long preferredDuration() {
      long sum = 0;
      for (int i = 0; i < animations.size(); i++) {
        sum += get(i).preferredDuration();
      }
      return sum;
    }
  }
}
