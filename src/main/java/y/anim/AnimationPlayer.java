package y.anim;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.Timer;

/**
 * Plays animations over their preferred duration, frame by frame, and tells its
 * listeners after each step so that they can repaint. Frames are calculated on the
 * event dispatch thread. A blocking player returns from {@link #animate(AnimationObject)}
 * when the animation has ended, a non-blocking one at once.
 */
public class AnimationPlayer {
  /** Milliseconds between two frames. */
  private static final int FRAME_DELAY = 20;

  private final boolean blocking;
  private final List listeners = new ArrayList();

  /**
   * Creates a blocking player.
   */
  public AnimationPlayer() {
    this(true);
  }

  /**
   * Creates a player that blocks in <code>animate</code> or not.
   */
  public AnimationPlayer(boolean blocking) {
    this.blocking = blocking;
  }

  /**
   * Adds a listener that is told of each step of the animations played.
   */
  public void addAnimationListener(AnimationListener listener) {
    listeners.add(listener);
  }

  /**
   * Plays the given animation: initializes it, calculates its frames from time 0 to 1
   * as the time passes, and disposes it.
   */
  public void animate(AnimationObject ao) {
    final Play play = new Play(ao);
    if (!blocking) {
      final Timer timer = new Timer(FRAME_DELAY, null);
      timer.setRepeats(false);
      timer.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          play.run();
          if (play.state != AnimationListener.END) {
            timer.restart();
          }
        }
      });
      timer.start();
      return;
    }
    boolean interrupted = false;
    while (play.state != AnimationListener.END) {
      if (EventQueue.isDispatchThread()) {
        play.run();
        // the event queue waits until animate returns, so the repaints asked for are done now
        RepaintManager.currentManager((JComponent) null).paintDirtyRegions();
      } else {
        try {
          EventQueue.invokeAndWait(play);
        } catch (InterruptedException e) {
          interrupted = true;
          play.toEnd = true;
        } catch (InvocationTargetException e) {
          final Throwable cause = e.getTargetException();
          if (cause instanceof Error) {
            throw (Error) cause;
          }
          throw (RuntimeException) cause;
        }
      }
      if (play.state != AnimationListener.END) {
        try {
          Thread.sleep(FRAME_DELAY);
        } catch (InterruptedException e) {
          interrupted = true;
          play.toEnd = true;
        }
      }
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }

  private void fire(int type) {
    for (int i = 0; i < listeners.size(); i++) {
      ((AnimationListener) listeners.get(i)).animationPerformed(type);
    }
  }

  /**
   * One step of a played animation per run: the first inits it, each calculates the
   * frame of the time passed, the one that reaches time 1 disposes it.
   */
  private final class Play implements Runnable {
    private final AnimationObject ao;
    /** The last step done: BEGIN before the first, END after the last. */
    int state = AnimationListener.BEGIN;
    /** Whether the next frame is the last, whatever the time. */
    boolean toEnd;
    private long start = -1;
    private long duration;

    Play(AnimationObject ao) {
      this.ao = ao;
    }

    public void run() {
      if (state == AnimationListener.END) {
        return;
      }
      if (start < 0) {
        ao.initAnimation();
        duration = ao.preferredDuration();
        start = System.currentTimeMillis();
        fire(AnimationListener.BEGIN);
      }
      final long elapsed = System.currentTimeMillis() - start;
      final double time = toEnd || elapsed >= duration ? 1 : elapsed / (double) duration;
      ao.calcFrame(time);
      state = AnimationListener.FRAME;
      fire(AnimationListener.FRAME);
      if (time >= 1) {
        ao.disposeAnimation();
        state = AnimationListener.END;
        fire(AnimationListener.END);
      }
    }
  }
}
