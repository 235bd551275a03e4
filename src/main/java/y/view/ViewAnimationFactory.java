package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import y.anim.AnimationFactory;
import y.anim.AnimationObject;
import y.anim.AnimationPlayer;
import y.anim.CompositeAnimationObject;
import y.base.EdgeCursor;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.util.Value;
import y.util.Value2D;
import y.util.Value2DSettable;
import y.util.ValueSettable;
import y.view.ViewAnimationSupport.ApplyEdgeEffect;
import y.view.ViewAnimationSupport.ApplyNodeEffect;
import y.view.ViewAnimationSupport.BlinkAnimation;
import y.view.ViewAnimationSupport.BlurAnimation;
import y.view.ViewAnimationSupport.CameraMove;
import y.view.ViewAnimationSupport.CameraPosition;
import y.view.ViewAnimationSupport.DefaultPosition;
import y.view.ViewAnimationSupport.DefaultValue;
import y.view.ViewAnimationSupport.DrawableWrapper;
import y.view.ViewAnimationSupport.EdgeDrawable;
import y.view.ViewAnimationSupport.EdgeFadeAnimation;
import y.view.ViewAnimationSupport.EdgePairEffect;
import y.view.ViewAnimationSupport.EdgeRealizerEffect;
import y.view.ViewAnimationSupport.EdgeRealizerWrapper;
import y.view.ViewAnimationSupport.EdgeTraverseAnimation;
import y.view.ViewAnimationSupport.EffectListener;
import y.view.ViewAnimationSupport.EmptyStep;
import y.view.ViewAnimationSupport.FadeAnimation;
import y.view.ViewAnimationSupport.FadeFactor;
import y.view.ViewAnimationSupport.HighQualityFadeAnimation;
import y.view.ViewAnimationSupport.ImplodeAnimation;
import y.view.ViewAnimationSupport.LabelVisibility;
import y.view.ViewAnimationSupport.LabelWrapper;
import y.view.ViewAnimationSupport.MorphAnimation;
import y.view.ViewAnimationSupport.MoveAnimation;
import y.view.ViewAnimationSupport.NodeRealizerEffect;
import y.view.ViewAnimationSupport.NodeRealizerPath;
import y.view.ViewAnimationSupport.NodeRealizerWrapper;
import y.view.ViewAnimationSupport.PathTraversal;
import y.view.ViewAnimationSupport.ResizeAnimation;
import y.view.ViewAnimationSupport.ScaleAnimation;
import y.view.ViewAnimationSupport.VisibilityFactor;
import y.view.ViewAnimationSupport.WhirlAngle;
import y.view.ViewAnimationSupport.WhirlRange;
import y.view.ViewAnimationSupport.ZoomAnimation;

import static y.view.ViewAnimationSupport.NO_TARGET;
import static y.view.ViewAnimationSupport.createImage;
import static y.view.ViewAnimationSupport.wrap;

/**
 * Factory for animations of drawables, node realizers, edge realizers, labels
 * and the camera of a Graph2DView.
 * Realizer animations take a StructuralEffect that determines the state of the
 * animated realizer at the end of the animation.
 */
public class ViewAnimationFactory
{

  AnimationQuality quality;
  Graph2DView view;
  Graph2DViewRepaintManager repaintManager;

  /** The quality that selects the high quality variants of fade and whirl animations.
   * @see #setQuality(AnimationQuality)
   */
  public final static AnimationQuality HIGH_QUALITY = new AnimationQuality();
  /** The default quality.
   * @see #setQuality(AnimationQuality)
   */
  public final static AnimationQuality DEFAULT = new AnimationQuality();
  /** The quality that favours performance over rendering quality.
   * @see #setQuality(AnimationQuality)
   */
  public final static AnimationQuality HIGH_PERFORMANCE = new AnimationQuality();

  /** The node order derived from the nodes' horizontal position, from left to right.
   */
  public final static NodeOrder LEFT_TO_RIGHT = new LinearNodeOrder();

  /** The node order derived from the nodes' horizontal position, from right to left.
   */
  public final static NodeOrder RIGHT_TO_LEFT = new LinearNodeOrder(true);

  /** The node order derived from a node's angle to the graph center in clockwise order.
   */
  public final static NodeOrder CLOCKWISE = new CircularNodeOrder();

  /** The node order derived from a node's angle to the graph center in
   * counter-clockwise order.
   */
  public final static NodeOrder COUNTER_CLOCKWISE = new CircularNodeOrder(true);

  /**
   * This effect resets the visibility of an animated realizer to the
   * visibility it had when the animation was created.
   */
  public final static StructuralEffect RESET_EFFECT = new StructuralEffect() {
    EffectListener createEdgeEffect(final EdgeRealizer er) {
      return new EdgeRealizerEffect(er, er.isVisible());
    }

    EffectListener createEdgePairEffect(EdgeRealizer er, EdgeRealizer er2) {
      return null;
    }

    EffectListener createNodeEffect(NodeRealizer nr) {
      return new NodeRealizerEffect(nr, nr.isVisible());
    }

    EffectListener createEffect() {
      return null;
    }
  };

  /**
   * This effect simulates a structural change without applying it to the graph.
   */
  public final static StructuralEffect SIMULATE_EFFECT = new StructuralEffect() {
    private final EmptyStep emptyStep = new EmptyStep();

    EffectListener createEdgeEffect(final EdgeRealizer er) {
      return new EdgeRealizerEffect(er, false);
    }

    EffectListener createEdgePairEffect(EdgeRealizer er, EdgeRealizer er2) {
      return new EdgePairEffect(er, er2);
    }

    EffectListener createNodeEffect(NodeRealizer nr) {
      return new NodeRealizerEffect(nr, false);
    }

    EffectListener createEffect() {
      return emptyStep;
    }
  };

  /**
   * This effect applies a structural change to the graph.
   */
  public final static StructuralEffect APPLY_EFFECT = new StructuralEffect() {
    private final EmptyStep emptyStep = new EmptyStep();

    EffectListener createEdgeEffect(final EdgeRealizer er) {
      return new ApplyEdgeEffect(er);
    }

    EffectListener createEdgePairEffect(EdgeRealizer er, EdgeRealizer er2) {
      return new EdgePairEffect(er, er2);
    }

    EffectListener createNodeEffect(NodeRealizer nr) {
      return new ApplyNodeEffect(nr);
    }

    EffectListener createEffect() {
      return emptyStep;
    }
  };

