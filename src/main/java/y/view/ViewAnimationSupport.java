/*
 * Animation effects and drawing wrappers for graph views, all driven through the AnimationObject
 * cycle: initAnimation, then repeated calcFrame calls with a fraction f, then disposeAnimation.
 * Most effects derive from TimedAnimation, which sends the start and end state either to an
 * EffectListener or to the effect's own start and end. Drawable-based effects
 * wrap a PaintableDrawable in a TransformedDrawable, such as a NodeRealizerWrapper, EdgeRealizerWrapper or
 * LabelWrapper, or a rendered snapshot. They add it to the Graph2D as an extra drawable for the
 * run and register it with an optional Graph2DViewRepaintManager so the changed area is repainted.
 * Value objects such as VisibilityFactor and FadeFactor turn f into numbers that
 * applyTransform copies into the drawable each frame. Other effects change realizers, the view
 * zoom or center directly, or move points along a flattened path.
 */
package y.view;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import y.anim.AnimationObject;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.Geom;
import y.util.DefaultMutableValue2D;
import y.util.MutableValue;
import y.util.MutableValue2D;
import y.util.Value;
import y.util.Value2D;
import y.util.Value2DSettable;
import y.util.ValueSettable;

/**
 * Animation and drawing helpers for graph views.
 */
final class ViewAnimationSupport
{

  private ViewAnimationSupport ()
  {
  }

  /**
   * Registers every edge realizer attached to the node with the repaint manager, so edges that
   * follow a moving or resizing node are repainted with it; removeEdgesFromManager walks the same
   * adjacency to undo this, so the node's edges should not change in between.
   */
  private static void addEdgesToManager(final NodeRealizer rn,
      final Graph2DViewRepaintManager manager)
  {
    final Graph2D g = rn.getGraph2D();
    for (EdgeCursor ec = rn.getNode().edges(); ec.ok(); ec.next()) {
      final EdgeRealizer re = g.getRealizer(ec.edge());
      manager.add(re);
    }
  }

  private static void removeEdgesFromManager(final NodeRealizer rn,
      final Graph2DViewRepaintManager manager)
  {
    final Graph2D g = rn.getGraph2D();
    for (EdgeCursor ec = rn.getNode().edges(); ec.ok(); ec.next()) {
      final EdgeRealizer re = g.getRealizer(ec.edge());
      manager.remove(re);
    }
  }

  /**
   * Factor applied to buffer sizes and to the drawing transform; at 1.0 images have
   * view-coordinate resolution, and DrawableAnimation divides scale targets by it to compensate.
   */
  static final double UNIT_SCALE = 1.0d;

  /**
   * Creates a translucent image compatible with the default screen. The given rectangle's width
   * and height are scaled in place, so the caller's rectangle changes too when UNIT_SCALE is not
   * 1. Both must end up positive, because BufferedImage rejects zero or negative sizes. Without a
   * screen (headless) the image is a plain ARGB image.
   */
  static BufferedImage createImage(final Rectangle r)
  {
    r.width *= UNIT_SCALE;
    r.height *= UNIT_SCALE;
    if (GraphicsEnvironment.isHeadless()) {
      return new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
    }
    return GraphicsEnvironment.getLocalGraphicsEnvironment()
        .getDefaultScreenDevice()
        .getDefaultConfiguration()
        .createCompatibleImage(r.width,
        r.height,
        Transparency.TRANSLUCENT);
  }

  /**
   * Paints the drawable into a fresh buffer the size of bounds. Translating by the negated corner
   * maps bounds.x, bounds.y to pixel 0,0, so content painted in graph coordinates lands inside the
   * image, and anything outside bounds is clipped. The graphics is disposed in finally even if
   * painting throws.
   */
  static BufferedImage renderToImage(final PaintableDrawable pd,
      final Rectangle bounds)
  {
    final BufferedImage image = createImage(bounds);
    final Graphics2D g2d = image.createGraphics();
    try {
      g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
          RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.scale(UNIT_SCALE, UNIT_SCALE);
      g2d.translate(-bounds.x, -bounds.y);
      pd.paint(g2d);
    } finally {
      g2d.dispose();
    }
    return image;
  }

  /**
   * Same wrapper as createImageDrawable but around a blank image, for effects that fill the pixels
   * themselves on every frame.
   */
  static ImageDrawable createEmptyImageDrawable(final PaintableDrawable pd,
      final Rectangle bounds)
  {
    return new ImageDrawable(pd, createImage(bounds), bounds);
  }

  static ImageDrawable createImageDrawable(final PaintableDrawable pd,
      final Rectangle bounds)
  {
    return new ImageDrawable(pd, renderToImage(pd, bounds), bounds);
  }

  /**
   * Returns the drawable unchanged when it already is a PaintableDrawable; otherwise wraps it so
   * that sloppy and full painting both fall back to its ordinary paint, with bounds read live from
   * it.
   */
  static PaintableDrawable wrap(final Drawable drawable)
  {
    return (drawable instanceof PaintableDrawable) ?
        (PaintableDrawable)drawable : new PaintableDrawable()
    {
      @Override public void paintSloppy(final Graphics2D g)
      {
        drawable.paint(g);
      }
      @Override public void paint(final Graphics2D g)
      {
        drawable.paint(g);
      }
      @Override public Rectangle getBounds()
      {
        return drawable.getBounds();
      }
    };
  }

  /**
   * Start and end actions for a TimedAnimation: start runs from initAnimation before
   * the first frame, end from disposeAnimation after the last one.
   */
  interface EffectListener
  {
    void start ();
    void end ();
  }

  /**
   * Hook that does nothing; giving it to a TimedAnimation also switches off that animation's own
   * start and end, because any non-null hook replaces them.
   */
  static class EmptyStep implements EffectListener
  {
    @Override public void start ()
    {
    }
    @Override public void end ()
    {
    }
  }

  /**
   * Base of most effects here; it holds the duration reported to the animation driver and routes
   * the start and end actions. Subclasses that override initAnimation or disposeAnimation call the
   * super method so the hook or built-in state step still runs. Where that call sits decides
   * whether the initial state is applied before or after the subclass captures its start values.
   */
  private static abstract class TimedAnimation implements AnimationObject
  {
    EffectListener hook;
    long duration;

    TimedAnimation (final EffectListener hook, final long duration)
    {
      this.hook = hook;
      this.duration = duration;
    }

    @Override
    public long preferredDuration ()
    {
      return duration;
    }

    @Override
    public void initAnimation ()
    {
      // A hook takes precedence: when one is set, overrides of start in subclasses
      // such as EdgeFadeAnimation are never called.
      if (hook != null) {
        hook.start();
      } else {
        start();
      }
    }

    @Override
    public void disposeAnimation ()
    {
      if (hook != null) {
        hook.end();
      } else {
        end();
      }
    }

    void start ()
    {
    }

    void end ()
    {
    }
  }

  /**
   * Pulses a node once: each fill channel shifts away from its nearer extreme and the size grows,
   * peaking at f = 0.5 and returning to the start by f = 1. disposeAnimation puts back the exact
   * color and size captured at start.
   */
  static final class BlinkAnimation implements AnimationObject
  {
    private final NodeRealizer rn;
    private final long duration;
    private final Graph2DViewRepaintManager viewManager;
    private Color cStart;
    private double startW;
    private double startH;
    private int blueDiff;
    private int greenDiff;
    private int redDiff;

    BlinkAnimation (final NodeRealizer rn, final long duration,
        final Graph2DViewRepaintManager viewManager)
    {
      this.rn = rn;
      this.duration = duration;
      this.viewManager = viewManager;
    }

    @Override
    public void initAnimation ()
    {
      // Start size and color are captured here rather than in the constructor so they match the
      // node when the run begins. The node must have a fill color, since its channels are read
      // right away.
      startW = rn.getWidth();
      startH = rn.getHeight();

      cStart = rn.getFillColor();
      int red = cStart.getRed();
      int green = cStart.getGreen();
      int blue = cStart.getBlue();

      // Channels above 128 darken and the rest brighten, by up to 100 scaled by the folded
      // fraction; e.g. red 200 gives redDiff -100, so at the peak f = 0.5 red is 200 - 50 = 150.
      if (red > 128) {
        redDiff = -100;
      } else {
        redDiff = 100;
      }
      if (green > 128) {
        greenDiff = -100;
      } else {
        greenDiff = 100;
      }
      if (blue > 128) {
        blueDiff = -100;
      } else {
        blueDiff = 100;
      }
      if (viewManager != null) {
        viewManager.add(rn);
      }
    }

    @Override
    public void calcFrame (double f)
    {
      // Folds the fraction into a triangle: f = 0.25 and f = 0.75 both become 0.25, so the effect
      // rises and falls symmetrically with its maximum of 0.5 at mid-run.
      if (0.5d <= f) {
        f = 1.0d - f;
      }
      // Each shifted channel is clamped to 0..255 because Color rejects values outside that range;
      // the size grows by at most 0.5 * 10 = 5 in each dimension.
      final Color c = new Color(
          clampColor(cStart.getRed() + (int)(f * redDiff)),
          clampColor(cStart.getGreen() + (int)(f * greenDiff)),
          clampColor(cStart.getBlue() + (int)(f * blueDiff)));
      rn.setFillColor(c);
      rn.setSize(startW + f * 10.0d, startH + f * 10.0d);
    }

    @Override
    public void disposeAnimation ()
    {
      if (viewManager != null) {
        viewManager.remove(rn);
      }
      rn.setFillColor(cStart);
      rn.setSize(startW, startH);
    }

    @Override
    public long preferredDuration ()
    {
      return duration;
    }

    private int clampColor (final int val)
    {
      if (val < 0) {
        return 0;
      } else if (val > 255) {
        return 255;
      } else {
        return val;
      }
    }
  }

  /**
   * Hides the label when the run starts and sets the requested visibility when it ends, so another
   * drawable can animate in the label's place.
   */
  static final class LabelVisibility implements EffectListener
  {
    private final YLabel label;
    private final boolean visibleAtEnd;

    LabelVisibility (final YLabel label, final boolean visible)
    {
      this.label = label;
      visibleAtEnd = visible;
    }

    @Override
    public void start ()
    {
      label.setVisible(false);
    }

    @Override
    public void end ()
    {
      label.setVisible(visibleAtEnd);
    }
  }

  /**
   * Hides the edge when the run starts and sets the requested visibility when it ends.
   */
  static final class EdgeRealizerEffect implements EffectListener
  {
    private final EdgeRealizer re;
    private final boolean visibleAtEnd;

    EdgeRealizerEffect (final EdgeRealizer re, final boolean visible)
    {
      this.re = re;
      visibleAtEnd = visible;
    }

    @Override
    public void start ()
    {
      re.setVisible(false);
    }

    @Override
    public void end ()
    {
      re.setVisible(visibleAtEnd);
    }
  }

  /**
   * Like the label and edge hooks but with a chosen start visibility; the two-argument constructor
   * starts hidden.
   */
  static final class NodeRealizerEffect implements EffectListener
  {
    private final NodeRealizer rn;
    private final boolean visibleAtStart;
    private final boolean visibleAtEnd;

