package y.view;

import java.awt.Graphics2D;

/**
 * A painter of {@link GenericNodeRealizer}s that draws the node as one of the
 * shapes of {@link ShapeNodeRealizer}, in the realizer's bounds and colors.
 */
public class ShapeNodePainter implements GenericNodeRealizer.Painter, GenericNodeRealizer.ContainsTest {
  private byte shapeType;

  /** Creates a painter of rectangles. */
  public ShapeNodePainter() {
    this(ShapeNodeRealizer.RECT);
  }

  /** Creates a painter of the given {@link ShapeNodeRealizer} shape type. */
  public ShapeNodePainter(byte shapeType) {
    this.shapeType = shapeType;
  }

  public void paint(NodeRealizer context, Graphics2D gfx) {
    ShapeNodeRealizer.paintShape(context, shapeType, gfx);
  }

  public void paintSloppy(NodeRealizer context, Graphics2D gfx) {
    gfx.setColor(context.getFillColor() != null ? context.getFillColor() : context.getLineColor());
    gfx.fill(ShapeNodeRealizer.createShape(shapeType, context.getX(), context.getY(),
        context.getWidth(), context.getHeight()));
  }

  public boolean contains(NodeRealizer context, double x, double y) {
    return ShapeNodeRealizer.createShape(shapeType, context.getX(), context.getY(),
        context.getWidth(), context.getHeight()).contains(x, y);
  }
}
