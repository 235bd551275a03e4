/*
 * Draws a node as one of eleven shape types chosen by a byte code, optionally above a drop shadow.
 * createShape turns a type and bounds into a java.awt Shape, building the polygonal types through
 * polygon from tables of corners given as fractions of width and height. paintNode, contains and
 * ShapeNodePainter all go through createShape, so painting and hit testing use the same outline.
 * paintShape is static and takes any NodeRealizer, so ShapeNodePainter can paint its own shape
 * type with a generic realizer's colors.
 */
package y.view;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * A node realizer that draws the node as one of several geometric shapes,
 * filled (with a gradient if a second fill color is set) and outlined,
 * optionally above a drop shadow.
 */
public class ShapeNodeRealizer extends NodeRealizer {
  /** Shape types. */
  public static final byte RECT = 0;
  public static final byte ROUND_RECT = 1;
  public static final byte ELLIPSE = 2;
  public static final byte PARALLELOGRAM = 3;
  public static final byte HEXAGON = 4;
  public static final byte TRIANGLE = 5;
  public static final byte RECT_3D = 6;
  public static final byte OCTAGON = 7;
  public static final byte DIAMOND = 8;
  public static final byte TRAPEZOID = 9;
  public static final byte TRAPEZOID_2 = 10;

  private byte shapeType = RECT;
  private Color dropShadowColor;
  private byte dropShadowOffsetX = 2;
  private byte dropShadowOffsetY = 2;

  public ShapeNodeRealizer() {
  }

  public ShapeNodeRealizer(byte shapeType) {
    this.shapeType = shapeType;
  }

  /**
   * Shape and shadow settings are copied only from another ShapeNodeRealizer; any other source
   * keeps the defaults, a rectangle with no shadow color and offsets of 2.
   */
  public ShapeNodeRealizer(NodeRealizer r) {
    super(r);
    if (r instanceof ShapeNodeRealizer) {
      ShapeNodeRealizer sr = (ShapeNodeRealizer) r;
      shapeType = sr.shapeType;
      dropShadowColor = sr.dropShadowColor;
      dropShadowOffsetX = sr.dropShadowOffsetX;
      dropShadowOffsetY = sr.dropShadowOffsetY;
    }
  }

  public NodeRealizer createCopy(NodeRealizer r) {
    return new ShapeNodeRealizer(r);
  }

  public byte getShapeType() {
    return shapeType;
  }

  public void setShapeType(byte shapeType) {
    this.shapeType = shapeType;
  }

  /** Returns the color of the drop shadow, <code>null</code> for none. */
  public Color getDropShadowColor() {
    return dropShadowColor;
  }

  public void setDropShadowColor(Color color) {
    dropShadowColor = color;
  }

  public byte getDropShadowOffsetX() {
    return dropShadowOffsetX;
  }

  public void setDropShadowOffsetX(byte offset) {
    dropShadowOffsetX = offset;
  }

  public byte getDropShadowOffsetY() {
    return dropShadowOffsetY;
  }

  public void setDropShadowOffsetY(byte offset) {
    dropShadowOffsetY = offset;
  }

  protected void paintNode(Graphics2D gfx) {
    if (dropShadowColor != null) {
      gfx.setColor(dropShadowColor);
      // The shadow is the same shape moved by the offsets and filled before the node, so the node
      // covers all of it except the offset strip; it has no outline and is drawn even when the
      // fill color is null.
      gfx.fill(createShape(shapeType, x + dropShadowOffsetX, y + dropShadowOffsetY, width, height));
    }
    paintShape(this, shapeType, gfx);
  }

  /** Returns whether (x, y) lies in the shape. */
  public boolean contains(double px, double py) {
    // Tests the exact outline, so a point in the corner of the bounds outside an ellipse or
    // diamond is not contained.
    return createShape(shapeType, x, y, width, height).contains(px, py);
  }