    NodeRealizerEffect (final NodeRealizer rn, final boolean atEnd)
    {
      this(rn, false, atEnd);
    }

    NodeRealizerEffect (final NodeRealizer rn, final boolean atStart,
        final boolean atEnd)
    {
      this.rn = rn;
      visibleAtStart = atStart;
      visibleAtEnd = atEnd;
    }

    @Override
    public void start ()
    {
      rn.setVisible(visibleAtStart);
    }

    @Override
    public void end ()
    {
      rn.setVisible(visibleAtEnd);
    }
  }

  /**
   * Hides the edge during the run and removes it from its graph at the end, so a fade-out can
   * finish with the real removal; the graph is looked up at construction.
   */
  static final class ApplyEdgeEffect implements EffectListener
  {
    private final EdgeRealizer re;
    private final Graph2D graph;

    ApplyEdgeEffect (final EdgeRealizer re)
    {
      this.re = re;
      graph = re.getGraph2D();
    }

    @Override
    public void start ()
    {
      re.setVisible(false);
    }

    @Override
    public void end ()
    {
      graph.removeEdge(re.getEdge());
    }
  }

  /**
   * Sets the start visibility, hidden unless atStart is given, and removes the node from the graph
   * that owns it when the run ends.
   */
  static final class ApplyNodeEffect implements EffectListener
  {
    private final NodeRealizer rn;
    private final boolean visibleAtStart;

    ApplyNodeEffect (final NodeRealizer rn)
    {
      this(rn, false);
    }

    ApplyNodeEffect (final NodeRealizer rn, final boolean atStart)
    {
      this.rn = rn;
      visibleAtStart = atStart;
    }

    @Override
    public void start ()
    {
      rn.setVisible(visibleAtStart);
    }

    @Override
    public void end ()
    {
      rn.getNode().getGraph().removeNode(rn.getNode());
    }
  }

  /**
   * Hides the real edge for the run and, at the end, copies visibility, line color, line type and
   * both arrows from the source realizer, so the edge shows the final style once the animated
   * drawable is gone.
   */
  static final class EdgePairEffect implements EffectListener
  {
    private final EdgeRealizer realEdge;
    private final EdgeRealizer edgeCopy;

    public EdgePairEffect (final EdgeRealizer destination, final EdgeRealizer source)
    {
      realEdge = destination;
      edgeCopy = source;
    }

    @Override
    public void start ()
    {
      realEdge.setVisible(false);
    }

    @Override
    public void end ()
    {
      realEdge.setVisible(edgeCopy.isVisible());
      realEdge.setLineColor(edgeCopy.getLineColor());
      realEdge.setLineType(edgeCopy.getLineType());
      realEdge.setSourceArrow(edgeCopy.getSourceArrow());
      realEdge.setTargetArrow(edgeCopy.getTargetArrow());
    }
  }

  /**
   * Breaks a snapshot of the drawable into a grid of image pieces that fly outward and rotate as f
   * advances, or fly in when fadeIn is set. The pieces live in a ShardDrawable added to the graph
   * for the run only.
   */
  static final class ImplodeAnimation extends TimedAnimation
  {
    private final PaintableDrawable pd;
    private final Graph2D graph;
    private final boolean fadeIn;
    private final Graph2DViewRepaintManager viewManager;
    private ShardDrawable shards;

    public ImplodeAnimation (
        final PaintableDrawable pd,
        final Graph2D graph,
        final boolean fadeIn,
        final EffectListener hook, final long duration,
        final Graph2DViewRepaintManager viewManager)
    {
      super(hook, duration);
      this.pd = pd;
      this.graph = graph;
      this.fadeIn = fadeIn;
      this.viewManager = viewManager;
    }

    @Override
    public void initAnimation ()
    {
      // Bounds grow by 10 on each side so antialiased borders fit in the snapshot, and the grid
      // size is a quarter of the larger side capped at 16; e.g. content 40 x 20 grows to 60 x 40,
      // giving max(15, 10) = 15 pieces per row and column.
      final Rectangle bounds = new Rectangle(pd.getBounds());
      bounds.grow(10, 10);
      shards = ShardDrawable.createShards(createImageDrawable(pd, bounds),
          bounds,
          Math.min(16, Math.max(
          (int) Math.rint(bounds.getWidth() / 4.0d),
          (int) Math.rint(bounds.getHeight() / 4.0d))),
          fadeIn);
      graph.addDrawable(shards);
      if (viewManager != null) {
        viewManager.add(shards);
      }
      // The hook runs only after the snapshot is taken, so hiding the real element cannot change
      // the captured image.
      super.initAnimation();
    }

    @Override
    public void calcFrame (final double f)
    {
      // Only the progress changes per frame; positions, rotation and alpha are derived from it in
      // ShardDrawable.paint.
      shards.setProgress(f);
    }

    @Override
    public void disposeAnimation ()
    {
      if (viewManager != null) {
        viewManager.remove(shards);
      }
      graph.removeDrawable(shards);
      shards = null;
      super.disposeAnimation();
    }

    /**
     * Holds the cut pieces and one parameter row per piece, indexed by the constants below: start
     * offset from the bounds center per axis, velocity multiplier per axis, and the progress at
     * which fading switches. paint and getBounds recompute every position from progress alone, so
     * setProgress is the whole frame state.
     */
    static final class ShardDrawable implements Drawable
    {
      private static final int START_X = 0;
      private static final int START_Y = 1;
      private static final int VELOCITY_X = 2;
      private static final int VELOCITY_Y = 3;
      private static final int FADE_THRESHOLD = 4;

      /**
       * One generator shared by all shatters, so each run gets its own scatter pattern.
       */
      private static final Random random = new Random();

      private final Rectangle bounds;
      private final BufferedImage [] pieces;
      private final double [][] pieceParams;
      private double progress;
      private final boolean fadeIn;

      ShardDrawable (final Rectangle bounds, final BufferedImage[] pieces,
          final double[][] pieceParams,
          final boolean fadeIn)
      {
        this.bounds = bounds;
        this.pieces = pieces;
        this.pieceParams = pieceParams;
        this.fadeIn = fadeIn;
        progress = 0.0d;
      }

      public double getProgress ()
      {
        return progress;
      }

      public void setProgress (final double progress)
      {
        this.progress = progress;
      }