  /**
   * Creates a new <code>ViewAnimationFactory</code> instance for the given
   * <code>Graph2DView</code>. The factory has no repaint manager.
   * @param view the associate <code>Graph2DView</code> for this factory instance.
   * @see #ViewAnimationFactory(Graph2DViewRepaintManager)
   * @see Graph2DViewRepaintManager   
   */
  public ViewAnimationFactory(Graph2DView view) {
    this.view = view;
    this.repaintManager = null;
    this.quality = DEFAULT;
  }

  /**
   * Creates a new <code>ViewAnimationFactory</code> instance for the given
   * <code>Graph2DViewRepaintManager</code> and its view.
   * @param repaintManager the repaint manager used to repaint the associated <code>Graph2DView</code>.
   * @see Graph2DViewRepaintManager     
   */
  public ViewAnimationFactory(Graph2DViewRepaintManager repaintManager) {
    this.view = repaintManager.getView();
    this.repaintManager = repaintManager;
    this.quality = DEFAULT;
  }

  /**
   * Gets the quality of the created animations.
   * @return HIGH_QUALITY, DEFAULT or HIGH_PERFORMANCE.
   * @see #setQuality(AnimationQuality)
   * @see #HIGH_QUALITY
   * @see #DEFAULT
   * @see #HIGH_PERFORMANCE
   */
  public AnimationQuality getQuality() {
    return quality;
  }

  /**
   * Sets the quality of the created animations.
   * @param newQuality the new quality to use {@link #HIGH_QUALITY},
   *        {@link #DEFAULT} or {@link #HIGH_PERFORMANCE}.
   * @throws IllegalArgumentException quality is <code>null</code>.
   * @see #getQuality()
   * @see #HIGH_QUALITY
   * @see #DEFAULT
   * @see #HIGH_PERFORMANCE
   */
  public void setQuality(AnimationQuality newQuality) {
    if (newQuality == null) {
      throw new IllegalArgumentException("quality = null");
    }
    this.quality = newQuality;
  }

  /**
   * Returns the <code>Graph2DView</code> instance associated with this factory instance.
   */
  public Graph2DView getView() {
    return view;
  }

  /**
   * Gets the <code>Graph2DViewRepaintManager</code> associated with this factory.
   * @see #ViewAnimationFactory(Graph2DViewRepaintManager)
   * @see Graph2DViewRepaintManager
   * @return the <code>Graph2DViewRepaintManager</code> or <code>null</code> if no
   *         manager is associated.
   */
  public Graph2DViewRepaintManager getRepaintManager() {
    return repaintManager;
  }

  /**
   * Returns the graph of the view.
   */
  private Graph2D getGraph() {
    return view.getGraph2D();
  }

