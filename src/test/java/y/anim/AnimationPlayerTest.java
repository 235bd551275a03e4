/*
 * JUnit checks of AnimationPlayer and the composite animations from AnimationFactory. Each test
 * animation made by rec writes its init, each frame time and its dispose into the shared log, and
 * the tests compare slices of that log with the expected order. The log is an instance field, and
 * JUnit makes a fresh instance per test, so each test starts with an empty log; tests that run
 * several animations clear it in between.
 */
package y.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/**
 * The player plays sequences in order and concurrencies together; the rules of the
 * composites and of easing, checked frame by frame through calcFrame.
 */
public class AnimationPlayerTest {
  final List log = new ArrayList();

  /**
   * duration becomes preferredDuration, by which the composites divide time; frame times are
   * logged as double strings, so a finished frame shows as 1.0.
   */
  AnimationObject rec(final String name, final long duration) {
    return new AnimationObject() {
      public void initAnimation() { log.add("init " + name); }
      public void calcFrame(double t) { log.add(name + " " + t); }
      public void disposeAnimation() { log.add("dispose " + name); }
      public long preferredDuration() { return duration; }
    };
  }

  @Test
  public void playsSequenceInOrderAndConcurrencyTogether() {
    final AnimationPlayer player = new AnimationPlayer();
    CompositeAnimationObject seq = AnimationFactory.createLazySequence();
    seq.addAnimation(rec("a", 60));
    seq.addAnimation(rec("b", 60));
    player.animate(seq);
    // endA marks a's final frame; the entries after it show that a is disposed before b is
    // initialised.
    int endA = log.indexOf("a 1.0");
    assertTrue(log.size() > 6 && endA > 1 && "init a".equals(log.get(0)));
    assertEquals("[a 1.0, dispose a, init b]", log.subList(endA, endA + 3).toString());
    assertEquals("[b 1.0, dispose b]", log.subList(log.size() - 2, log.size()).toString());
    log.clear();
    CompositeAnimationObject con = AnimationFactory.createConcurrency();
    con.addAnimation(rec("a", 60));
    con.addAnimation(rec("b", 30));
    player.animate(con);
    // Both children of a concurrency are initialised before any frame; at the end both reach 1.0
    // and then both are disposed.
    assertEquals("[init a, init b]", log.subList(0, 2).toString());
    assertEquals("[a 1.0, b 1.0, dispose a, dispose b]", log.subList(log.size() - 4, log.size()).toString());
  }

  @Test
  public void nonBlockingPlayerReturnsAtOnce() throws Exception {
    final AnimationPlayer player = new AnimationPlayer(false);
    final CountDownLatch ended = new CountDownLatch(1);
    player.addAnimationListener(new AnimationListener() {
      public void animationPerformed(int type) {
        if (type == END) {
          ended.countDown();
        }
      }
    });
    // called on the event dispatch thread, where the frames run, so none can come before the return
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        player.animate(rec("a", 40));
        log.add("returned");
      }
    });
    // Waits up to 5 seconds for END; the log then begins with "returned", ahead of any init, and
    // ends with the dispose.
    assertTrue(ended.await(5, TimeUnit.SECONDS));
    assertEquals("returned", log.get(0));
    assertEquals("dispose a", log.get(log.size() - 1));
  }

  @Test
  public void compositeFrames() {
    CompositeAnimationObject con = AnimationFactory.createConcurrency();
    con.addAnimation(rec("a", 100));
    con.addAnimation(rec("b", 50));
    con.addAnimation(AnimationFactory.createPause(200));
    // The 200 ms pause is the longest child, so it sets the concurrency's duration.
    assertEquals(200, con.preferredDuration());
    con.initAnimation();
    con.calcFrame(0.25);
    con.calcFrame(0.5);
    // At 0.25 of 200 ms = 50 ms, a (100 ms) stands at 0.5 and b (50 ms) is already at 1.0; at 0.5,
    // 100 ms, both are at 1.0, and the pause logs nothing.
    assertEquals("[init a, init b, a 0.5, b 1.0, a 1.0, b 1.0]", log.toString());
    log.clear();
    CompositeAnimationObject seq = AnimationFactory.createLazySequence();
    seq.addAnimation(rec("a", 100));
    seq.addAnimation(rec("b", 300));
    seq.initAnimation();
    // The sequence lasts 400 ms, so 0.125 is 50 ms, half of a; 0.625 is 250 ms, past a's 100 ms,
    // so a gets 1.0 and is disposed, then b is at 150 of 300 ms = 0.5.
    seq.calcFrame(0.125);
    seq.calcFrame(0.625);
    assertEquals("[init a, a 0.5, a 1.0, dispose a, init b, b 0.5]", log.toString());
    seq.disposeAnimation();
    // Disposing the sequence early runs b's final frame at 1.0 before its dispose.
    assertEquals("[b 1.0, dispose b]", log.subList(6, 8).toString());
    log.clear();
    AnimationObject eased = AnimationFactory.createEasedAnimation(rec("e", 100));
    eased.calcFrame(0.25);
    eased.calcFrame(0.5);
    eased.calcFrame(1);
    // Easing turns 0.25 into 0.15625 and leaves 0.5 and 1 as they are; calcFrame runs here without
    // initAnimation, and the log holds no init entry.
    assertEquals("[e 0.15625, e 0.5, e 1.0]", log.toString());
  }
}