  /** Paints the shape of the given type in the bounds and colors of the realizer, and its handles if selected. */
  static void paintShape(NodeRealizer r, byte type, Graphics2D gfx) {
    double x = r.getX(), y = r.getY(), w = r.getWidth(), h = r.getHeight();
    Shape s = createShape(type, x, y, w, h);
    Color fill = r.getFillColor();
    if (fill != null) {
      Color fill2 = r.getFillColor2();
      if (fill2 != null) {
        // The gradient runs along the diagonal from the top-left corner in fill to the
        // bottom-right corner in fill2.
        gfx.setPaint(new GradientPaint((float) x, (float) y, fill, (float) (x + w), (float) (y + h), fill2));
      } else {
        gfx.setColor(fill);
      }
      gfx.fill(s);
    }
    if (r.getLineColor() != null) {
      gfx.setColor(r.getLineColor());
      gfx.setStroke(r.getLineType());
      gfx.draw(s);
      if (type == RECT_3D) {
        // RECT_3D adds an inner rectangle inset by 2 on each side; a 30 x 20 node at (0, 0) gets
        // one at (2, 2) sized 26 x 16.
        gfx.draw(new Rectangle2D.Double(x + 2, y + 2, w - 4, h - 4));
      }
      // The stroke goes back to LineType.LINE_1, so the node's line type does not carry over to
      // later drawing with this graphics.
      gfx.setStroke(LineType.LINE_1);
    }
    if (r.isSelected()) {
      r.paintHotSpots(gfx);
    }
  }

  /** Returns the shape of the given type in the given bounds. */
  static Shape createShape(byte type, double x, double y, double w, double h) {
    switch (type) {
      case ROUND_RECT:
        // Both arc sizes are a third of the smaller side; a 60 x 30 node gets arcs of 10.
        return new RoundRectangle2D.Double(x, y, w, h, Math.min(w, h) / 3, Math.min(w, h) / 3);
      case ELLIPSE:
        return new Ellipse2D.Double(x, y, w, h);
      case PARALLELOGRAM:
        // For a 100 x 40 node at (0, 0) the parallelogram's corners are (25, 0), (100, 0), (75,
        // 40) and (0, 40).
        return polygon(x, y, w, h, new double[]{.25, 0, 1, 0, .75, 1, 0, 1});
      case HEXAGON:
        return polygon(x, y, w, h, new double[]{.25, 0, .75, 0, 1, .5, .75, 1, .25, 1, 0, .5});
      case TRIANGLE:
        return polygon(x, y, w, h, new double[]{.5, 0, 1, 1, 0, 1});
      case OCTAGON:
        return polygon(x, y, w, h, new double[]{.3, 0, .7, 0, 1, .3, 1, .7, .7, 1, .3, 1, 0, .7, 0, .3});
      case DIAMOND:
        return polygon(x, y, w, h, new double[]{.5, 0, 1, .5, .5, 1, 0, .5});
      case TRAPEZOID:
        return polygon(x, y, w, h, new double[]{0, 0, 1, 0, .75, 1, .25, 1});
      case TRAPEZOID_2:
        return polygon(x, y, w, h, new double[]{.25, 0, .75, 0, 1, 1, 0, 1});
      default:
        // RECT_3D and any unknown type fall through to the plain rectangle.
        return new Rectangle2D.Double(x, y, w, h);
    }
  }

  /** Returns the polygon through the given points, relative to the bounds. */
  private static Shape polygon(double x, double y, double w, double h, double[] rel) {
    GeneralPath p = new GeneralPath();
    p.moveTo((float) (x + rel[0] * w), (float) (y + rel[1] * h));
    // rel holds x, y pairs; the first pair opened the path, so the loop starts at index 2, and an
    // odd length would read past the end.
    for (int i = 2; i < rel.length; i += 2) {
      p.lineTo((float) (x + rel[i] * w), (float) (y + rel[i + 1] * h));
    }
    p.closePath();
    return p;
  }
}