  /**
   * Returns an animation that blurs in the given <code>Drawable</code>.
   * @see #fadeIn(Drawable, long)
   * @param drawable the drawable item that will be blurred in.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject blurIn(Drawable drawable, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }
    VisibilityFactor factor = new VisibilityFactor(true);
    return new BlurAnimation(wrap(drawable), getGraph(), factor, factor, true,
                             null, preferredDuration, repaintManager);
  }

  /**
   * Returns an animation that blurs out the given <code>Drawable</code>.
   * @see #fadeOut(Drawable, long)
   * @param drawable the drawable item that will be blurred out.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject blurOut(Drawable drawable, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }
    VisibilityFactor factor = new VisibilityFactor(false);
    return new BlurAnimation(wrap(drawable), getGraph(), factor, factor, false,
                             null, preferredDuration, repaintManager);
  }

  /**
   * Returns an animation that fades in the given <code>Drawable</code>.
   * @see #blurIn(Drawable, long)
   * @param drawable the drawable item that will be faded-in.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject fadeIn(Drawable drawable, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }
    FadeFactor factor = new FadeFactor(true);
    if (quality == HIGH_QUALITY) {
      return new HighQualityFadeAnimation(wrap(drawable), getGraph(), factor,
                                          null, preferredDuration,
                                          repaintManager);
    } else {
      return new FadeAnimation(wrap(drawable), getGraph(), factor, null,
                               preferredDuration, repaintManager);
    }
  }

  /**
   * Returns an animation that fades out the given <code>Drawable</code>.
   * @see #blurOut(Drawable, long)
   * @param drawable the drawable item that will be faded-out.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject fadeOut(Drawable drawable, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }
    FadeFactor factor = new FadeFactor(false);
    if (quality == HIGH_QUALITY) {
      return new HighQualityFadeAnimation(wrap(drawable), getGraph(), factor,
                                          null, preferredDuration,
                                          repaintManager);
    } else {
      return new FadeAnimation(wrap(drawable), getGraph(), factor, null,
                               preferredDuration, repaintManager);
    }
  }

  /**
   * Creates an animation that depicts the given <code>Drawable</code>
   * to appear by imploding it.
   * @see #explode(Drawable, long)
   * @param drawable the drawable item that will implode.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0
   * @return the animation.
   */
  public AnimationObject implode(Drawable drawable, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }
    return new ImplodeAnimation(wrap(drawable), getGraph(), true, null,
                                preferredDuration, repaintManager);
  }

  /**
   * Creates an animation that depicts the given <code>Drawable</code>
   * to disappear by exploding it.
   * @see #implode(Drawable, long)
   * @param drawable the drawable item that will explode.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject explode(Drawable drawable, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }
    return new ImplodeAnimation(wrap(drawable), getGraph(), false, null,
                                preferredDuration, repaintManager);
  }

  /**
   * Returns an animation that brings the given <code>Drawable</code>
   * to appear by whirling and fading-in.
   * @see #blurIn(Drawable, long)
   * @param drawable the drawable item that will whirl-in and fade in.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject whirlIn(Drawable drawable, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }

    FadeFactor factor = new FadeFactor(
        new VisibilityFactor(true), new WhirlAngle(Math.PI * 10),
        DefaultPosition.START, new WhirlRange(0, 1));

    if (quality == HIGH_QUALITY) {
      return new HighQualityFadeAnimation(wrap(drawable), getGraph(), factor,
                                          null, preferredDuration,
                                          repaintManager);
    } else {
      return new FadeAnimation(wrap(drawable), getGraph(), factor, null,
                               preferredDuration, repaintManager);
    }
  }

  /**
   * Creates an animation that depicts the given <code>Drawable</code>
   * to disappear by whirling on-spot and fading-out.
   * @see #blurOut(Drawable, long)
   * @param drawable the drawable item that will whirl-out.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject whirlOut(Drawable drawable, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }

    FadeFactor factor = new FadeFactor(
        new VisibilityFactor(false), new WhirlAngle(Math.PI * 10),
        DefaultPosition.START, new WhirlRange(1, 0));

    if (quality == HIGH_QUALITY) {
      return new HighQualityFadeAnimation(wrap(drawable), getGraph(), factor,
                                          null, preferredDuration,
                                          repaintManager);
    } else {
      return new FadeAnimation(wrap(drawable), getGraph(), factor, null,
                               preferredDuration, repaintManager);
    }
  }

  /**
   * Creates a fade animation for the drawable; missing factors get default values.
   */
  private AnimationObject createAnimation(Drawable drawable, Value sourceFactor, Value targetFactor,
                                          Value2D sourcePositionFactor, Value2D targetPositionFactor,
                                          ValueSettable sizeFactor, long preferredDuration) {
    if (sourceFactor == null) {
      sourceFactor = DefaultValue.START;
    }
    if (targetFactor == null) {
      targetFactor = DefaultValue.END;
    }
    if (sourcePositionFactor == null) {
      sourcePositionFactor = DefaultPosition.START;
    }
    if (targetPositionFactor == null) {
      targetPositionFactor = DefaultPosition.END;
    }

    if (quality == HIGH_QUALITY) {
      return new HighQualityFadeAnimation(wrap(drawable), getGraph(), sourceFactor, targetFactor,
                          sourcePositionFactor,
                          targetPositionFactor, sizeFactor, null,
                          preferredDuration, repaintManager);
    } else {
      return new FadeAnimation(wrap(drawable), getGraph(), sourceFactor, targetFactor,
                           sourcePositionFactor,
                           targetPositionFactor, sizeFactor, null,
                           preferredDuration, repaintManager);

    }
  }

  /**
   * Returns an animation that moves the given drawable along a given path.
   * @param orient specifies if the drawable will be reoriented along the path's direction.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0.
   * @see Drawable
   */
  public AnimationObject traversePath(GeneralPath path, boolean orient,
                                      Drawable drawable,
                                      long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }

    return traversePath(path, orient, drawable, false, false,
                        preferredDuration);
  }

  /**
   * Returns an animation that moves the given drawable along a given path.
   * The drawable is added to the graph while the animation runs and removed at its end.
   * @param orient specifies if the drawable will be reoriented along the path's direction.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0.
   * @see Drawable
   */
  public AnimationObject traversePath(GeneralPath path, boolean orient, Drawable drawable,
                                 boolean applyPathSource, boolean fadeInOut, long preferredDuration) {

    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }

    final DrawableWrapper wrapper =
        new DrawableWrapper(wrap(drawable), fadeInOut);
    final AnimationObject anim =
        new PathTraversal(
            path, orient, wrapper.getLocation(), applyPathSource ? wrapper.getSize() : NO_TARGET, new EffectListener() {
          public void start() {
            getGraph().addDrawable(wrapper);
            if (repaintManager != null) {
              repaintManager.add(wrapper);
            }
          }


          public void end() {
            if (repaintManager != null) {
              repaintManager.remove(wrapper);
            }
            getGraph().removeDrawable(wrapper);
          }
        }, preferredDuration);
    return anim;
  }

  /**
   * Returns an animation that moves the given node <code>NodeRealizer</code>
   * from its current position to the specified coordinates.
   */
  public AnimationObject move(NodeRealizer nr, Value2D targetPos,
                         StructuralEffect effect, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }
    return new MoveAnimation(nr, targetPos, effect.createEffect(),
                             preferredDuration, repaintManager);
  }

  /**
   * Returns an animation that moves the given node
   * <code>NodeRealizer</code> instances to the passed coordinates.
   * The moves happen concurrently and share the same duration.
   * @throws IllegalArgumentException the array lengths differ or preferredDuration < 0
   */
  public AnimationObject move(NodeRealizer[] nr, Value2D[] targetPos,
                              StructuralEffect effect, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }
    if (nr.length != targetPos.length) {
      throw new IllegalArgumentException("array lengths do not match");
    }
    final CompositeAnimationObject co =
        AnimationFactory.createConcurrency();
    for (int i = 0; i < nr.length; ++i) {
      co.addAnimation(new MoveAnimation(nr[i],targetPos[i],effect.createEffect(),preferredDuration, repaintManager));
    }
    return co;
  }

  /**
   * Returns an animation that morphs the specified source node to look like
   * the specified target node.
   */
  public AnimationObject morph(NodeRealizer source, NodeRealizer target,
                                 StructuralEffect effect, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }
    return new MorphAnimation(source, target, effect.createEffect(),
                              preferredDuration, repaintManager);
  }

  /**
   * Returns an animation that resizes the specified node
   * from its current size to the specified size.
   */
  public AnimationObject resize(NodeRealizer nr, Value2D targetSize,
                                StructuralEffect effect, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }
    return new ResizeAnimation(nr, targetSize, effect.createEffect(), preferredDuration, repaintManager);
  }

  /**
   * Returns an animation that scales the specified node realizer by the specified
   * factor.
   */
  public AnimationObject scale(NodeRealizer nr, Value2D factor,
                               StructuralEffect effect, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }
    return new ScaleAnimation(nr, factor, effect.createEffect(), preferredDuration, repaintManager);
  }

  /**
   * Returns an animation that lets the specified node blink.
   * @param nr the <code>NodeRealizer</code> to blink.
   * @param durationPerBlink the desired duration in ms.
   */
  public AnimationObject blink(NodeRealizer nr, long durationPerBlink) {
    if (durationPerBlink < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + durationPerBlink + " < 0");
    }
    return new BlinkAnimation(nr, durationPerBlink, repaintManager);
  }


  /**
   * Returns an animation that makes the given node <code>NodeRealizer</code>
   * appear by blurring in. The node is visible at the end of the animation.
   * @see #fadeIn(NodeRealizer, long)
   * @param nr the <code>NodeRealizer</code> to blur in.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject blurIn(NodeRealizer nr, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }

    VisibilityFactor factor = new VisibilityFactor(true);
    return new BlurAnimation(new NodeRealizerWrapper(nr), getGraph(), factor,
                             factor, true, new NodeRealizerEffect(nr, true),
                             preferredDuration, repaintManager);
  }

  /**
   * Returns an animation that makes the given node <code>NodeRealizer</code>
   * disappear by blurring out.
   * @see #fadeOut(NodeRealizer, StructuralEffect, long)
   * @param nr the <code>NodeRealizer</code> to blur out.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject blurOut(NodeRealizer nr, StructuralEffect effect, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }

    VisibilityFactor factor = new VisibilityFactor(false);
    return new BlurAnimation(new NodeRealizerWrapper(nr), getGraph(), factor,
                             factor, false, effect.createNodeEffect(nr), preferredDuration, repaintManager);
  }

  /**
   * Creates an animation that depicts the given node
   * <code>NodeRealizer</code> to appear by imploding it.
   * @see #explode(NodeRealizer,StructuralEffect, long)
   * @param nr the <code>NodeRealizer</code> to implode.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0
   * @return the animation.
   */
  public AnimationObject implode(NodeRealizer nr, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException("preferredDuration  = " + preferredDuration + " < 0");
    }
    return new ImplodeAnimation(new NodeRealizerWrapper(nr), getGraph(), true, new NodeRealizerEffect(nr, true),
                                preferredDuration, repaintManager);
  }

  /**
   * Creates an animation that depicts the given node <code>NodeRealizer</code>
   * to disappear by exploding it.
   * @see #implode(NodeRealizer, long)
   * @param nr the <code>NodeRealizer</code> to explode.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject explode(NodeRealizer nr, StructuralEffect effect, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }
    return new ImplodeAnimation(new NodeRealizerWrapper(nr), getGraph(),
                                false, effect.createNodeEffect(nr), preferredDuration, repaintManager);
  }

  /**
   * Returns an animation that makes the given node <code>NodeRealizer</code>
   * appear by fading-in. The node is visible at the end of the animation.
   * @see #blurIn(NodeRealizer, long)
   * @param nr the <code>NodeRealizer</code> to fade in.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject fadeIn(NodeRealizer nr, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }

    FadeFactor factor = new FadeFactor(true);
    if (quality == HIGH_QUALITY) {
      return new HighQualityFadeAnimation(new NodeRealizerWrapper(nr), getGraph(), factor,
                                          new NodeRealizerEffect(nr, true), preferredDuration,
                                          repaintManager);
    } else {
      return new FadeAnimation(new NodeRealizerWrapper(nr), getGraph(), factor,
                               new NodeRealizerEffect(nr, true), preferredDuration, repaintManager);
    }
  }

  /**
   * Returns an animation that makes the specified node <code>NodeRealizer</code>
   * disappear by fading-out.
   * @see #blurOut(NodeRealizer, StructuralEffect, long)
   * @param nr the <code>NodeRealizer</code> to fade out.
   * @param preferredDuration the desired duration in ms.
   * @param effect the structural effect that determines the node's state at the end of the animation.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject fadeOut(NodeRealizer nr, StructuralEffect effect, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException("preferredDuration  = " + preferredDuration + " < 0");
    }

    FadeFactor factor = new FadeFactor(false);
    if (quality == HIGH_QUALITY) {
      return new HighQualityFadeAnimation(new NodeRealizerWrapper(nr), getGraph(), factor,
                                          effect.createNodeEffect(nr), preferredDuration,
                                          repaintManager);
    } else {
      return new FadeAnimation(new NodeRealizerWrapper(nr), getGraph(), factor,
                               effect.createNodeEffect(nr), preferredDuration, repaintManager);
    }
  }

  /**
   * Returns an animation that brings the given <code>NodeRealizer</code>
   * to appear by whirling on-spot and fading-in.
   * @param nr the <code>NodeRealizer</code> to whirl in and fade in.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject whirlIn(NodeRealizer nr, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }

    FadeFactor factor = new FadeFactor(
        new VisibilityFactor(true), new WhirlAngle(Math.PI * 10),
        DefaultPosition.START, new WhirlRange(0, 1));
    return new HighQualityFadeAnimation(
        new NodeRealizerWrapper(nr), this.getGraph(), factor,
        new NodeRealizerEffect(nr, true), preferredDuration, repaintManager);
  }

  /**
   * Returns an animation that makes the given <code>NodeRealizer</code>
   * disappear by whirling on-spot and fading-out.
   * @param nr the <code>NodeRealizer</code> to whirl and fade out.
   * @param preferredDuration the desired duration in ms.
   * @param effect the structural effect that determines the node's state at the end of the animation.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject whirlOut(NodeRealizer nr, StructuralEffect effect, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException("preferredDuration  = " + preferredDuration + " < 0");
    }

    FadeFactor factor = new FadeFactor(
        new VisibilityFactor(false), new WhirlAngle(Math.PI * 10),
        DefaultPosition.START, new WhirlRange(1, 0));
    return new HighQualityFadeAnimation(
        new NodeRealizerWrapper(nr), this.getGraph(), factor,
          effect.createNodeEffect(nr), preferredDuration, repaintManager);
  }

  /**
   * Creates a fade animation for the node; missing factors get default values.
   */
  private AnimationObject createAnimation(NodeRealizer nr, Value sourceFactor, Value targetFactor, Value2D sourcePositionFactor,
                            Value2D targetPositionFactor,
                            ValueSettable sizeFactor, long preferredDuration) {
    if (sourceFactor == null) {
      sourceFactor = DefaultValue.START;
    }
    if (targetFactor == null) {
      targetFactor = DefaultValue.END;
    }
    if (sourcePositionFactor == null) {
      sourcePositionFactor = DefaultPosition.START;
    }

    if (targetPositionFactor == null) {
      targetPositionFactor = DefaultPosition.END;
    }

    if (quality == HIGH_QUALITY) {
      return new HighQualityFadeAnimation(
        new NodeRealizerWrapper(nr), getGraph(), sourceFactor, targetFactor,
        sourcePositionFactor,
        targetPositionFactor, sizeFactor,
        new NodeRealizerEffect(nr, nr.isVisible()), preferredDuration, repaintManager);
    } else {
      return new FadeAnimation(
        new NodeRealizerWrapper(nr), getGraph(), sourceFactor, targetFactor,
        sourcePositionFactor,
        targetPositionFactor, sizeFactor,
        new NodeRealizerEffect(nr, nr.isVisible()), preferredDuration, repaintManager);

    }
  }

  /**
   * Returns an animation that moves the given node realizer along a given path.
   * @param orient specifies if the node will be reoriented along the path's direction.
   * @param itemToTraverse the node realizer to be moved along the path.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0.
   * @see NodeRealizer
   */
  public AnimationObject traversePath(GeneralPath path, boolean orient,
                                      final NodeRealizer itemToTraverse,
                                      long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }

    final AnimationObject anim =
        new PathTraversal(
            path, orient, new NodeRealizerPath(itemToTraverse), NO_TARGET, new EffectListener() {
          public void start() {
            if (repaintManager != null) {
              repaintManager.add(itemToTraverse);
            }
          }


          public void end() {
            if (repaintManager != null) {
              repaintManager.remove(itemToTraverse);
            }
          }
        }, preferredDuration);
    return anim;
  }

  /**
   * Returns an animation that makes the given <code>EdgeRealizer</code>
   * appear by blurring in. The edge is visible at the end of the animation.
   * @see #fadeIn(EdgeRealizer, long)
   * @param er the <code>EdgeRealizer</code> to blur in.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject blurIn(EdgeRealizer er, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }

    VisibilityFactor factor = new VisibilityFactor(true);
    return new BlurAnimation(new EdgeRealizerWrapper(er), getGraph(), factor,
                             factor, true, new EdgeRealizerEffect(er, true),
                             preferredDuration, repaintManager);
  }

  /**
   * Returns an animation that makes the given <code>EdgeRealizer</code>
   * disappear by blurring out.
   * @see #fadeOut(EdgeRealizer, StructuralEffect, long)
   * @param er the <code>EdgeRealizer</code> to blur out.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject blurOut(EdgeRealizer er, StructuralEffect effect, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException("preferredDuration  = " + preferredDuration + " < 0");
    }

    VisibilityFactor factor = new VisibilityFactor(false);
    return new BlurAnimation(new EdgeRealizerWrapper(er), getGraph(), factor,
                             factor, false, effect.createEdgeEffect(er), preferredDuration, repaintManager);
  }

  /**
   * Creates an animation that depicts the given <code>EdgeRealizer</code>
   * to appear by imploding it.
   * @see #explode(EdgeRealizer,StructuralEffect, long)
   * @param er the <code>EdgeRealizer</code> instance to implode.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0
   * @return the animation.
   */
  public AnimationObject implode(EdgeRealizer er, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }
    return new ImplodeAnimation(new EdgeRealizerWrapper(er), getGraph(), true, new EdgeRealizerEffect(er, true),
                                preferredDuration, repaintManager);
  }

  /**
   * Creates an animation that depicts the given <code>EdgeRealizer</code>
   * to disappear by exploding it.
   * @see #implode(EdgeRealizer, long)
   * @param er the <code>EdgeRealizer</code> instance to explode.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject explode(EdgeRealizer er, StructuralEffect effect, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }
    return new ImplodeAnimation(new EdgeRealizerWrapper(er), getGraph(), false, effect.createEdgeEffect(er), 
                                preferredDuration, repaintManager);
  }

  /**
   * Returns an animation that makes the specified <code>EdgeRealizer</code>
   * appear by fading-in. The edge is visible at the end of the animation.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject fadeIn(final EdgeRealizer er, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }

    if (quality == HIGH_QUALITY) {
      FadeFactor factor = new FadeFactor(true);
      return new HighQualityFadeAnimation(new EdgeRealizerWrapper(er),
                                          getGraph(), factor,
                                          new EdgeRealizerEffect(er, true),
                                          preferredDuration, repaintManager);
    } else {
      VisibilityFactor factor = new VisibilityFactor(true);
      return new EdgeFadeAnimation(
          er, factor, factor,
          new EffectListener() {
        private final Color savedColor = er.getLineColor();

        public void start() {
          er.setLineColor(new Color(savedColor.getRed(), savedColor.getGreen(),
                                    savedColor.getBlue(), 0));
          er.setVisible(true);
        }


        public void end() {
          er.setLineColor(savedColor);
          er.setVisible(true);
        }
      }, preferredDuration, repaintManager);
    }
  }

  /**
   * Returns an animation that makes the specified <code>EdgeRealizer</code>
   * disappear by fading-out. The state of the edge at the end of the animation
   * depends on the specified effect.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject fadeOut(EdgeRealizer er, StructuralEffect effect, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }

    if (quality == HIGH_QUALITY) {
      FadeFactor factor = new FadeFactor(false);
      return new HighQualityFadeAnimation(new EdgeRealizerWrapper(er),
                                          getGraph(), factor,
                                          effect.createEdgeEffect(er),
                                          preferredDuration, repaintManager);
        } else {
      EdgeHandler handler;
      if (effect == RESET_EFFECT) {
        handler = new EdgeHandler(er) {
          private final boolean visible = er.isVisible();

          public void end() {
            er.setLineColor(this.lineColor);
            er.setVisible(this.visible);
          }
        };
      } else if (effect == SIMULATE_EFFECT) {
        handler = new EdgeHandler(er) {
          public void end() {
            er.setLineColor(this.lineColor);
            er.setVisible(false);
          }
        };
      } else {
        handler = new EdgeHandler(er) {
          private final Graph2D graph = getGraph();

          public void end() {
            er.setLineColor(this.lineColor);
            graph.removeEdge(er.getEdge());
          }
        };
      }

      VisibilityFactor factor = new VisibilityFactor(false);
      return new EdgeFadeAnimation(er, factor, factor, handler,
                                   preferredDuration, repaintManager);
    }
  }

  /**
   * Returns an animation that extracts the given <code>EdgeRealizer</code>
   * from its source node towards its target node. The edge is visible at the end
   * of the animation.
   * @param er the <code>EdgeRealizer</code> to extract.
   * @param preferredDuration the desired animation duration.
   * @throws IllegalArgumentException preferredDuration < 0
   * @see #retract(EdgeRealizer, StructuralEffect, long)
   */
  public AnimationObject extract(EdgeRealizer er, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }

    EdgeRealizer targetRealizer = er.createCopy();
    targetRealizer.setVisible(true);
    EdgeRealizer tempRealizer = er.createCopy();
    tempRealizer.setVisible(false);
    return new EdgeTraverseAnimation(er, targetRealizer, tempRealizer, true,
                                     new EdgeRealizerEffect(er, true),
                                     preferredDuration, repaintManager);
  }

  /**
   * Returns an animation that retracts the given <code>EdgeRealizer</code>.
   * The state of the edge at the end of the animation depends on the given structural effect.
   * @param er the <code>EdgeRealizer</code> instance to retract.
   * @param preferredDuration the desired animation duration.
   * @throws IllegalArgumentException preferredDuration < 0
   * @see #extract(EdgeRealizer, long)
   */
  public AnimationObject retract(EdgeRealizer er, StructuralEffect effect, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException("preferredDuration  = " + preferredDuration + " < 0");
    }

    EdgeRealizer tempRealizer = er.createCopy();
    tempRealizer.setVisible(false);
    return new EdgeTraverseAnimation(er, tempRealizer, er, false, 
             effect.createEdgeEffect(er), preferredDuration, repaintManager);
  }

  /**
   * Returns an animation that traverses the given source <code>EdgeRealizer</code>
   * towards the target <code>EdgeRealizer</code>, using a copy of the source
   * without arrows during the animation.
   * @param preferredDuration the desired animation duration.
   * @throws IllegalArgumentException preferredDuration < 0
   * @see #extract(EdgeRealizer, long)
   */
  public AnimationObject traverseEdge(EdgeRealizer sourceEdgeRealizer, EdgeRealizer targetEdgeRealizer,
                                      StructuralEffect effect, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }

    EdgeRealizer dummyRealizer = sourceEdgeRealizer.createCopy();
    dummyRealizer.setSourceArrow(Arrow.NONE);
    dummyRealizer.setTargetArrow(Arrow.NONE);
    return new EdgeTraverseAnimation(sourceEdgeRealizer, targetEdgeRealizer,
                                     dummyRealizer, true,
                                     effect.createEdgePairEffect(
                                         sourceEdgeRealizer, targetEdgeRealizer), preferredDuration, repaintManager);
  }

  /**
   * Returns an animation that traverses the given <code>EdgeRealizer</code>
   * in the direction given by <code>extend</code>.
   * @param preferredDuration the desired animation duration.
   * @throws IllegalArgumentException preferredDuration < 0
   * @see #retract(EdgeRealizer, StructuralEffect, long)
   */
  public AnimationObject traverseEdge(final EdgeRealizer animationRealizer, 
                                      final EdgeRealizer originalRealizer, final EdgeRealizer tempRealizer,  
                                      boolean extend, StructuralEffect effect, long preferredDuration) {

    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }

    return new EdgeTraverseAnimation(animationRealizer, originalRealizer, tempRealizer, extend, 
                                     effect.createEdgePairEffect(
                                         animationRealizer, originalRealizer), preferredDuration, repaintManager);
  }

  /**
   * Returns an animation that traverses a given path and updates the given locations.
   * @param orient specifies if the orientation follows the path's direction.
   * @param sourceLocation the location that is moved along the path.
   * @param targetLocation the second location updated during the traversal.
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject traversePath(GeneralPath path, boolean orient,
                                      Value2DSettable sourceLocation,
                                      Value2DSettable targetLocation,
                                      long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }

    final AnimationObject anim =
        new PathTraversal(path, orient, sourceLocation, targetLocation, null,
                          preferredDuration);
    return anim;
  }

  /**
   * Returns an animation that moves the camera to the specified destination.
   * At the end the view is centered on <code>destination</code>.
   * @param destination the new center of the view.
   * @param preferredDuration duration of animation in milliseconds.
   * @return animation representing the movement of the camera
   * @see #moveCamera(GeneralPath, long)
   * @see Graph2DView#setCenter(double, double)
   */
  public AnimationObject moveCamera(final Value2D destination, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
              "preferredDuration  = " + preferredDuration + " < 0");
    }
    return new CameraMove(
            destination, view, new EmptyStep() {
      public void end() {
        view.setCenter(destination.getX(), destination.getY());
      }
    }, preferredDuration, repaintManager);
  }

  /**
   * Returns an animation that moves the camera along the specified path.
   * @see Graph2DView#setCenter(double, double)
   * @param path the path of the camera
   * @param preferredDuration the desired duration in ms.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject moveCamera(GeneralPath path, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }

    final Value2DSettable cameraSettable = new Value2DSettable() {
      private final Value2DSettable cameraPosition = new CameraPosition(view);

      public void setX(double x) {
        cameraPosition.setX(x);
        if (repaintManager!=null) repaintManager.invalidate();
      }


      public void setY(double y) {
        cameraPosition.setY(y);
        if (repaintManager!=null) repaintManager.invalidate();
      }
    };

    return new PathTraversal(path, false, cameraSettable, NO_TARGET, new EmptyStep(), preferredDuration);
  }

  /**
   * Returns an animation object that zooms the view to the given zoom factor.
   * Unless the effect is {@link #RESET_EFFECT}, the view keeps the new zoom at the end.
   *
   * @param newZoom   the destination zoom for the animation.
   * @param effect    the effect for the target zoom factor.
   * @param preferredDuration the desired duration in ms.
   * @return the AnimationObject
   * @throws IllegalArgumentException
   *          newZoom < 0 or preferredDuration < 0
   */
  public AnimationObject zoom(final double newZoom, StructuralEffect effect, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException(
          "preferredDuration  = " + preferredDuration + " < 0");
    }

    if (newZoom < 0) {
      throw new IllegalArgumentException("specified zoom factor < 0: " + newZoom);
    }

    EmptyStep listener;
    if (effect == RESET_EFFECT) {
      listener = null;
    }
    else  {
      listener = new EmptyStep() {
        public void end() {
          view.setZoom(newZoom);
        }
      };
    }

    return new ZoomAnimation(view, newZoom, listener, preferredDuration, repaintManager);
  }

  /**
   * Returns an animation object that fades in an entire graph.
   * @param graph the graph to fade in.
   * @param inOrder the order that determines when each node appears.
   * @param overlap the share of the duration used for the animation of a single node.
   * @param preferredDuration the desired duration in ms.
   * @return the created animation.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject fadeIn(
      Graph2D graph, NodeOrder inOrder, boolean forwardEdges, double overlap, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException("preferredDuration  = " + preferredDuration + " < 0");
    }

    return this.createFadeAnimation(graph, true, inOrder, forwardEdges, overlap, preferredDuration);
  }

  /**
   * Returns an animation object that fades out an entire graph.
   * @param graph the graph to fade out.
   * @param outOrder the order that determines when each node disappears.
   * @param overlap the share of the duration used for the animation of a single node.
   * @param preferredDuration the desired duration in ms.
   * @return the created animation.
   * @throws IllegalArgumentException preferredDuration < 0
   */
  public AnimationObject fadeOut(
      Graph2D graph, NodeOrder outOrder, boolean forwardEdges, double overlap, long preferredDuration) {
    if (preferredDuration < 0L) {
      throw new IllegalArgumentException("preferredDuration  = " + preferredDuration + " < 0");
    }

    return this.createFadeAnimation(graph, false, outOrder, forwardEdges, overlap, preferredDuration);
  }

  private AnimationObject createFadeAnimation(
      Graph2D graph, boolean fadeIn, NodeOrder order, boolean forwardEdges, double overlap, long preferredDuration) {
    final NodeMap startingPointTable = graph.createNodeMap();
    order = order.copy();
    order.prepare(graph);

    final long nodePart = (long)(preferredDuration * overlap);
    final CompositeAnimationObject biggie = AnimationFactory.createConcurrency();
    final AnimationObject pause = AnimationFactory.createPause(1);

    long durationPerCassett = Math.max(0, preferredDuration - nodePart);

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final NodeRealizer np = graph.getRealizer(nc.node());
      if (!np.isVisible()) {
        continue;
      }

      //1. Node Animation -- get the starting time
      final long t1 = (long)(order.getOrderValue(np) * durationPerCassett);
      final AnimationObject naob;
      if (fadeIn) {
        final class Grow implements Value2D, EffectListener {
          private final double width;
          private final double height;
          private final NodeRealizer realizer;

          Grow(NodeRealizer np) {
            this.width = np.getWidth();
            this.height=np.getHeight();
            this.realizer = np;
          }

          public double getX() {
            return width;
          }


          public double getY() {
            return height;
          }


          public void start() {
            realizer.setSize(0,0);
            realizer.setVisible(true);
          }


          public void end() {
            realizer.setSize(this.width, this.height);
          }
        }
        final Grow grow = new Grow(np);
        naob = new ResizeAnimation(np, grow,grow,
                                  nodePart, repaintManager);
        np.setVisible(false);
      } else {
        final class Shrink extends EmptyStep implements Value2D  {
          private final double width;
          private final double height;
          private final NodeRealizer realizer;

          Shrink(NodeRealizer nr) {
           this.width = nr.getWidth();
           this.height= nr.getHeight();
           this.realizer = nr;
          }

          public double getX() {
            return 0;
          }


          public double getY() {
           return 0;
          }

          public void end() {
            realizer.setSize(this.width, this.height);
            realizer.setVisible(false);
          }
        }
        final Shrink scale =  new Shrink(np);
        naob = new ResizeAnimation(np, scale, scale, nodePart, repaintManager);
      }

      final CompositeAnimationObject caob = AnimationFactory.createLazySequence();
      startingPointTable.set(nc.node(), new Long(t1));
      if (0 < t1) {
        caob.addAnimation(AnimationFactory.createPause(t1));
      }
      caob.addAnimation(naob);
      caob.addAnimation(pause);
      biggie.addAnimation(caob);

      //2. nested Label Animations -- get the starting time
      for (int zz = 0, zzL = np.labelCount(); zz < zzL; ++zz) {
        YLabel label = np.getLabel(zz);
        if (!label.isVisible()) {
          continue;
        }
        String str = label.getText();
        if (str.length() < 1) {
          continue;
        }

        FadeFactor factor = new FadeFactor(fadeIn);
        final AnimationObject aob =
            new HighQualityFadeAnimation(new LabelWrapper(label), this.getGraph(), factor, new LabelVisibility(label, fadeIn),
                                         nodePart, repaintManager);
        label.setVisible(!fadeIn);
        final CompositeAnimationObject saob = AnimationFactory.createLazySequence();
        saob.addAnimation(AnimationFactory.createPause(t1));
        saob.addAnimation(aob);
        saob.addAnimation(pause);
        biggie.addAnimation(saob);
      }
    }

    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      NodeRealizer source = graph.getRealizer(ec.edge().source());
      NodeRealizer target = graph.getRealizer(ec.edge().target());
      EdgeRealizer temp = graph.getRealizer(ec.edge());
      if (!temp.isVisible()) {
        continue;
      }

      EdgeRealizer cloneTarget = temp.createCopy();
      cloneTarget.setVisible(fadeIn);
      EdgeRealizer cloneSource = temp.createCopy();
      cloneSource.setVisible(!fadeIn);
      long tAdd;

      // The edge starts at the end node that appears first, unless forwardEdges is set
      long t1 = ((Long)startingPointTable.get(source.getNode())).longValue();
      long t2 = ((Long)startingPointTable.get(target.getNode())).longValue();
      boolean sourceFirst = forwardEdges || t1 <= t2;
      if (sourceFirst) {
        tAdd = t2 - t1;
      } else {
        tAdd = t1 - t2;
        t1 = t2;
      }
      tAdd = Math.max(tAdd, 250);
      t1 += fadeIn ? nodePart : -nodePart;

      final AnimationObject anob = new EdgeTraverseAnimation(
          temp, cloneTarget, cloneSource, sourceFirst, new EdgePairEffect(temp, cloneTarget), tAdd, repaintManager);
      temp.setVisible(!fadeIn);

      final CompositeAnimationObject maob = AnimationFactory.createLazySequence();
      if (0 < t1) {
        maob.addAnimation(AnimationFactory.createPause(t1));
      }
      maob.addAnimation(anob);
      maob.addAnimation(pause);
      biggie.addAnimation(maob);

      for (int zz = 0, zzL = temp.labelCount(); zz < zzL; ++zz) {
        YLabel label = temp.getLabel(zz);
        if (!label.isVisible()) {
          continue;
        }
        String str = label.getText();
        if (str.length() < 1) {
          continue;
        }
        FadeFactor factor = new FadeFactor(fadeIn);
        final AnimationObject aob =
            new HighQualityFadeAnimation(new LabelWrapper(label), this.getGraph(), factor, new LabelVisibility(label, fadeIn),
                                         nodePart, repaintManager);
        label.setVisible(!fadeIn);
        final CompositeAnimationObject oaob = AnimationFactory.createLazySequence();
        oaob.addAnimation(AnimationFactory.createPause(t1 + tAdd));
        oaob.addAnimation(aob);
        oaob.addAnimation(pause);
        biggie.addAnimation(oaob);
      }
    }

    graph.disposeNodeMap(startingPointTable);
    return biggie;
  }

  /**
   * Creates and returns a <code>Drawable</code> that will paint a copy of the given node realizer.
   * @param dummyRealizer the node realizer to copy
   */
  public static Drawable createDrawable(NodeRealizer dummyRealizer) {
    return new NodeRealizerWrapper(dummyRealizer.createCopy());
  }

  /**
   * Creates and returns a <code>Drawable</code> that will paint a copy of the given edge realizer.
   * @param dummyRealizer the edge realizer to copy
   */
  public static Drawable createDrawable(EdgeRealizer dummyRealizer) {
    EdgeDrawable edgeDrawable = new EdgeDrawable();
    edgeDrawable.createEdge(edgeDrawable.toEndpoint(dummyRealizer.getSourceIntersection()),
                            edgeDrawable.toEndpoint(dummyRealizer.
                                                    getTargetIntersection()),
                            dummyRealizer.createCopy());
    return edgeDrawable;
  }

  /**
   * Creates and returns a <code>Drawable</code> that paints an image of the given label.
   * @param dummyLabel the label to copy
   */
  public static Drawable createDrawable(YLabel dummyLabel) {
    final Rectangle bounds = new Rectangle(-1, -1);
    dummyLabel.calcUnionRect(bounds);
    bounds.grow(1, 1);
    final BufferedImage img = createImage(bounds);
    final Graphics2D g2d = img.createGraphics();
    try {
      g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.translate(-bounds.x, -bounds.y);
      dummyLabel.paint(g2d);
    } finally {
      g2d.dispose();
    }

    return new PaintableDrawable() {
      public void paintSloppy(Graphics2D graphics) { }


      public void paint(Graphics2D g) {
        g.drawImage(img, bounds.x, bounds.y, null);
      }


      public Rectangle getBounds() {
        return new Rectangle(bounds);
      }
    };
  }

  /**
   * Returns a player that notifies the factory's <code>Graph2DViewRepaintManager</code>,
   * or the view if there is no repaint manager.
   * @see Graph2DViewRepaintManager
   * @see #getRepaintManager()
   */
  public AnimationPlayer createConfiguredPlayer() {
    AnimationPlayer pl = new AnimationPlayer(false);
    pl.addAnimationListener(repaintManager != null ? repaintManager : view);
    return pl;
  }

  /**
   * Specifies the quality of the animations created by a factory.
   * @see #setQuality(AnimationQuality)
   */
  public final static class AnimationQuality {
    private AnimationQuality() {}
  }

  /**
   * Specifies the state that animated realizers take on at the end of an animation.
   * @see #RESET_EFFECT
   * @see #SIMULATE_EFFECT
   * @see #APPLY_EFFECT
   */
  public abstract static class StructuralEffect {
    /**
     * Prevent instantiation outside of enclosing class.
     */
    private StructuralEffect() {
    }
    
    /**
     * Creates the effect listener for an animation of the given edge realizer.
     */
    abstract EffectListener createEdgeEffect(EdgeRealizer er);

    /**
     * Creates the effect listener for an animation from the source to the target edge realizer.
     */
    abstract EffectListener createEdgePairEffect(EdgeRealizer source, EdgeRealizer target);

    /**
     * Creates the effect listener for an animation of the given node realizer.
     */
    abstract EffectListener createNodeEffect(NodeRealizer nr);

    /**
     * Creates the effect listener for animations without a single affected realizer.
     */
    abstract EffectListener createEffect();
  }

  /**
   * Listener for fading out an edge that keeps the edge's original line color.
   */
  private abstract class EdgeHandler implements EffectListener {
    protected final Color lineColor;

    public EdgeHandler(EdgeRealizer er) {
      this.lineColor = er.getLineColor();
    }

    public void start() {
    }

  }

  /**
   * Specifies the order in which nodes appear or disappear in a graph animation.
   * @see #fadeIn(Graph2D, NodeOrder, boolean, double, long)
   * @see #fadeOut(Graph2D, NodeOrder, boolean, double, long)
   */
  public static abstract class NodeOrder {
    private NodeOrder() {}

    /**
     * Prepares the order for the nodes of the given graph.
     * @see #getOrderValue(y.view.NodeRealizer)
     */
    abstract void prepare(Graph2D graph);

    /**
     * Gets the order value of the specified node. Nodes with smaller values come first.
     * @param realizer the realizer of the node.
     * @return the relative start time of the node's animation.
     */
    abstract double getOrderValue(NodeRealizer realizer);

    /**
     * Gets a copy of this order instance.
     */
    abstract NodeOrder copy();
  }

  /**
   * Orders nodes by their angle around the center of the graph's bounding box.
   */
  private static final class CircularNodeOrder extends NodeOrder {
    private double centerX = 0;
    private double centerY = 0;
    private final boolean counterClockwise;

    public CircularNodeOrder() {
      this(false);
    }


    public CircularNodeOrder(boolean clockwise) {
      this.counterClockwise = clockwise;
    }


    public void prepare(Graph2D g) {
      this.centerX = g.getBoundingBox().getCenterX();
      this.centerY = g.getBoundingBox().getCenterY();
    }


    public double getOrderValue(final NodeRealizer np) {
      if (!counterClockwise) {
        return (Math.PI
                + Math.atan2(np.getCenterY() - centerY, np.getCenterX() - centerX))
               / (2 * Math.PI);
      } else {
        return (Math.PI
                - Math.atan2(np.getCenterY() - centerY, np.getCenterX() - centerX))
               / (2 * Math.PI);
      }
    }

    public NodeOrder copy() {
      return new CircularNodeOrder(counterClockwise);
    }
  }

  /**
   * Orders nodes by their x coordinate relative to the graph's bounding box.
   */
  private static final class LinearNodeOrder extends NodeOrder {
    private double minX = 0.0d;
    private double maxX;
    private double width = 1.0e-16;
    private final boolean reversed;

    public LinearNodeOrder() {
      this(false);
    }

    public LinearNodeOrder(boolean reversed) {
      this.maxX = minX + width;
      this.reversed = reversed;
    }

    public void prepare(Graph2D g) {
      this.minX = g.getBoundingBox().getX();
      this.width = g.getBoundingBox().getWidth();
      if (this.width == 0d) {
        this.width = 1.0e-16;
      }
      this.maxX = minX + width;
    }


    public double getOrderValue(NodeRealizer nr) {
      if (!reversed) {
        return (nr.getX() - minX) / width;
      } else {
        return (maxX - nr.getX()) / width;
      }
    }


    public NodeOrder copy() {
      return new LinearNodeOrder(reversed);
    }
  }

}
