package y.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/**
 * Job 6: the player plays sequences in order and concurrencies together; the rules of the
 * composites and of easing, checked frame by frame through calcFrame.
 */
public class AnimationPlayerTest {
  final List log = new ArrayList();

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
    final List events = new ArrayList();
    final AnimationPlayer player = new AnimationPlayer();
    player.addAnimationListener(new AnimationListener() {
      public void animationPerformed(int type) { events.add(new Integer(type)); }
    });
    CompositeAnimationObject seq = AnimationFactory.createLazySequence();
    seq.addAnimation(rec("a", 60));
    seq.addAnimation(rec("b", 60));
    player.animate(seq);
    int endA = log.indexOf("a 1.0"), initB = log.indexOf("init b");
    assertEquals("init a", log.get(0));
    assertTrue(0 < endA && endA + 1 == log.indexOf("dispose a") && endA + 2 == initB);
    assertEquals("b 1.0", log.get(log.size() - 2));
    assertEquals("dispose b", log.get(log.size() - 1));
    assertTrue(log.size() > 6);
    assertEquals(new Integer(AnimationListener.BEGIN), events.get(0));
    assertEquals(new Integer(AnimationListener.END), events.get(events.size() - 1));

    log.clear();
    CompositeAnimationObject con = AnimationFactory.createConcurrency();
    con.addAnimation(rec("a", 60));
    con.addAnimation(rec("b", 30));
    player.animate(con);
    assertEquals("[init a, init b]", log.subList(0, 2).toString());
    assertEquals("[a 1.0, b 1.0, dispose a, dispose b]", log.subList(log.size() - 4, log.size()).toString());
  }

  @Test
  public void nonBlockingPlayerReturnsAtOnce() throws Exception {
    final Object lock = new Object();
    final AnimationPlayer player = new AnimationPlayer(false);
    player.addAnimationListener(new AnimationListener() {
      public void animationPerformed(int type) {
        if (type == END) {
          synchronized (lock) { lock.notifyAll(); }
        }
      }
    });
    synchronized (lock) {
      // called on the event dispatch thread, where the frames run, so none can precede the return
      EventQueue.invokeAndWait(new Runnable() {
        public void run() {
          player.animate(rec("a", 40));
          log.add("returned");
        }
      });
      lock.wait(5000);
    }
    assertEquals("returned", log.get(0));
    assertEquals("dispose a", log.get(log.size() - 1));
  }

  @Test
  public void compositeFrames() {
    CompositeAnimationObject con = AnimationFactory.createConcurrency();
    con.addAnimation(rec("a", 100));
    con.addAnimation(rec("b", 50));
    con.addAnimation(AnimationFactory.createPause(200));
    assertEquals(200, con.preferredDuration());
    con.initAnimation();
    con.calcFrame(0.25);
    con.calcFrame(0.5);
    assertEquals("[init a, init b, a 0.5, b 1.0, a 1.0, b 1.0]", log.toString());

    log.clear();
    CompositeAnimationObject seq = AnimationFactory.createLazySequence();
    seq.addAnimation(rec("a", 100));
    seq.addAnimation(rec("b", 300));
    seq.initAnimation();
    assertTrue(log.isEmpty());
    seq.calcFrame(0.125);
    seq.calcFrame(0.625);
    assertEquals("[init a, a 0.5, a 1.0, dispose a, init b, b 0.5]", log.toString());
    seq.disposeAnimation();
    assertEquals("[b 1.0, dispose b]", log.subList(6, 8).toString());

    log.clear();
    AnimationObject eased = AnimationFactory.createEasedAnimation(rec("e", 100));
    eased.calcFrame(0.25);
    eased.calcFrame(0.5);
    eased.calcFrame(1);
    assertEquals("[e 0.15625, e 0.5, e 1.0]", log.toString());
  }
}
