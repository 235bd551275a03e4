/*
 * Scrolls a Graph2DView by moving its center a fixed amount on each action event, in the direction
 * last given to setDirection. While init has installed it and dispose has not removed it, an arrow
 * shows that direction. The arrow is anchored at the constructor's position relative to the view
 * center, so it travels with the view.
 */
package y.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class Scroller implements ActionListener {
  private double unitX;
  private double unitY;
  private double step;
  private double dirX;
  private double dirY;
  private boolean started;
  private Graph2DView view;
  private Drawable drawable;
  private double offsetX;
  private double offsetY;

  /**
   * Stores posX/posY as an offset from the current center. The setDirection(0,0) call already
   * calls view.updateView, so view must not be null.
   */
  public Scroller(Graph2DView view, double posX, double posY) {
    this.view = view;
    
    setDirection(0,0);
    this.started = true;
    offsetY = posY - view.getCenter().getY();
    offsetX = posX - view.getCenter().getX();
    dirX = 0;
    dirY = 0;
    unitX = 0;
    unitY = 0;
  }
  /**
   * The null check means repeated calls add only one arrow, and dispose removes it only once.
   */
  public void init() {
    if (drawable == null) {
      drawable = new ArrowDrawable();
      view.addDrawable(drawable);
      view.updateView();
    }
  }
  public void dispose() {
    if (drawable != null) {
      view.removeDrawable(drawable);
      drawable = null;
      view.updateView();
    }
  }
  public void setDirection(double x, double y) {
    double d = Math.sqrt(x*x+y*y);
    dirX = x;
    dirY = y;
    if (d == 0) {
      unitX = 0;
      unitY = 0;
    } else {
      unitX = x / d;
      unitY = y / d;
    }
    // The step is the square root of the vector's length. For (30,40), d is 50, the unit vector is
    // (0.6,0.8) and step is about 7.07, so each advance moves the center by about (4.24,5.66).
    step = Math.sqrt(d);
    view.updateView();
  }
  public void actionPerformed(ActionEvent e) {
    advance();
    view.updateView();
  }
  private void advance() {
    Point2D c = view.getCenter();
    view.setCenter(c.getX() + unitX * step, c.getY() + unitY * step);
  }
  
  class ArrowDrawable implements Drawable {  
    private Arrow arrow = Arrow.STANDARD;
    private double anchorX;
    private double anchorY;
    private Line2D line = new Line2D.Double();
    
    public void paint(Graphics2D g2d) {
      anchorX = view.getCenter().getX() + offsetX;
      anchorY = view.getCenter().getY() + offsetY;
      line.setLine(anchorX, anchorY, anchorX + dirX, anchorY + dirY);
      g2d.draw(line);
      arrow.paint(g2d, anchorX + dirX, anchorY + dirY, unitX, unitY);
    }
    /**
     * Widens the line's bounds by 5 on every side so the region around its end, where the arrow
     * head is painted, is included.
     */
    public Rectangle getBounds() {
      Rectangle arrowBounds = line.getBounds();
      arrowBounds.x -= 5;
      arrowBounds.y -= 5;
      arrowBounds.width += 10;
      arrowBounds.height += 10;
      return arrowBounds;
    }
  };
}
