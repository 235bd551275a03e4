package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import y.base.Edge;
import y.base.Graph;

/**
 * A control point of the path of an edge. A bend belongs to an {@link EdgeRealizer}.
 */
public class Bend {
  private final EdgeRealizer realizer;
  private double x;
  private double y;
  private boolean selected;

  /** Creates a bend of the given realizer at (x, y). */
  public Bend(EdgeRealizer realizer, double x, double y) {
    this.realizer = realizer;
    this.x = x;
    this.y = y;
  }

  /** Returns the realizer this bend belongs to. */
  public EdgeRealizer getRealizer() {
    return realizer;
  }

  /** Returns the edge of the realizer of this bend. */
  public Edge getEdge() {
    return realizer.getEdge();
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  /** Sets the x coordinate. */
  public void setX(double x) {
    setLocation(x, y);
  }

  /** Sets the y coordinate. */
  public void setY(double y) {
    setLocation(x, y);
  }

  /** Moves this bend to (x, y). */
  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
    realizer.setDirty();
  }

  /** Moves this bend by (dx, dy). */
  public void moveBy(double dx, double dy) {
    setLocation(x + dx, y + dy);
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * Sets the selection state; a change is reported to the selection listeners of the graph.
   */
  public void setSelected(boolean selected) {
    if (this.selected != selected) {
      this.selected = selected;
      Edge e = realizer.getEdge();
      Graph g = e != null ? e.getGraph() : null;
      if (g instanceof Graph2D) {
        ((Graph2D) g).fireGraph2DSelectionEvent(this);
      }
    }
  }

  /** Returns whether this bend lies inside the given box. */
  public boolean isInBox(double bx, double by, double bw, double bh) {
    return x >= bx && x <= bx + bw && y >= by && y <= by + bh;
  }

  /** Returns whether (px, py) hits the handle of this bend. */
  public boolean contains(double px, double py) {
    return Math.abs(px - x) <= 3 && Math.abs(py - y) <= 3;
  }

  /** Paints the handle of this bend when it or its edge is selected. */
  public void paint(Graphics2D g) {
    if (selected || realizer.isSelected()) {
      Rectangle2D.Double rect = SharedShapes.getInstance().rectangle;
      rect.setFrame(x - 3, y - 3, 6, 6);
      g.setColor(Color.black);
      g.fill(rect);
    }
  }
}