      @Override
      public void paint (final Graphics2D g)
      {
        final double cx = bounds.getCenterX(), cy = bounds.getCenterY();
        // dxy is the travel scale from 0 to 55; fade-out grows it with progress and fade-in
        // shrinks it, so fade-in pieces settle at their cut positions at progress 1. A piece sits
        // at center + start offset + dxy * velocity and turns by 0.035 * dxy radians about its own
        // center, about 1.9 at full travel.
        final double dxy = 55.0d * (fadeIn ? 1.0d - progress : progress);
        for (int piece = 0; piece < pieces.length; ++piece) {
          final int x = (int)(cx + (dxy * pieceParams[piece][VELOCITY_X] + pieceParams[piece][START_X]));
          final int y = (int)(cy + (dxy * pieceParams[piece][VELOCITY_Y] + pieceParams[piece][START_Y]));
          // Transform and composite are saved and restored for each piece, so one piece's rotation
          // and alpha never carry over to the next.
          final AffineTransform toj = g.getTransform();
          g.rotate(0.035d * dxy, x + 0.5d * pieces[piece].getWidth(), y + 0.5d * pieces[piece].getHeight());
          final Composite tojc = g.getComposite();
          // An alpha composite is set only once progress has passed the piece's threshold, above
          // it for fade-out and below it for fade-in; otherwise the piece draws with the caller's
          // composite.
          if (!fadeIn) {
            if (progress >= pieceParams[piece][FADE_THRESHOLD]) {
              g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                  (1.0d > pieceParams[piece][FADE_THRESHOLD]) ?
                  ((float)((1.0d - progress) / (1.0d - pieceParams[piece][FADE_THRESHOLD]))) : 0.0f));
            }
          } else {
            if (progress <= pieceParams[piece][FADE_THRESHOLD]) {
              g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                  (0.0d < pieceParams[piece][FADE_THRESHOLD]) ?
                  ((float)(progress / pieceParams[piece][FADE_THRESHOLD])) : 1.0f));
            }
          }
          g.drawImage(pieces[piece], x, y, null);
          g.setComposite(tojc);
          g.setTransform(toj);
        }
      }

      @Override
      public Rectangle getBounds ()
      {
        final Rectangle ret = new Rectangle();
        final double cx = bounds.getCenterX(), cy = bounds.getCenterY();
        final double dxy = 55.0d * (fadeIn ? 1.0d - progress : progress);
        for (int piece = 0; piece < pieces.length; ++piece) {
          // Uses the same position formula and rotation as paint and grows the rectangle to
          // cover each piece's full rotated image.
          final int x = (int)(cx + (dxy * pieceParams[piece][VELOCITY_X] + pieceParams[piece][START_X]));
          final int y = (int)(cy + (dxy * pieceParams[piece][VELOCITY_Y] + pieceParams[piece][START_Y]));
          final int w = pieces[piece].getWidth(), h = pieces[piece].getHeight();
          final Rectangle pr = new Rectangle();
          Geom.calcTransformedBounds(x, y, w, h,
              AffineTransform.getRotateInstance(0.035d * dxy, x + 0.5d * w, y + 0.5d * h), pr);
          if (0 == piece) {
            ret.setBounds(pr);
          } else {
            ret.add(pr);
          }
        }
        return ret;
      }

      static ShardDrawable createShards (final ImageDrawable id,
          final Rectangle bounds, int n, final boolean fadeIn)
      {
        // Halves n until both sides hold at least one pixel per cell, so no piece is empty; e.g.
        // width 12 with n = 16 gives 12 / 16 = 0, so n drops to 8.
        final int w = id.getWidth2(), h = id.getHeight2();
        while (0 == w / n || 0 == h / n) {
          n /= 2;
        }
        // Remainder pixels go one each to the first rows and columns: height 40 with n = 15 gives
        // ch = 2 and rh = 10, so rows 0-9 are 3 px tall and rows 10-14 are 2 px, covering all 40.
        final int rw = w % n, cw = w / n;
        final int rh = h % n, ch = h / n;
        final double cx = bounds.getWidth() * 0.5, cy = bounds.getHeight() * 0.5;
        final BufferedImage [] pieces = new BufferedImage [n * n];
        final double [][] pieceParams = new double [pieces.length][5];
        int y = 0;
        // cut shards...
        final BufferedImage src = id.image;
        for (int row = 0; row < n; ++row) {
          final int pyh = (row < rh) ? (ch + 1) : ch;
          int x = 0;
          for (int col = 0; col < n; ++col) {
            final int pxw = (col < rw) ? (cw + 1) : cw;
            final int idx = row * n + col;
            // getSubimage shares the snapshot's pixel data, so each piece is a view into the
            // snapshot rather than a separate copy.
            pieces[idx] = src.getSubimage(x, y, pxw, pyh);
            // Offsets are taken from the center of the bounds; paint adds the absolute center
            // back.
            pieceParams[idx][START_X] = x - cx;
            pieceParams[idx][START_Y] = y - cy;
            // Each axis velocity is a random fraction of that axis offset, so pieces farther from
            // the center travel farther and never toward it; a piece whose offset is exactly 0
            // gets +1 or -1 so it still moves.
            for (int k = 0; k < 2; ++k) {
              pieceParams[idx][VELOCITY_X + k] = random.nextDouble() * pieceParams[idx][START_X + k];
              if (0.0d == pieceParams[idx][START_X + k]) {
                pieceParams[idx][VELOCITY_X + k] = random.nextBoolean() ? 1.0d : -1.0d;
              }
            }
            // Thresholds come from [0, 0.5) for fade-in and are mirrored into (0.5, 1] for
            // fade-out, so each piece switches at its own moment.
            pieceParams[idx][FADE_THRESHOLD] = random.nextDouble() * 0.5d;
            if (!fadeIn) {
              pieceParams[idx][FADE_THRESHOLD] = 1.0d - pieceParams[idx][FADE_THRESHOLD];
            }
            x += pxw;
          }
          y += pyh;
        }
        return new ShardDrawable(bounds, pieces, pieceParams, fadeIn);
      }

      static double hypot (final double dx, final double dy)
      {
        return Math.sqrt(dx * dx + dy * dy);
      }
    }
  }

  /**
   * Value whose setValue is ignored and which always reports its fixed number; because nothing can
   * change it, ZERO and ONE can be shared by many animations.
   */
  static final class DefaultValue implements MutableValue
  {
    public static final DefaultValue START = new DefaultValue(0.0d);
    public static final DefaultValue END = new DefaultValue(1.0d);

    private final double value;

    public DefaultValue (final double value)
    {
      this.value = value;
    }

    @Override
    public void setValue (final double value)
    {
    }

    @Override
    public double getValue ()
    {
      return value;
    }
  }

  /**
   * Two-dimensional constant built from one number: getX and getY both return it and every setter
   * is ignored, so it fills a Blendable2D slot that must stay fixed.
   */
  static final class DefaultPosition implements MutableValue2D, Blendable2D
  {
    public static final DefaultPosition START = new DefaultPosition(0.0d);
    public static final DefaultPosition END = new DefaultPosition(1.0d);

    private final double x;

    public DefaultPosition (final double x)
    {
      this.x = x;
    }

    @Override
    public void setValue (final double value)
    {
    }

    public void setX (final double newX)
    {
    }

    public void setY (final double newY)
    {
    }

    @Override
    public double getX ()
    {
      return x;
    }

    @Override
    public double getY ()
    {
      return x;
    }
  }

  /**
   * Turns the animation fraction into a linear ramp: reversed gives f itself, running 0 to 1,
   * otherwise 1 - f, running 1 to 0. The constructor sets the value for f = 0, so reads before the
   * first frame already match the start.
   */
  static final class VisibilityFactor implements MutableValue
  {
    private final boolean reversed;
    private double value;

    public VisibilityFactor (final boolean reversed)
    {
      this.reversed = reversed;
      value = reversed ? 0.0d : 1.0d;
    }

    @Override
    public double getValue ()
    {
      return value;
    }

    @Override
    public void setValue (final double f)
    {
      value = reversed ? f : 1.0d - f;
    }
  }

  /**
   * Stores the raw fraction and reports it times scale; e.g. scale 2 at f = 0.25 reads 0.5.
   */
  static final class WhirlAngle implements MutableValue
  {
    private final double scale;
    private double value;

    public WhirlAngle (final double scale)
    {
      this.scale = scale;
    }

    @Override
    public double getValue ()
    {
      return value * scale;
    }

    @Override
    public void setValue (final double value)
    {
      this.value = value;
    }
  }

  /**
   * A two-dimensional value driven by a single fraction through setValue.
   */
  interface Blendable2D extends Value2D, ValueSettable
  {
  }

  /**
   * Blends linearly from one number to another and reports the result for both coordinates; e.g.
   * from 1 to 3 at fraction 0.25 gives 0.75 * 1 + 0.25 * 3 = 1.5 for getX and getY.
   */
  static final class WhirlRange implements Blendable2D
  {
    private final double from;
    private final double to;
    private double fraction = 0.0d;

    public WhirlRange (final double from, final double to)
    {
      this.from = from;
      this.to = to;
    }

    @Override
    public void setValue (final double f)
    {
      fraction = f;
    }

    @Override
    public double getX ()
    {
      return (1.0d - fraction) * from + fraction * to;
    }

    @Override
    public double getY ()
    {
      return (1.0d - fraction) * from + fraction * to;
    }
  }

  /**
   * Fans one fraction out to the four values DrawableAnimation reads. The single-argument form
   * pairs a VisibilityFactor opacity with constants 0, 0 and 1, which applyTransform turns into
   * alpha from the ramp, no rotation, zero shear and unit scale: a plain fade.
   */
  static final class FadeFactor implements ValueSettable
  {
    private final MutableValue opacity;
    private final MutableValue scale;
    private final Blendable2D origin;
    private final Blendable2D target;

    public FadeFactor (final boolean reversed)
    {
      this(new VisibilityFactor(reversed),
          DefaultValue.START,
          DefaultPosition.START,
          DefaultPosition.END);
    }

    public FadeFactor (
        final MutableValue opacity,
        final MutableValue scale,
        final Blendable2D origin,
        final Blendable2D target)
    {
      this.opacity = opacity;
      this.scale = scale;
      this.origin = origin;
      this.target = target;
    }

    /**
     * Order does not matter; each value keeps the fraction for itself and is read afterwards by
     * applyTransform.
     */
    @Override
    public void setValue (final double f)
    {
      opacity.setValue(f);
      scale.setValue(f);
      origin.setValue(f);
      target.setValue(f);
    }
  }

  /**
   * Paints a content drawable with an alpha and an affine transform taken from params, indexed by
   * the constants below. The transform rotates, shears and scales about the content's current
   * center, so the content stays centered while it changes.
   */
  static final class TransformedDrawable implements PaintableDrawable
  {
    static final int ALPHA = 0;
    static final int ROTATION = 1;
    static final int SHEAR_X = 2;
    static final int SHEAR_Y = 3;
    static final int SCALE_X = 4;
    static final int SCALE_Y = 5;
    private final PaintableDrawable content;
    private final double [] params;
    private final Rectangle bounds;

    public TransformedDrawable (final PaintableDrawable delegate)
    {
      this.content = delegate;
      // Defaults in index order are alpha 1, rotation 0, shear 1 and 1, scale 0 and 0; with zero
      // scale paintTransformed draws nothing, so the animations call applyTransform before adding
      // the drawable.
      params = new double [] { 1.0d, 0.0d, 1.0d, 1.0d, 0.0d, 0.0d };
      bounds = new Rectangle(delegate.getBounds());
    }

    @Override
    public Rectangle getBounds ()
    {
      // Rebuilds the transform from the content's live bounds and writes the transformed box into
      // the reused bounds field, so the returned rectangle is overwritten by the next call.
      final Rectangle cb = content.getBounds();
      final double cx = cb.getCenterX();
      final double cy = cb.getCenterY();
      final AffineTransform toj = new AffineTransform();
      toj.translate(cx, cy);
      toj.rotate(params[ROTATION]);
      toj.shear(params[SHEAR_X], params[SHEAR_Y]);
      toj.scale(params[SCALE_X], params[SCALE_Y]);
      toj.translate(-cx, -cy);
      Geom.calcTransformedBounds(cb.getX(),
          cb.getY(),
          cb.width,
          cb.height,
          toj,
          bounds);
      return bounds;
    }

    @Override
    public void paint (final Graphics2D g)
    {
      paintTransformed(g, false);
    }

    @Override
    public void paintSloppy (final Graphics2D g)
    {
      paintTransformed(g, true);
    }

    private void paintTransformed (final Graphics2D g,
        final boolean sloppy)
    {
      // Zero scale collapses the content to nothing and makes the transform non-invertible, so
      // painting is skipped.
      if ((0.0d == params[SCALE_X]) || (0.0d == params[SCALE_Y])) {
        return;
      }
      final AffineTransform origToj = g.getTransform();
      final Composite origComp = g.getComposite();
      // params[ALPHA] must lie in 0..1, since AlphaComposite.getInstance rejects any other alpha.
      g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
          (float)params[ALPHA]));
      final Rectangle cb = content.getBounds();
      final double cx = cb.getCenterX();
      final double cy = cb.getCenterY();
      final AffineTransform toj = new AffineTransform();
      toj.translate(cx, cy);
      toj.rotate(params[ROTATION]);
      toj.shear(params[SHEAR_X], params[SHEAR_Y]);
      toj.scale(params[SCALE_X], params[SCALE_Y]);
      toj.translate(-cx, -cy);
      g.transform(toj);
      if (sloppy) {
        content.paintSloppy(g);
      } else {
        content.paint(g);
      }
      // Composite and transform are put back so later painting with the same graphics is
      // unaffected.
      g.setComposite(origComp);
      g.setTransform(origToj);
    }
  }

  /**
   * Base for effects that show a PaintableDrawable through a TransformedDrawable: subclasses
   * create td in initAnimation and add it to the graph, each frame pushes f into setter and copies
   * the current values into td, and disposeAnimation removes and drops td. Because calcFrame uses
   * td, a frame before initAnimation or after disposeAnimation throws.
   */
  private static abstract class DrawableAnimation extends TimedAnimation
  {
    final PaintableDrawable pd;
    final Graph2D graph;
    final Value opacity0;
    final Value opacity1;
    final Value2D origin;
    final Value2D target;
    final ValueSettable setter;
    final Graph2DViewRepaintManager viewManager;
    TransformedDrawable td;
    boolean active;

    DrawableAnimation (
        final PaintableDrawable pd,
        final Graph2D graph,
        final Value opacity0,
        final Value opacity1,
        final Value2D origin,
        final Value2D target,
        final ValueSettable setter,
        final EffectListener hook,
        final long duration,
        final Graph2DViewRepaintManager viewManager)
    {
      super(hook, duration);
      this.pd = pd;
      this.graph = graph;
      this.opacity0 = opacity0;
      this.opacity1 = opacity1;
      this.origin = origin;
      // Scale targets are read through a wrapper that divides by UNIT_SCALE; the wrapper reads the
      // constructor argument, not this field.
      this.target = new Value2D()
      {
        @Override
        public double getX ()
        {
          return target.getX() / UNIT_SCALE;
        }

        @Override
        public double getY ()
        {
          return target.getY() / UNIT_SCALE;
        }
      };
      this.setter = setter;
      this.viewManager = viewManager;
      active = true;
    }

    @Override
    public void calcFrame (final double f)
    {
      setter.setValue(f);
      applyTransform(td);
    }

    @Override
    public void disposeAnimation ()
    {
      if (viewManager != null) {
        viewManager.remove(td);
      }
      graph.removeDrawable(td);
      td = null;
      super.disposeAnimation();
    }

    /**
     * Copies the current values in a fixed mapping: opacity0 to alpha, opacity1 to rotation,
     * origin to the two shear factors and target to the two scale factors.
     */
    void applyTransform (final TransformedDrawable td)
    {
      td.params[TransformedDrawable.ALPHA] = opacity0.getValue();
      td.params[TransformedDrawable.ROTATION] = opacity1.getValue();
      td.params[TransformedDrawable.SHEAR_X] = origin.getX();
      td.params[TransformedDrawable.SHEAR_Y] = origin.getY();
      td.params[TransformedDrawable.SCALE_X] = target.getX();
      td.params[TransformedDrawable.SCALE_Y] = target.getY();
    }
  }

  static class FadeAnimation extends DrawableAnimation
  {
    FadeAnimation (
        final PaintableDrawable pd,
        final Graph2D graph,
        final FadeFactor values,
        final EffectListener hook,
        final long duration,
        final Graph2DViewRepaintManager viewManager)
    {
      this(pd,
          graph,
          values.opacity,
          values.scale,
          values.origin,
          values.target,
          values,
          hook,
          duration,
          viewManager);
    }

    FadeAnimation (
        final PaintableDrawable pd,
        final Graph2D graph,
        final Value opacity0,
        final Value opacity1,
        final Value2D origin,
        final Value2D target,
        final ValueSettable setter,
        final EffectListener hook,
        final long duration,
        final Graph2DViewRepaintManager viewManager)
    {
      super(pd,
          graph,
          opacity0,
          opacity1,
          origin,
          target,
          setter,
          hook,
          duration,
          viewManager);
    }

    /**
     * Transforms the live drawable, so every frame repaints the real content; the values are
     * applied before the drawable is added, so the first paint already uses the start values.
     */
    @Override
    public void initAnimation ()
    {
      td = new TransformedDrawable(pd);
      applyTransform(td);
      graph.addDrawable(td);
      if (viewManager != null) {
        viewManager.add(td);
      }
      super.initAnimation();
    }
  }

  static class HighQualityFadeAnimation extends DrawableAnimation
  {
    HighQualityFadeAnimation (
        final PaintableDrawable pd,
        final Graph2D graph,
        final FadeFactor values,
        final EffectListener hook,
        final long duration,
        final Graph2DViewRepaintManager viewManager)
    {
      this(pd,
          graph,
          values.opacity,
          values.scale,
          values.origin,
          values.target,
          values,
          hook,
          duration,
          viewManager);
    }

    HighQualityFadeAnimation (
        final PaintableDrawable pd,
        final Graph2D graph,
        final Value opacity0,
        final Value opacity1,
        final Value2D origin,
        final Value2D target,
        final ValueSettable setter,
        final EffectListener hook,
        final long duration,
        final Graph2DViewRepaintManager viewManager)
    {
      super(pd,
          graph,
          opacity0,
          opacity1,
          origin,
          target,
          setter,
          hook,
          duration,
          viewManager);
    }

    /**
     * Paints the content once into a snapshot 10 larger on each side and transforms that image, so
     * content changes during the run are not shown, apart from the image following the content's
     * center.
     */
    @Override
    public void initAnimation ()
    {
      final Rectangle bounds = new Rectangle(pd.getBounds());
      bounds.grow(10, 10);
      final ImageDrawable id = createImageDrawable(pd, bounds);
      td = new TransformedDrawable(id);
      applyTransform(td);
      graph.addDrawable(td);
      if (viewManager != null) {
        viewManager.add(td);
      }
      super.initAnimation();
    }
  }

  /** Gaussian blur kernels, as separable pairs and as square kernels. */
  static final class BlurKernels
  {
    /**
     * sep[k][0] blurs horizontally, with kernel width sizes[k] and height 1, and sep[k][1]
     * vertically; applying both in turn approximates the square kernel sq[k] of the same level.
     */
    static ConvolveOp [] [] sep;
    static ConvolveOp [] sq;

    static
    {
      // Ten blur levels, from sigma 0.5 on 5 taps up to sigma 4 on 15 taps; BlurAnimation
      // chooses one of them per frame.
      final int [] sizes = new int []
      {
        5,7,9,9,11,11,13,13,15,15
      };
      final double [] sigmas = new double []
      {
        0.5d, 1.0d, 1.5d, 2.0d, 2.33d, 2.66d, 3.0d, 3.33d, 3.66d, 4.0d
      };
      sep = new ConvolveOp [sizes.length] [2];
      sq = new ConvolveOp [sizes.length];
      for (int k = 0; k < sep.length; ++k) {
        sep[k][0] = new ConvolveOp(new Kernel(sizes[k], 1, kernel1D(sigmas[k],
            sizes[k])));
        sep[k][1] = new ConvolveOp(new Kernel(1, sizes[k], kernel1D(sigmas[k],
            sizes[k])));
        sq[k] = new ConvolveOp(new Kernel(sizes[k],
            sizes[k],
            kernel2D(sigmas[k],
            sizes[k])));
      }
    }

    /**
     * Sums density samples in steps of 0.1 from x - 0.5 while below x + 0.6, nominally 11 points,
     * and divides by 11, giving roughly the mean over the unit cell around x rather than the value
     * at x alone.
     */
    static double sampleGaussian1D (final double sigma,
        final double x)
    {
      // integrate over x and (approximately!) normalize by dividing
      // by...area...
      final double amp = 1.0d / (Math.sqrt(6.2831853071795862d) * sigma);
      double retVal = 0.0d;
      final double end = x + 0.6d;
      final double start = x - 0.5d;
      for (double xx = start; xx < end; xx += 0.1d) {
        retVal += amp * Math.pow(Math.E, -((xx * xx) / (2 * sigma * sigma)));
      }
      return retVal / 11.0d;
    }

    /**
     * Two-dimensional form: nominally 11 by 11 samples over the unit square around (x, y), divided
     * by 121.
     */
    static double sampleGaussian2D (final double sigma,
        final double x,
        final double y)
    {
      // integrate over x and (approximately!) normalize by dividing
      // by...area...
      final double amp = 1.0d / (6.2831853071795862d * sigma * sigma);
      double retVal = 0.0d;
      final double yend = y + 0.6d;
      final double xend = x + 0.6d;
      final double ystart = y - 0.5d;
      final double xstart = x - 0.5d;
      for (double yy = ystart; yy < yend; yy += 0.1d) {
        for (double xx = xstart; xx < xend; xx += 0.1d) {
          retVal += amp
              * Math.pow(Math.E,
              -(((xx * xx) + (yy * yy)) / (2 * sigma * sigma)));
        }
      }
      return retVal / 121.0d;
    }

    /**
     * Samples n taps at offsets k - n / 2, e.g. n = 5 gives -2.5, -1.5, -0.5, 0.5, 1.5, then
     * divides by their sum so the taps add to 1 and blurring keeps overall brightness.
     */
    static float [] kernel1D (final double sigma, final int n)
    {
      final float [] data = new float [n];
      float sum = 0.0f;
      for (int k = 0; k < n; ++k) {
        final float v = (float)sampleGaussian1D(sigma, k - n * 0.5d);
        data[k] = v;
        sum += v;
      }
      // normalize kernel...
      for (int k = 0; k < data.length; ++k) {
        data[k] /= sum;
      }
      return data;
    }

    /**
     * Same construction on a sqdim by sqdim grid stored row by row at index col + row * sqdim,
     * normalized over all entries.
     */
    static float [] kernel2D (final double sigma, final int sqdim)
    {
      final float [] data = new float [sqdim * sqdim];
      float sum = 0.0f;
      for (int row = 0; row < sqdim; ++row) {
        for (int col = 0; col < sqdim; ++col) {
          final float v = (float)sampleGaussian2D(sigma,
              col - sqdim * 0.5d,
              row - sqdim * 0.5d);
          data[col + row * sqdim] = v;
          sum += v;
        }
      }
      // normalize kernel...
      for (int k = 0; k < data.length; ++k) {
        data[k] /= sum;
      }
      return data;
    }
  }

  /**
   * Fades content while blurring it: the content is rendered once into image, and each frame blurs
   * that image at a level chosen from f into the pixels of a blank ImageDrawable shown through td.
   * Only opacity0 varies; rotation, shear and scale stay at 0, 0 and 1.
   */
  static final class BlurAnimation extends DrawableAnimation
  {
    private final boolean reversed;
    private BufferedImage image;

    BlurAnimation (
        final PaintableDrawable content,
        final Graph2D graph,
        final Value opacity0,
        final ValueSettable setter,
        final boolean reversed,
        final EffectListener hook,
        final long duration,
        final Graph2DViewRepaintManager viewManager)
    {
      super(content,
          graph,
          opacity0,
          DefaultValue.START,
          DefaultPosition.START,
          DefaultPosition.END,
          setter,
          hook,
          duration,
          viewManager);
      this.reversed = reversed;
    }

    @Override
    public void initAnimation ()
    {
      final Rectangle bounds = new Rectangle(pd.getBounds());
      // A 20-pixel margin on each side leaves room for the blur to spread. ConvolveOp by default
      // zero-fills the outer half-kernel, at most 7 pixels here, so the margin also keeps that
      // band away from the content.
      bounds.grow(20, 20);
      image = renderToImage(pd, bounds);
      final ImageDrawable id = createEmptyImageDrawable(pd, bounds);
      td = new TransformedDrawable(id);
      applyTransform(td);
      graph.addDrawable(td);
      if (viewManager != null) {
        viewManager.add(td);
      }
      super.initAnimation();
    }

    @Override
    public void calcFrame (final double f)
    {
      super.calcFrame(f);
      // The level index grows with f, or falls with it when reversed; f = 0.5 gives rint(4.5) = 4,
      // since rint rounds halves to even, and reversed gives 9 - 4 = 5.
      int k = (int) Math.rint(f * (BlurKernels.sep.length - 1));
      if (reversed) {
        k = BlurKernels.sep.length - 1 - k;
      }
      // Horizontal pass into a new image, then vertical pass into the displayed image, overwriting
      // the previous frame; the source snapshot itself is never blurred, so levels do not
      // compound.
      BlurKernels.sep[k][1].filter(BlurKernels.sep[k][0].filter(image, null),
          ((ImageDrawable) td.content).image);
    }

    @Override
    public void disposeAnimation ()
    {
      // Removal and the end state run first through super; the unblurred snapshot is released
      // afterwards.
      super.disposeAnimation();
      image = null;
    }
  }

  /**
   * Shows a fixed image where a live drawable currently is: the image is drawn at the delegate's
   * present center minus half the original size, so it follows the delegate if that moves. Sloppy
   * painting skips the image and paints the delegate itself.
   */
  static class ImageDrawable implements PaintableDrawable
  {
    private final PaintableDrawable delegate;
    private final BufferedImage image;
    private final Rectangle bounds;
    private final Value2D wh2;
    private Value2D center;

    ImageDrawable (final PaintableDrawable delegate,
        final BufferedImage image, final Rectangle bounds)
    {
      this.delegate = delegate;
      this.image = image;
      // Copied because getBounds rewrites x and y of this rectangle; width and height stay those
      // the image was made for.
      this.bounds = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
      wh2 = DefaultMutableValue2D.create(bounds.getWidth() * 0.5d,
          bounds.getHeight() * 0.5d);
      center = new DrawableCenterValue(delegate);
    }

    int getWidth2 ()
    {
      return bounds.width;
    }

    int getHeight2 ()
    {
      return bounds.height;
    }

    @Override
    public void paint (final Graphics2D g)
    {
      // Called for its effect of moving bounds to the delegate's current center before drawing.
      getBounds();
      g.drawImage(image, bounds.x, bounds.y, null);
    }

    @Override
    public void paintSloppy (final Graphics2D g)
    {
      delegate.paintSloppy(g);
    }

    @Override
    public Rectangle getBounds ()
    {
      // e.g. delegate center (100, 50) with bounds 60 x 40 puts the image corner at (70, 30).
      bounds.x = (int)(center.getX() - wh2.getX());
      bounds.y = (int)(center.getY() - wh2.getY());
      return bounds;
    }
  }

  /**
   * Live center of a drawable, read from its bounds on every access.
   */
  static final class DrawableCenterValue implements Value2D
  {
    private final Drawable drawable;

    DrawableCenterValue (final Drawable drawable)
    {
      this.drawable = drawable;
    }

    @Override public double getX ()
    {
      return drawable.getBounds().getCenterX();
    }
    @Override public double getY ()
    {
      return drawable.getBounds().getCenterY();
    }
  }

  /**
   * Fades an edge's line color through alpha while keeping red, green and blue. alpha is read
   * right after setter receives f, so setter must update the value alpha reads for the fade to
   * progress.
   */
  static final class EdgeFadeAnimation extends TimedAnimation
  {
    private final EdgeRealizer re;
    private final Value alpha;
    private final ValueSettable setter;
    private final Graph2DViewRepaintManager viewManager;
    private Color cStart;
    private boolean startVisible;

    public EdgeFadeAnimation (
        final EdgeRealizer re, final Value alpha,
        final ValueSettable setter, final EffectListener hook,
        final long duration, final Graph2DViewRepaintManager viewManager)
    {
      super(hook, duration);
      this.re = re;
      this.alpha = alpha;
      this.setter = setter;
      this.viewManager = viewManager;
      cStart = re.getLineColor();
      startVisible = re.isVisible();
    }

    @Override
    public void initAnimation ()
    {
      // Color and visibility are captured again here so changes after construction are honored;
      // the constructor's values only matter if the animation is disposed without being started.
      cStart = re.getLineColor();
      startVisible = re.isVisible();
      if (viewManager != null) {
        viewManager.add(re);
      }
      super.initAnimation();
    }

    @Override
    public void calcFrame (final double f)
    {
      setter.setValue(f);
      // alpha.getValue() must stay in 0..1; e.g. 0.5 yields alpha 127 after the int cast, while
      // values outside make Color throw.
      re.setLineColor(new Color(cStart.getRed(),
          cStart.getGreen(),
          cStart.getBlue(),
          (int)(alpha.getValue() * 255.0d)));
    }

    @Override
    public void disposeAnimation ()
    {
      if (viewManager != null) {
        viewManager.remove(re);
      }
      super.disposeAnimation();
    }

    /**
     * Makes the edge visible but fully transparent so the fade starts from nothing; skipped
     * whenever a hook is given.
     */
    @Override
    void start ()
    {
      re.setLineColor(new Color(cStart.getRed(), cStart.getGreen(),
          cStart.getBlue(), 0));
      re.setVisible(true);
    }

    @Override
    void end ()
    {
      re.setLineColor(cStart);
      re.setVisible(startVisible);
    }
  }

  /**
   * Morphs a node toward endRealizer's center, size, fill colors and line color by linear
   * interpolation. The start snapshot is taken in the constructor, so changes made to the node
   * before initAnimation are overwritten by the first frame and by end.
   */
  static final class MorphAnimation extends TimedAnimation
  {
    private final NodeRealizer startCopy;
    private final NodeRealizer endRealizer;
    private final NodeRealizer node;
    private ColorInterpolator [] cipols;
    private final Graph2DViewRepaintManager viewManager;

    public MorphAnimation (
        final NodeRealizer node, final NodeRealizer endCopy,
        final EffectListener hook, final long duration,
        final Graph2DViewRepaintManager viewManager)
    {
      super(hook, duration);
      this.viewManager = viewManager;
      startCopy = node.createCopy();
      endRealizer = endCopy;
      this.node = node;
      cipols = null;
    }

    @Override
    public void initAnimation ()
    {
      final Color sFill = startCopy.getFillColor();
      final Color sFill2 = startCopy.getFillColor2();
      final Color eFill = endRealizer.getFillColor();
      final Color eFill2 = endRealizer.getFillColor2();
      // A missing second fill color falls back to the first, so a node without one blends both
      // fills alike; a null first fill gives null for both.
      final Color sf2 = (sFill == null) ? null :
          (sFill2 == null) ? sFill : sFill2;
      final Color ef2 = (eFill == null) ? null :
          (eFill2 == null) ? eFill : eFill2;
      // Slots are first fill, second fill and line color; a null slot leaves that color untouched
      // in calcFrame.
      cipols = new ColorInterpolator [] {
        ColorInterpolator.between(sFill, eFill),
        ColorInterpolator.between(sf2, ef2),
        ColorInterpolator.between(startCopy.getLineColor(), endRealizer.getLineColor())
      };
      // Edges are registered too, because moving or resizing the node moves their end points.
      if (viewManager != null) {
        viewManager.add(node);
        addEdgesToManager(node, viewManager);
      }
      super.initAnimation();
    }

    @Override
    public void calcFrame (final double f)
    {
      // Center and size blend linearly between the two realizers; endRealizer is read on every
      // frame, so changes to it during the run show up immediately.
      node.setWidth((1.0d - f) * startCopy.getWidth()
          + f * endRealizer.getWidth());
      node.setHeight((1.0d - f) * startCopy.getHeight()
          + f * endRealizer.getHeight());
      node.setCenterX((1.0d - f) * startCopy.getCenterX()
          + f * endRealizer.getCenterX());
      node.setCenterY((1.0d - f) * startCopy.getCenterY()
          + f * endRealizer.getCenterY());
      if (null != cipols[0]) {
        node.setFillColor(cipols[0].interpolate(f));
      }
      if (null != cipols[1]) {
        node.setFillColor2(cipols[1].interpolate(f));
      }
      if (null != cipols[2]) {
        node.setLineColor(cipols[2].interpolate(f));
      }
    }

    @Override
    public void disposeAnimation ()
    {
      if (viewManager != null) {
        removeEdgesFromManager(node, viewManager);
        viewManager.remove(node);
      }
      cipols = null;
      super.disposeAnimation();
    }

    /**
     * Without a hook the node ends the run back at its start look and position.
     */
    @Override
    void end ()
    {
      node.setWidth(startCopy.getWidth());
      node.setHeight(startCopy.getHeight());
      node.setCenterX(startCopy.getCenterX());
      node.setCenterY(startCopy.getCenterY());
      node.setFillColor(startCopy.getFillColor());
      node.setFillColor2(startCopy.getFillColor2());
      node.setLineColor(startCopy.getLineColor());
    }

    static final class ColorInterpolator
    {
      static final int RED = 0;
      static final int GREEN = 1;
      static final int BLUE = 2;
      static final int ALPHA = 3;
      final int [] c0;
      final int [] c1;

      /**
       * Both colors must be non-null; between substitutes transparent colors for null ones before
       * calling this.
       */
      public ColorInterpolator (final Color color0, final Color color1)
      {
        c0 = new int [] {
          color0.getRed(),
          color0.getGreen(),
          color0.getBlue(),
          color0.getAlpha()
        };
        c1 = new int [] {
          color1.getRed(),
          color1.getGreen(),
          color1.getBlue(),
          color1.getAlpha()
        };
      }

      /**
       * All four channels including alpha are blended linearly and truncated; f must stay in 0..1
       * or Color may reject the result.
       */
      public Color interpolate (final double f)
      {
        return new Color(
          (int) ((1.0d - f) * c0[RED] + f * c1[RED]),
          (int) ((1.0d - f) * c0[GREEN] + f * c1[GREEN]),
          (int) ((1.0d - f) * c0[BLUE] + f * c1[BLUE]),
          (int) ((1.0d - f) * c0[ALPHA] + f * c1[ALPHA])
        );
      }

      /**
       * Returns null when both colors are null; when one is missing it fades from or to a
       * transparent copy of the other, e.g. null to opaque blue runs from (0, 0, 255, 0) to (0, 0,
       * 255, 255) and reaches alpha 127 at f = 0.5.
       */
      static ColorInterpolator between(final Color from, final Color to)
      {
        if (null != from) {
          if (null != to) {
            return new ColorInterpolator(from, to);
          }
          final Color tc = transparentOf(from);
          return new ColorInterpolator(from, tc);
        }
        if (null != to) {
          final Color tc = transparentOf(to);
          return new ColorInterpolator(tc, to);
        }
        return null;
      }

      private static Color transparentOf(final Color c)
      {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), 0);
      }
    }
  }

  /**
   * Moves a node's center in a straight line from where it is at initAnimation to target; target
   * is read on every frame, so a changing Value2D moves the destination with it.
   */
  static final class MoveAnimation extends TimedAnimation
  {
    private final NodeRealizer node;
    private final Value2D target;
    private final Graph2DViewRepaintManager viewManager;
    private double startX;
    private double startY;

    MoveAnimation (
        final NodeRealizer node, final Value2D target,
        final EffectListener hook, final long duration,
        final Graph2DViewRepaintManager viewManager)
    {
      super(hook, duration);
      this.node = node;
      this.target = target;
      this.viewManager = viewManager;
    }

    @Override
    public void initAnimation ()
    {
      startX = node.getCenterX();
      startY = node.getCenterY();
      if (viewManager != null) {
        viewManager.add(node);
        addEdgesToManager(node, viewManager);
      }
      super.initAnimation();
    }

    @Override
    public void calcFrame (final double f)
    {
      node.setCenter((1.0d - f) * startX + f * target.getX(),
          (1.0d - f) * startY + f * target.getY());
    }

    @Override
    public void disposeAnimation ()
    {
      if (viewManager != null) {
        removeEdgesFromManager(node, viewManager);
        viewManager.remove(node);
      }
      super.disposeAnimation();
    }

    @Override
    void end ()
    {
      node.setCenter(startX, startY);
    }
  }

  /**
   * Shared start-size capture and repaint registration for the scale and resize effects; sizes are
   * recaptured after super.initAnimation, so they include any initial state the hook applied.
   */
  private static abstract class NodeRealizerAnimation extends TimedAnimation
  {
    final NodeRealizer node;
    final Value2D target;
    double startWidth;
    double startHeight;
    private final Graph2DViewRepaintManager viewManager;

    NodeRealizerAnimation (
        final NodeRealizer node, final Value2D target,
        final EffectListener hook, final long duration,
        final Graph2DViewRepaintManager viewManager)
    {
      super(hook, duration);
      this.node = node;
      this.target = target;
      this.viewManager = viewManager;
      startWidth = node.getWidth();
      startHeight = node.getHeight();
    }

    @Override
    public void initAnimation ()
    {
      super.initAnimation();
      startWidth = node.getWidth();
      startHeight = node.getHeight();
      if (viewManager != null) {
        viewManager.add(node);
        addEdgesToManager(node, viewManager);
      }
    }

    @Override
    public void disposeAnimation ()
    {
      if (viewManager != null) {
        removeEdgesFromManager(node, viewManager);
        viewManager.remove(node);
      }
      super.disposeAnimation();
    }

    @Override
    void end ()
    {
      node.setSize(startWidth, startHeight);
    }
  }

  /**
   * Target is a factor of the start size: width 40 with target x 2 gives 40 at f = 0, 60 at f =
   * 0.5 and 80 at f = 1.
   */
  static final class ScaleAnimation extends NodeRealizerAnimation
  {
    public ScaleAnimation (
        final NodeRealizer node, final Value2D target,
        final EffectListener hook, final long duration,
        final Graph2DViewRepaintManager viewManager)
    {
      super(node, target, hook, duration, viewManager);
    }

    @Override
    public void calcFrame (final double f)
    {
      node.setSize((1.0d - f) * startWidth + f * (target.getX() * startWidth),
          (1.0d - f) * startHeight + f * (target.getY() * startHeight));
    }
  }

  /**
   * Target is the final size itself, blended linearly from the start size.
   */
  static final class ResizeAnimation extends NodeRealizerAnimation
  {
    public ResizeAnimation (
        final NodeRealizer node, final Value2D target,
        final EffectListener hook, final long duration,
        final Graph2DViewRepaintManager viewManager)
    {
      super(node, target, hook, duration, viewManager);
    }

    @Override
    public void calcFrame (final double f)
    {
      node.setSize((1.0d - f) * startWidth + f * target.getX(),
          (1.0d - f) * startHeight + f * target.getY());
    }
  }

  /**
   * Zooms by interpolating the base-2 logarithm of the zoom, so equal steps of f multiply the zoom
   * by equal ratios: from 1 to 4, startLog 0 and targetLog 2 give zoom 2 at f = 0.5. Both zooms
   * must be positive for the logarithms to be finite.
   */
  static final class ZoomAnimation extends TimedAnimation
  {
    private static final double LOG2 = Math.log(2.0d);

    private final Graph2DView view;
    private final double targetZoom;
    private final Graph2DViewRepaintManager viewManager;
    private final double targetLog;
    private double startZoom;
    private double startLog;

    public ZoomAnimation (final Graph2DView view, final double desired,
        final EffectListener hook, final long duration,
        final Graph2DViewRepaintManager viewManager)
    {
      super(hook, duration);
      this.view = view;
      targetZoom = desired;
      this.viewManager = viewManager;
      targetLog = Math.log(desired) / LOG2;
      startZoom = view.getZoom();
    }

    @Override
    public void initAnimation ()
    {
      startZoom = view.getZoom();
      startLog = Math.log(startZoom) / LOG2;
      super.initAnimation();
    }

    @Override
    public void calcFrame (final double f)
    {
      // The final frame sets targetZoom directly so rounding in pow cannot leave the view slightly
      // off; fractions above 1 change nothing.
      if (f < 1.0d) {
        view.setZoom(Math.pow(2.0d, (1.0d - f) * startLog + f * targetLog));
      } else if (f == 1.0d) {
        view.setZoom(targetZoom);
      }
      // Zoom and center changes affect everything on screen, so the whole view is invalidated
      // rather than single elements.
      if (viewManager != null) {
        viewManager.invalidate();
      }
    }

    @Override
    void end ()
    {
      view.setZoom(startZoom);
    }
  }

  /**
   * Pans the view center in a straight line from its position at initAnimation to target, reading
   * target on every frame.
   */
  static final class CameraMove extends TimedAnimation
  {
    private final Graph2DView view;
    private final Value2D target;
    private final Graph2DViewRepaintManager viewManager;
    private Value2D startCenter;

    public CameraMove (final Value2D desired,
        final Graph2DView view, final EffectListener hook,
        final long duration,
        final Graph2DViewRepaintManager viewManager)
    {
      super(hook, duration);
      this.view = view;
      target = desired;
      this.viewManager = viewManager;
    }

    @Override
    public void initAnimation ()
    {
      startCenter = DefaultMutableValue2D.createView(view.getCenter());
      super.initAnimation();
    }

    @Override
    public void calcFrame (final double f)
    {
      view.setCenter((1.0d - f) * startCenter.getX() + f * target.getX(),
          (1.0d - f) * startCenter.getY() + f * target.getY());
      if (viewManager != null) {
        viewManager.invalidate();
      }
    }

    @Override
    public void disposeAnimation ()
    {
      super.disposeAnimation();
      startCenter = null;
    }

    @Override
    void end ()
    {
      view.setCenter(startCenter.getX(), startCenter.getY());
    }
  }

  /**
   * Moves a point along a path at constant speed: initAnimation flattens the path into a polyline,
   * records each vertex's share of the total length and the unit direction of every segment, and
   * calcFrame finds the segment for f and writes the interpolated position and direction to the
   * two setters. segmentIndex only moves forward, so frames must arrive with non-decreasing f.
   */
  static class PathTraversal extends TimedAnimation
  {
    int segmentIndex;
    GeneralPath path;
    final boolean reverse;
    final Value2DSettable positionSetter;
    final Value2DSettable tangentSetter;
    final double [] segmentBuffer;
    Value2D [] points;
    Value2D [] tandirs;
    double [] cumulativeLen;

    PathTraversal (
        final GeneralPath path, final boolean reverse,
        final Value2DSettable positionSetter,
        final Value2DSettable tangentSetter,
        final EffectListener hook, final long duration)
    {
      super(hook, duration);
      this.path = path;
      this.reverse = reverse;
      this.positionSetter = positionSetter;
      this.tangentSetter = tangentSetter;
      segmentBuffer = new double [6];
    }

    @Override
    public void initAnimation ()
    {
      final GeneralPath path = getPath();
      // An absent or empty path leaves points null, which turns every frame into a no-op; this
      // return comes before super.initAnimation, so no initial state is applied.
      if ((path == null) || (path.getCurrentPoint() == null)) {
        points = null;
        return;
      }
      segmentIndex = 0;
      int segType;
      double totalLen = 0;
      double curLen = 0;
      Value2D lastPoint = null;
      Value2D moveToPoint = null;
      final List pathPoints = new ArrayList();
      // Flattening with tolerance 0.5 turns curves into line segments, so only move, line and
      // close segments occur below.
      for (PathIterator pit = path.getPathIterator(null, 0.5d); !pit.isDone(); pit.next()) {
        segType = pit.currentSegment(segmentBuffer);
        // The first point adds no length; every later point adds its distance from the previous
        // one, including the jump to a new subpath's move point.
        if (!pathPoints.isEmpty()) {
          totalLen += distance(
              segmentBuffer[0] - lastPoint.getX(),
              segmentBuffer[1] - lastPoint.getY());
        }
        // Reverse order is built by inserting at the front, so the list runs from the path's end
        // to its start while lengths are summed the same way.
        if (!reverse) {
          pathPoints.add(lastPoint = DefaultMutableValue2D.create(segmentBuffer));
        } else {
          pathPoints.add(0, lastPoint = DefaultMutableValue2D.create(segmentBuffer));
        }
        if (PathIterator.SEG_MOVETO == segType) {
          moveToPoint = lastPoint;
          continue;
        }
        // A close segment carries no coordinates, so the buffer still holds the previous point and
        // the entry just added repeats it with zero length; the closing line back to the subpath's
        // move point is then added explicitly.
        if (PathIterator.SEG_CLOSE == segType) {
          totalLen += distance(moveToPoint, lastPoint);
          if (!reverse) {
            pathPoints.add(moveToPoint);
          } else {
            pathPoints.add(0, moveToPoint);
          }
          lastPoint = moveToPoint;
        }
      }
      cumulativeLen = new double [pathPoints.size()];
      cumulativeLen[0] = 0.0d;
      points = (Value2D[]) pathPoints.toArray(new Value2D[pathPoints.size()]);
      // With fewer than two points there is no segment, so a single zero direction fills the
      // direction array.
      if (points.length > 1) {
        tandirs = new Value2D[points.length - 1];
      } else {
        tandirs = new Value2D[1];
        tandirs[0] = DefaultMutableValue2D.create(0.0d, 0.0d);
      }
      // Cumulative lengths are normalized to 0..1 and clamped; e.g. points (0,0), (30,0), (30,40)
      // give lengths 30 and 40, total 70, and cumulativeLen 0, 0.43, 1. Directions become unit
      // vectors, except for zero-length segments, whose direction stays (0,0).
      for (int j = 1; j < points.length; ++j) {
        final MutableValue2D diff = difference(points[j], points[j - 1]);
        final double len = length(diff);
        curLen += len;
        cumulativeLen[j] = curLen / totalLen;
        if (0.0d > cumulativeLen[j]) {
          cumulativeLen[j] = 0.0d;
        } else if (1.0d < cumulativeLen[j]) {
          cumulativeLen[j] = 1.0d;
        }
        if (0.0d < len) {
          diff.setX(diff.getX() / len);
          diff.setY(diff.getY() / len);
        }
        tandirs[j - 1] = diff;
      }
      // The last entry is forced to exactly 1, so any f below 1 finds a following segment despite
      // rounding in the division.
      cumulativeLen[cumulativeLen.length - 1] = 1.0d;
      // The setters receive the start point and the first direction at once, before any frame.
      if (points.length > 0) {
        positionSetter.setX(points[0].getX());
        positionSetter.setY(points[0].getY());
        if (points.length == 1) {
          tangentSetter.setX(0.0d);
          tangentSetter.setY(0.0d);
        } else {
          tangentSetter.setX(points[1].getX() - points[0].getX());
          tangentSetter.setY(points[1].getY() - points[0].getY());
        }
      }
      super.initAnimation();
    }

    /**
     * Subclasses override this to compute the path when the run starts instead of using the one
     * given at construction.
     */
    protected GeneralPath getPath ()
    {
      return path;
    }

    @Override
    public void disposeAnimation ()
    {
      points = null;
      super.disposeAnimation();
    }

    @Override
    public void calcFrame (final double f)
    {
      if (points == null) {
        return;
      }
      if (points.length == 1) {
        positionSetter.setX(points[0].getX());
        positionSetter.setY(points[0].getY());
        tangentSetter.setX(0.0d);
        tangentSetter.setY(0.0d);
      } else if (0.0d < f && 1.0d > f) {
        // Advances segmentIndex to the segment containing f, continuing from the previous frame's
        // index; e.g. with cumulativeLen 0, 0.43, 1 and f = 0.5 it stops at 1, df = (0.5 - 0.43) /
        // 0.57 is about 0.125, and the position is (30, 5).
        while (f > cumulativeLen[segmentIndex + 1]) {
          ++segmentIndex;
        }
        double df = (f - cumulativeLen[segmentIndex]) /
            (cumulativeLen[segmentIndex + 1] - cumulativeLen[segmentIndex]);
        if (0.0d > df) {
          df = 0.0d;
        } else if (df > 1.0d) {
          df = 1.0d;
        }
        positionSetter.setX((1.0d - df) * points[segmentIndex].getX() + df * points[segmentIndex + 1].getX());
        positionSetter.setY((1.0d - df) * points[segmentIndex].getY() + df * points[segmentIndex + 1].getY());
        // Inside a segment the direction is that segment's own; exactly on a vertex it is the
        // average of the two adjoining directions, which is not renormalized.
        if (0.0d < df && 1.0d > df) {
          tangentSetter.setX(tandirs[segmentIndex].getX());
          tangentSetter.setY(tandirs[segmentIndex].getY());
        } else if (0.0d == df) {
          if (0 < segmentIndex) {
            final Value2D tangent = midpoint(tandirs[segmentIndex],
                tandirs[segmentIndex - 1]);
            tangentSetter.setX(tangent.getX());
            tangentSetter.setY(tangent.getY());
          } else {
            tangentSetter.setX(tandirs[0].getX());
            tangentSetter.setY(tandirs[0].getY());
          }
        } else if (1.0d == df) {
          if (tandirs.length > segmentIndex + 1) {
            final Value2D tangent = midpoint(tandirs[segmentIndex + 1],
                tandirs[segmentIndex]);
            tangentSetter.setX(tangent.getX());
            tangentSetter.setY(tangent.getY());
          } else {
            tangentSetter.setX(tandirs[tandirs.length - 1].getX());
            tangentSetter.setY(tandirs[tandirs.length - 1].getY());
          }
        }
      } else if (0.0d >= f) {
        // At or before the start, and at or after the end, position and direction are pinned to
        // the first or last point and segment.
        positionSetter.setX(points[0].getX());
        positionSetter.setY(points[0].getY());
        tangentSetter.setX(tandirs[0].getX());
        tangentSetter.setY(tandirs[0].getY());
      } else if (1.0d <= f) {
        positionSetter.setX(points[points.length - 1].getX());
        positionSetter.setY(points[points.length - 1].getY());
        tangentSetter.setX(tandirs[tandirs.length - 1].getX());
        tangentSetter.setY(tandirs[tandirs.length - 1].getY());
      }
    }

    private static MutableValue2D midpoint (
        final Value2D a, final Value2D b)
    {
      return DefaultMutableValue2D.create(
          (a.getX() + b.getX()) * 0.5d,
          (a.getY() + b.getY()) * 0.5d);
    }

    private static MutableValue2D difference (
        final Value2D a, final Value2D b)
    {
      return DefaultMutableValue2D.create(a.getX() - b.getX(),
          a.getY() - b.getY());
    }

    private static double length (final Value2D p)
    {
      return hypot(p.getX(), p.getY());
    }

    private static double hypot (final double dx, final double dy)
    {
      return Math.sqrt(dx * dx + dy * dy);
    }

    private static double distance (final double dx, final double dy)
    {
      return hypot(dx, dy);
    }

    private static double distance (final Value2D a, final Value2D b)
    {
      return hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }
  }

  /**
   * Moves the bends of a real edge onto two helper edges in a private EdgeDrawable and slides
   * their shared middle node along the edge's path. One side of the middle node shows
   * startEdgeCopy's style and the other endEdgeCopy's, so the style boundary travels along the
   * edge. The real edge is hidden during the run and gets its visibility back afterwards.
   */
  static final class EdgeTraverseAnimation extends
      PathTraversal
  {
    private static final int MIDDLE_INDEX = 2;

    private final EdgeRealizer sourceEdge;
    private final EdgeRealizer startEdgeCopy;
    private final EdgeRealizer endEdgeCopy;
    private final Graph2DViewRepaintManager viewManager;

    private final EdgeDrawable helperGraph;
    private final boolean reversed;
    private final int fromIndex;
    private final int toIndex;

    private final NodeRealizer [] helperNodes;
    private final EdgeRealizer [] helperEdges;
    private Graph2D drawGraph;
    private int bendsMoved;
    private boolean sourceWasVisible;

    EdgeTraverseAnimation (final EdgeRealizer sourceEdge,
        final EdgeRealizer sourceEdgeCopy, final EdgeRealizer targetEdgeCopy,
        final boolean isReversed, final EffectListener hook,
        final long duration,
        final Graph2DViewRepaintManager viewManager)
    {
      // The path comes from getPath at start, the walk runs backwards unless isReversed, positions
      // go to the middle helper node once the constructor assigns it below, and directions are
      // discarded.
      super(null,
          !isReversed,
          new NodeRealizerPath(null),
          NO_TARGET,
          hook,
          duration);
      this.sourceEdge = sourceEdge;
      this.startEdgeCopy = sourceEdgeCopy.createCopy();
      this.endEdgeCopy = targetEdgeCopy.createCopy();
      this.viewManager = viewManager;
      helperGraph = new EdgeDrawable();
      reversed = isReversed;
      // fromIndex and toIndex swap with the direction; the helper node and edge at fromIndex
      // belong to the start of the walk, those at toIndex to its end, and helper node 2 is the
      // moving middle.
      fromIndex = reversed ? 0 : 1;
      toIndex = reversed ? 1 : 0;
      helperNodes = new NodeRealizer[3];
      for (int k = 0; k < helperNodes.length; ++k) {
        helperNodes[k] = helperGraph.getRealizer(helperGraph.createNode());
        // Helper nodes are 1 by 1, so they take up almost no area around the points they mark.
        helperNodes[k].setSize(1, 1);
      }
      ((NodeRealizerPath)positionSetter).setNode(helperNodes[MIDDLE_INDEX]);
      helperEdges = new EdgeRealizer[2];
      helperEdges[fromIndex] = helperGraph.getRealizer(helperGraph.createEdge(
          helperNodes[fromIndex].getNode(),
          helperNodes[MIDDLE_INDEX].getNode()));
      helperEdges[toIndex] = helperGraph.getRealizer(helperGraph.createEdge(
          helperNodes[MIDDLE_INDEX].getNode(),
          helperNodes[toIndex].getNode()));
    }

    @Override
    protected GeneralPath getPath()
    {
      // Reads the edge's path while both arrows are NONE and then restores them, so the walked
      // path is that of the edge without arrows; the result is also kept in path.
      if ((sourceEdge.getSourceArrow() == Arrow.NONE) &&
          (sourceEdge.getTargetArrow() == Arrow.NONE)) {
        return path = sourceEdge.getPath();
      } else {
        final Arrow sourceArrow = sourceEdge.getSourceArrow();
        final Arrow targetArrow = sourceEdge.getTargetArrow();
        sourceEdge.setSourceArrow(Arrow.NONE);
        sourceEdge.setTargetArrow(Arrow.NONE);
        final GeneralPath pathCopy = sourceEdge.getPath();
        path = pathCopy;
        sourceEdge.setSourceArrow(sourceArrow);
        sourceEdge.setTargetArrow(targetArrow);
        return pathCopy;
      }
    }

    @Override
    public void initAnimation ()
    {
      final GeneralPath pathCopy = getPath();
      // An empty path ends setup before anything is hidden, added or started.
      if (pathCopy.getCurrentPoint() == null) {
        return;
      }
      sourceWasVisible = sourceEdge.isVisible();
      if (sourceWasVisible) {
        sourceEdge.setVisible(false);
      }
      // In the non-reversed case the path is walked from its end back to its start, so the arrows
      // of both styled helper edges are swapped to match that direction.
      copyStyle(startEdgeCopy, helperEdges[fromIndex]);
      copyStyle(endEdgeCopy, helperEdges[toIndex]);
      if (!reversed) {
        final Arrow tav = helperEdges[fromIndex].getSourceArrow();
        helperEdges[fromIndex].setSourceArrow(helperEdges[fromIndex].getTargetArrow());
        helperEdges[fromIndex].setTargetArrow(tav);
        final Arrow tev = helperEdges[toIndex].getSourceArrow();
        helperEdges[toIndex].setSourceArrow(helperEdges[toIndex].getTargetArrow());
        helperEdges[toIndex].setTargetArrow(tev);
      }
      // super.initAnimation builds points and then runs the hook; afterwards the end nodes go to
      // the first and last points, the middle node onto the start node, and every interior point
      // becomes a bend of the edge at toIndex.
      super.initAnimation();
      helperNodes[fromIndex].setCenter(points[0].getX(), points[0].getY());
      helperNodes[toIndex].setCenter(points[points.length - 1].getX(),
                                     points[points.length - 1].getY());
      helperNodes[MIDDLE_INDEX].setCenter(helperNodes[fromIndex].getCenterX(),
                                          helperNodes[fromIndex].getCenterY());
      for (int k = 1, e = points.length - 1; k < e; ++k) {
        helperEdges[toIndex].appendBend(points[k].getX(), points[k].getY());
      }
      bendsMoved = 0;
      drawGraph = sourceEdge.getGraph2D();
      drawGraph.addDrawable(helperGraph);
      if (viewManager != null) {
        viewManager.add(helperGraph);
      }
    }

    @Override
    public void calcFrame (final double f)
    {
      if (points == null) {
        return;
      }
      super.calcFrame(f);
      if (f < 1.0d) {
        // segmentIndex counts the vertices the middle node has passed; each one moves the first
        // bend of the toIndex edge over to the fromIndex edge, so bends behind the middle node
        // belong to the traversed part. At f = 1 all remaining bends move at once.
        int bendsTotal = segmentIndex;
        while (bendsMoved < bendsTotal) {
          final Bend b = helperEdges[toIndex].removeBend(helperEdges[toIndex].getBend(0));
          final Bend c = helperEdges[fromIndex].lastBend();
          helperEdges[fromIndex].reInsertBend(b, c, 0);
          ++bendsMoved;
        }
      } else {
        while (helperEdges[toIndex].bendCount() > 0) {
          final Bend b = helperEdges[toIndex].removeBend(helperEdges[toIndex].getBend(0));
          final Bend c = helperEdges[fromIndex].lastBend();
          helperEdges[fromIndex].reInsertBend(b, c, 0);
        }
      }
    }

    @Override
    public void disposeAnimation ()
    {
      if (points == null) {
        super.disposeAnimation();
        return;
      }
      sourceEdge.setVisible(sourceWasVisible);
      if (viewManager != null) {
        viewManager.remove(helperGraph);
      }
      drawGraph.removeDrawable(helperGraph);
      drawGraph = null;
      // Clearing the bends leaves the helper edges bendless, so a repeated run does not append its
      // bends to the previous ones.
      for (int k = 0; k < helperEdges.length; ++k) {
        helperEdges[k].clearBends();
      }
      super.disposeAnimation();
    }

    /**
     * Copies color, line type, arrows, visibility and selection, so a helper edge looks like the
     * given edge copy.
     */
    private static void copyStyle (final EdgeRealizer templateEdge,
        final EdgeRealizer realEdge)
    {
      realEdge.setLineColor(templateEdge.getLineColor());
      realEdge.setLineType(templateEdge.getLineType());
      realEdge.setSourceArrow(templateEdge.getSourceArrow());
      realEdge.setTargetArrow(templateEdge.getTargetArrow());
      realEdge.setVisible(templateEdge.isVisible());
      realEdge.setSelected(templateEdge.isSelected());
    }
  }

  /**
   * Setter that discards both coordinates, for path motions whose direction is not needed.
   */
  static final Value2DSettable NO_TARGET = new Value2DSettable()
  {
    @Override
    public void setX(final double newX)
    {
    }
    @Override
    public void setY(final double newY)
    {
    }
  };

  /**
   * Writes x and y separately to a node's center; the node may be assigned after construction but
   * must be set before the first write.
   */
  static final class NodeRealizerPath implements Value2DSettable
  {
    private NodeRealizer rn;

    public NodeRealizerPath (final NodeRealizer node)
    {
      rn = node;
    }

    @Override
    public void setX (final double newX)
    {
      rn.setCenterX(newX);
    }

    @Override
    public void setY (final double newY)
    {
      rn.setCenterY(newY);
    }

    public NodeRealizer getNode ()
    {
      return rn;
    }

    public void setNode (final NodeRealizer node)
    {
      rn = node;
    }
  }

  /**
   * Each call keeps the view's other center coordinate, so setting x and then y issues two
   * setCenter calls.
   */
  static final class CameraPosition implements Value2DSettable
  {
    private final Graph2DView view;

    CameraPosition (final Graph2DView view)
    {
      this.view = view;
    }

    @Override
    public void setX (final double newX)
    {
      view.setCenter(newX, view.getCenter().getY());
    }

    @Override
    public void setY (final double newY)
    {
      view.setCenter(view.getCenter().getX(), newY);
    }
  }

  /**
   * Paints a drawable rotated to follow a direction and centered on an anchor point; both are
   * exposed as setters, so a PathTraversal can drive them. The anchor starts at the
   * delegate's center.
   */
  static final class DrawableWrapper implements PaintableDrawable
  {
    private static final double HALF_PI = 0.5d * Math.PI;

    private final PaintableDrawable delegate;
    private final boolean uprightOnly;
    private final Rectangle bounds;
    private MutableValue2D anchor;
    private MutableValue2D tangent;

    DrawableWrapper (final PaintableDrawable delegate, final boolean uprightOnly)
    {
      this.delegate = delegate;
      this.uprightOnly = uprightOnly;
      final Rectangle bounds = delegate.getBounds();
      anchor = DefaultMutableValue2D.create(bounds.getCenterX(),
          bounds.getCenterY());
      tangent = DefaultMutableValue2D.create();
      this.bounds = new Rectangle(bounds);
    }

    @Override
    public Rectangle getBounds ()
    {
      final Rectangle db = delegate.getBounds();
      final double w = Math.ceil(db.getWidth());
      final double h = Math.ceil(db.getHeight());
      final double ax = anchor.getX();
      final double ay = anchor.getY();
      final AffineTransform toj = new AffineTransform();
      toj.translate(ax, ay);
      toj.rotate(computeAngle());
      toj.translate(-ax, -ay);
      // Bounds are computed for a box of the delegate's rounded-up size centered on the anchor and
      // rotated about it, and written into the reused bounds field.
      Geom.calcTransformedBounds(ax - 0.5 * w, ay - 0.5 * h, w, h, toj, bounds);
      return bounds;
    }

    @Override
    public void paint (final Graphics2D g)
    {
      paintRotated(g, false);
    }

    @Override
    public void paintSloppy (final Graphics2D g)
    {
      paintRotated(g, true);
    }

    private void paintRotated (final Graphics2D g,
        final boolean sloppy)
    {
      final AffineTransform origToj = g.getTransform();
      final Rectangle db = delegate.getBounds();
      g.translate(anchor.getX(), anchor.getY());
      g.rotate(computeAngle());
      // Shifts the delegate so its own center lands on the origin, which the earlier translate and
      // rotate place at the anchor.
      g.translate(-db.x - 0.5 * db.getWidth(), -db.y - 0.5 * db.getHeight());
      if (sloppy) {
        delegate.paintSloppy(g);
      } else {
        delegate.paint(g);
      }
      g.setTransform(origToj);
    }

    Value2DSettable getLocation ()
    {
      return anchor;
    }

    Value2DSettable getSize ()
    {
      return tangent;
    }

    /**
     * Angle of the direction vector from atan2, in -π..π; uprightOnly folds it into -π/2..π/2 by
     * turning half a circle, so content such as text is never drawn upside down. E.g. direction
     * (-1, 0) gives π, folded to 0, and a zero direction gives 0.
     */
    private double computeAngle()
    {
      double angle = Math.atan2(tangent.getY(), tangent.getX());
      if (uprightOnly) {
        if (angle < -HALF_PI) {
          angle += Math.PI;
        } else if (angle > HALF_PI) {
          angle -= Math.PI;
        }
      }
      return angle;
    }
  }

  /**
   * Separate Graph2D used as a drawable overlay: it paints only its edges, using nodes that draw
   * nothing and edges that draw no ports, and reports its bounding box as bounds.
   */
  static final class EdgeDrawable extends Graph2D implements PaintableDrawable
  {
    EdgeDrawable()
    {
      super();
      setDefaultNodeRealizer(new ContainsNodeRealizer());
      setDefaultEdgeRealizer(new NoPortEdgeRealizer());
    }

    @Override
    public void paint(final Graphics2D graphics)
    {
      for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
        getRealizer(ec.edge()).paint(graphics);
      }
    }

    @Override
    public void paintSloppy(final Graphics2D graphics)
    {
      for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
        getRealizer(ec.edge()).paintSloppy(graphics);
      }
    }

    @Override
    public Rectangle getBounds()
    {
      return getBoundingBox();
    }

    Node toEndpoint(final Point2D point)
    {
      return createNode(point.getX(), point.getY());
    }

    static final class ContainsNodeRealizer extends NodeRealizer
    {
      ContainsNodeRealizer()
      {
        super();
      }

      ContainsNodeRealizer(final NodeRealizer nr)
      {
        super(nr);
      }

      @Override
      public NodeRealizer createCopy(final NodeRealizer nr)
      {
        return new ContainsNodeRealizer(nr);
      }

      @Override
      protected void paintNode(final Graphics2D graphics)
      {
      }

      /**
       * When the segment starts inside this node, the intersection is reported at the node center;
       * otherwise the inherited search applies.
       */
      @Override
      public boolean findIntersection(final double sx, final double sy,
          final double tx, final double ty, final Point2D result)
      {
        if (contains(sx, sy)) {
          result.setLocation(getCenterX(), getCenterY());
          return true;
        } else {
          return super.findIntersection(sx, sy, tx, ty, result);
        }
      }
    }

    static final class NoPortEdgeRealizer extends PolyLineEdgeRealizer
    {
      NoPortEdgeRealizer()
      {
        super();
      }

      NoPortEdgeRealizer(final EdgeRealizer er)
      {
        super(er);
      }

      @Override
      public EdgeRealizer createCopy(final EdgeRealizer er)
      {
        return new NoPortEdgeRealizer(er);
      }

      @Override
      protected void paintPorts(final Graphics2D graphics)
      {
      }
    }
  }

  /**
   * Adapts an edge realizer to PaintableDrawable. Width and height are reset to -1 before
   * calcUnionRect so the previous call's bounds are not carried into the new result.
   */
  static final class EdgeRealizerWrapper implements PaintableDrawable
  {
    private final EdgeRealizer er;
    private final Rectangle bounds;

    EdgeRealizerWrapper(final EdgeRealizer er)
    {
      this.er = er;
      bounds = new Rectangle();
    }

    @Override
    public Rectangle getBounds()
    {
      bounds.width = -1;
      bounds.height = -1;
      er.calcUnionRect(bounds);
      return bounds;
    }

    @Override
    public void paint(final Graphics2D g2d)
    {
      // Visibility is forced on for the call and then restored, so the edge can be painted into an
      // effect while a hook keeps it hidden in the graph.
      final boolean savedVisibility = er.isVisible();
      er.setVisible(true);
      er.paint(g2d);
      er.setVisible(savedVisibility);
    }

    @Override
    public void paintSloppy(final Graphics2D g2d)
    {
      final boolean savedVisibility = er.isVisible();
      er.setVisible(true);
      er.paintSloppy(g2d);
      er.setVisible(savedVisibility);
    }
  }

  /**
   * Same adapter for a label, with the same bounds reset and forced visibility; sloppy painting
   * draws nothing.
   */
  static final class LabelWrapper implements PaintableDrawable
  {
    private final YLabel label;
    private final Rectangle bounds;

    LabelWrapper(final YLabel ue)
    {
      this.label = ue;
      bounds = new Rectangle();
    }

    @Override
    public Rectangle getBounds()
    {
      bounds.width = -1;
      bounds.height = -1;
      label.calcUnionRect(bounds);
      return bounds;
    }

    @Override
    public void paint(final Graphics2D graphics)
    {
      final boolean savedVisibility = label.isVisible();
      label.setVisible(true);
      label.paint(graphics);
      label.setVisible(savedVisibility);
    }

    @Override
    public void paintSloppy(final Graphics2D graphics)
    {
      // labels are not painted in sloppy mode
    }
  }

  /**
   * Same adapter for a node; both paint modes force visibility on for the call and restore it
   * afterwards.
   */
  static final class NodeRealizerWrapper implements PaintableDrawable
  {
    private final NodeRealizer nr;
    private final Rectangle bounds;

    NodeRealizerWrapper(final NodeRealizer nr)
    {
      this.nr = nr;
      bounds = new Rectangle();
    }

    @Override
    public Rectangle getBounds()
    {
      bounds.width = -1;
      bounds.height = -1;
      nr.calcUnionRect(bounds);
      return bounds;
    }

    @Override
    public void paint(final Graphics2D g2d)
    {
      final boolean savedVisibility = nr.isVisible();
      nr.setVisible(true);
      nr.paint(g2d);
      nr.setVisible(savedVisibility);
    }

    @Override
    public void paintSloppy(final Graphics2D g2d)
    {
      final boolean savedVisibility = nr.isVisible();
      nr.setVisible(true);
      nr.paintSloppy(g2d);
      nr.setVisible(savedVisibility);
    }
  }
}
