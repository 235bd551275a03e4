/*
 * Draws a fixed Shape filled, outlined or both, and keeps a cached bounds rectangle that setShape
 * and setStroke recompute through updateBounds. Paint, colors and stroke are applied only for the
 * duration of paint, and the Graphics2D state is restored afterwards.
 */
package y.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

/**
 *  Simplifies using arbitrary shapes as a {@link Drawable}.
 *  Automatically takes any set {@link #setStroke(Stroke) Stroke}
 *  instance into account for rendering itself and for
 *  calculating the correct {@link #getBounds() Bounds}.
 */
public class ShapeDrawable implements Drawable {
  private Shape shape;
  private Color fillColor;
  private Color lineColor;
  private Stroke stroke;
  private Paint paint;
  /**
   *  Caches the {@link #getBounds() Bounds} of this <code>Drawable</code>.
   */
  private Rectangle bounds;

  /**
   * Creates a fill-only <code>Drawable</code> object
   * with color <code>fillColor</code> and shape <code>s</code>.
   *
   * @param s         the Shape that will be used for painting
   * @param fillColor the fill color
   */
  public ShapeDrawable(Shape s, Color fillColor) {
    this(s, fillColor, null);
  }

  /**
   * Creates a pure shape <code>Drawable</code> object
   * with fill color <code>fillColor</code>, color
   * <code>lineColor</code> and shape <code>s</code>.
   *
   * @param s         the Shape that will be used for painting
   * @param fillColor the fill color
   * @param lineColor the color of the outline
   */
  public ShapeDrawable(Shape s, Color fillColor, Color lineColor) {
    this(s, fillColor, null, lineColor, null);
  }

  /**
   * Creates a pure shape <code>Drawable</code> object
   * with color <code>lineColor</code>, fill color
   * <code>fillColor</code>, stroke <code>st</code>
   * and shape <code>s</code>.
   *
   * @param s         the Shape that will be used for painting
   * @param fillColor the fill color
   * @param fillPaint the fill paint
   * @param lineColor the color of the outline
   * @param st        the stroke
   */
  public ShapeDrawable(Shape s, Color fillColor,
                       Paint fillPaint,
                       Color lineColor,
                       Stroke st) {
    // setShape must come before setStroke because both recompute bounds from the shape, which must
    // not be null.
    setShape(s);
    setFillColor(fillColor);
    setPaint(fillPaint);
    setLineColor(lineColor);
    setStroke(st);
  }

  public Rectangle getBounds() {
    return bounds;
  }

  /**
   * The fill is drawn only with a non-null fillColor, in the fill paint where one is set, and the
   * outline only with a non-null lineColor. A null stroke leaves the context's current stroke in
   * use for the outline.
   */
  public void paint(Graphics2D gfx) {
    Paint oldPaint = gfx.getPaint();
    Color oldColor = gfx.getColor();
    Stroke oldStroke = gfx.getStroke();
    try {
      if (fillColor != null) {
        if (fillColor != oldColor) {
          gfx.setColor(fillColor);
        }
        if (paint != null) {
          gfx.setPaint(paint);
        }
        gfx.fill(shape);
      }
      if (lineColor != null) {
        gfx.setColor(lineColor);
        if (stroke != oldStroke && stroke != null) {
          gfx.setStroke(stroke);
        }
        gfx.draw(shape);
      }
    } finally {
      // Restores all three settings even if fill or draw throws, so later painters see the
      // caller's state.
      gfx.setColor(oldColor);
      gfx.setPaint(oldPaint);
      gfx.setStroke(oldStroke);
    }
  }


  /**
   *  Returns the <code>Shape</code> defining the
   *  dimension of this item.
   */
  public Shape getShape() {
    return shape;
  }

  /**
   *  Sets the <code>Shape</code> defining the area where
   *  this <code>Drawable</code> will draw itself.
   */
  public void setShape(Shape shape) {
    // A null shape throws here; the bounds assigned at this point are replaced at once by
    // updateBounds.
    this.bounds = shape.getBounds();
    this.shape = shape;
    updateBounds();
  }

  /**
   *  Updates the bounds of this <code>Drawable</code>.
   *  Called whenever the {@link #setShape(Shape) Shape} or
   *  {@link #setStroke(Stroke) Stroke} of this <code>Drawable</code>
   *  changes.
   */
  public void updateBounds() {
    // A BasicStroke pads by its whole width rounded up on each side: width 2.5 gives 3, so the
    // rectangle grows by 6 in each dimension. Other strokes build the stroked outline for exact
    // bounds.
    if (stroke instanceof BasicStroke) {
      int lineWidth = (int) Math.ceil(((BasicStroke) stroke).getLineWidth());
      bounds = shape.getBounds();
      bounds.x -= lineWidth;
      bounds.y -= lineWidth;
      bounds.width += 2*lineWidth;
      bounds.height += 2*lineWidth;
    } else if (stroke != null){
      bounds = stroke.createStrokedShape(shape).getBounds();
    } else {
      // Without a stroke, only the shape itself counts.
      bounds = shape.getBounds();
    }
  }

  public Color getFillColor() {
    return fillColor;
  }

  public void setFillColor(Color fillColor) {
    this.fillColor = fillColor;
  }

  public Color getLineColor() {
    return lineColor;
  }

  public void setLineColor(Color lineColor) {
    this.lineColor = lineColor;
  }

  public Stroke getStroke() {
    return stroke;
  }

  /**
   *  Sets the <code>Stroke</code> to use for rendering the outline
   *  of this <code>Drawable</code>. Note that if this
   *  <code>Drawable</code>'s {@link #getLineColor() LineColor} is set
   *  to some non-<code>null</code> value and there is no appropriate
   *  <code>Stroke</code> object set for this <code>Drawable</code>,
   *  the behavior is undefined.
   */
  public void setStroke(Stroke stroke) {
    Stroke oldStroke = this.stroke;
    this.stroke = stroke;
    // Bounds follow the new stroke immediately.
    updateBounds();
  }

  public Paint getPaint() {
    return this.paint;
  }

  public void setPaint(Paint paint) {
    this.paint = paint;
  }
}
