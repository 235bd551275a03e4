package y.view;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.ScrollPaneConstants;

import y.anim.AnimationListener;
import y.base.YCursor;

/**
 * A Swing component that shows a {@link Graph2D}. It holds a {@link Graph2DCanvas}
 * that paints the graph, plus a horizontal and a vertical scroll bar over the
 * world rectangle. The view translates between world coordinates (those of the
 * realizers) and view coordinates (pixels of the canvas): a view point
 * <code>vx = (wx - viewPoint.x) * zoom</code>.
 * Interaction is done by {@link ViewMode}s added to the view.
 */
public class Graph2DView extends JComponent implements ViewContainer, View, AnimationListener
{
  private Graph2D graph;
  private final Graph2DCanvas canvas;
  private final JScrollBar hScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
  private final JScrollBar vScrollBar = new JScrollBar(JScrollBar.VERTICAL);
  private int hPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED;
  private int vPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED;
  private boolean adjustingScrollBars;

  /**
   * Creates a view of a new, empty graph.
   */
  public Graph2DView()
  {
    this(new Graph2D());
  }

  /**
   * Creates a view of the given graph.
   */
  public Graph2DView(Graph2D graph)
  {
    this(graph, null);
  }

  /**
   * Creates a view of the given graph with the given view mode
   * (none if <code>null</code>).
   */
  public Graph2DView(Graph2D graph, ViewMode mode)
  {
    setLayout(null);
    setBackground(Color.white);
    setPreferredSize(new Dimension(640, 480));
    canvas = createCanvas();
    add(canvas);
    add(hScrollBar);
    add(vScrollBar);
    hScrollBar.setVisible(false);
    vScrollBar.setVisible(false);
    AdjustmentListener scrolled = new AdjustmentListener() {
      public void adjustmentValueChanged(AdjustmentEvent e) {
        if (!adjustingScrollBars) {
          double z = getZoom();
          setViewPoint2D(hScrollBar.getValue() / z, vScrollBar.getValue() / z);
          updateView();
        }
      }
    };
    hScrollBar.addAdjustmentListener(scrolled);
    vScrollBar.addAdjustmentListener(scrolled);
    canvas.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        if ("Zoom".equals(e.getPropertyName()) || "ViewPoint".equals(e.getPropertyName())) {
          updateScrollBars();
        }
      }
    });
    setGraph2D(graph);
    if (mode != null) {
      addViewMode(mode);
    }
  }

  Graph2DCanvas createCanvas()
  {
    return new Graph2DCanvas(this);
  }

  Graph2DCanvas getCanvas()
  {
    return canvas;
  }

  /**
   * Returns the component that paints the graph and receives the mouse events.
   */
  public JComponent getCanvasComponent()
  {
    return canvas;
  }

  /**
   * Returns the size of the canvas in pixels.
   */
  public Dimension getCanvasSize()
  {
    return canvas.getSize();
  }

  public Graph2DView getCurrentView()
  {
    return this;
  }

  public Graph2D getGraph2D()
  {
    return graph;
  }

  /**
   * Shows another graph; fires the property change "Graph2D".
   */
  public void setGraph2D(Graph2D graph)
  {
    Graph2D old = this.graph;
    if (old != null) {
      old.removeView(this);
    }
    this.graph = graph;
    graph.registerView(this);
    firePropertyChange("Graph2D", old, graph);
    updateView();
  }

  //
  // layout and scroll bars
  //

  /**
   * Lays out the canvas and the visible scroll bars right away, so that a view
   * sized with setSize can be painted without a window.
   */
  public void reshape(int x, int y, int w, int h)
  {
    super.reshape(x, y, w, h);
    doLayout();
  }

  public void doLayout()
  {
    int w = getWidth();
    int h = getHeight();
    int sw = vScrollBar.isVisible() ? vScrollBar.getPreferredSize().width : 0;
    int sh = hScrollBar.isVisible() ? hScrollBar.getPreferredSize().height : 0;
    canvas.setBounds(0, 0, Math.max(0, w - sw), Math.max(0, h - sh));
    vScrollBar.setBounds(w - sw, 0, sw, Math.max(0, h - sh));
    hScrollBar.setBounds(0, h - sh, Math.max(0, w - sw), sh);
    updateScrollBars();
  }

  /**
   * Sets when the scroll bars are shown, with the constants of
   * ScrollPaneConstants (as needed, never, always).
   */
  public void setScrollBarPolicy(int vPolicy, int hPolicy)
  {
    this.vPolicy = vPolicy;
    this.hPolicy = hPolicy;
    adjustScrollBarVisibility();
  }

  /**
   * Shows each scroll bar if its policy says so, or, for "as needed", if the
   * world rectangle reaches beyond the visible rectangle in its direction.
   */
  void adjustScrollBarVisibility()
  {
    Rectangle2D.Double w = canvas.getWorldRect2D();
    Rectangle2D.Double v = canvas.getVisibleRect2D();
    boolean h = hPolicy == ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS
        || (hPolicy == ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
            && (w.x < v.x - 0.5 || w.getMaxX() > v.getMaxX() + 0.5));
    boolean vert = vPolicy == ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
        || (vPolicy == ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
            && (w.y < v.y - 0.5 || w.getMaxY() > v.getMaxY() + 0.5));
    if (h != hScrollBar.isVisible() || vert != vScrollBar.isVisible()) {
      hScrollBar.setVisible(h);
      vScrollBar.setVisible(vert);
      doLayout();
    }
  }

  /**
   * Sets the scroll bars' ranges to the world rectangle and their values to
   * the visible rectangle, both in pixels.
   */
  void updateScrollBars()
  {
    if (adjustingScrollBars) {
      return;
    }
    adjustingScrollBars = true;
    try {
      Rectangle2D.Double w = canvas.getWorldRect2D();
      Rectangle2D.Double v = canvas.getVisibleRect2D();
      double z = getZoom();
      hScrollBar.setValues((int) Math.round(v.x * z), (int) Math.round(v.width * z),
          (int) Math.floor(w.x * z), (int) Math.ceil(w.getMaxX() * z));
      vScrollBar.setValues((int) Math.round(v.y * z), (int) Math.round(v.height * z),
          (int) Math.floor(w.y * z), (int) Math.ceil(w.getMaxY() * z));
      hScrollBar.setBlockIncrement(Math.max(1, canvas.getWidth() - 20));
      vScrollBar.setBlockIncrement(Math.max(1, canvas.getHeight() - 20));
      hScrollBar.setUnitIncrement(20);
      vScrollBar.setUnitIncrement(20);
    } finally {
      adjustingScrollBars = false;
    }
  }

  //
  // zoom, center and coordinates
  //

  public double getZoom()
  {
    return canvas.getZoom();
  }

  /**
   * Sets the zoom factor, keeping the center of the view.
   */
  public void setZoom(double zoom)
  {
    canvas.setZoom(zoom);
  }

  /**
   * Returns the center of the view in world coordinates.
   */
  public Point2D getCenter()
  {
    return canvas.getCenter();
  }

  /**
   * Moves the view so that its center is at the given world point.
   */
  public void setCenter(double x, double y)
  {
    canvas.setCenter(x, y);
  }

  /**
   * Returns the world point shown at the upper left corner of the view.
   */
  public Point getViewPoint()
  {
    return canvas.getViewPoint();
  }

  public Point2D getViewPoint2D()
  {
    return canvas.getViewPoint2D();
  }

  public void setViewPoint(int x, int y)
  {
    canvas.setViewPoint(x, y);
  }

  public void setViewPoint2D(double x, double y)
  {
    canvas.setViewPoint(x, y);
  }

  /**
   * Returns the visible part of the world, in world coordinates.
   */
  public Rectangle getVisibleRect()
  {
    return canvas.getVisibleRect();
  }

  /** Translates a world x-coordinate to a view x-coordinate. */
  public int toViewCoordX(double x)
  {
    return canvas.toViewCoordX(x);
  }

  /** Translates a world y-coordinate to a view y-coordinate. */
  public int toViewCoordY(double y)
  {
    return canvas.toViewCoordY(y);
  }

  /** Translates a view x-coordinate to a world x-coordinate. */
  public double toWorldCoordX(int x)
  {
    return canvas.translateX(x);
  }

  /** Translates a view y-coordinate to a world y-coordinate. */
  public double toWorldCoordY(int y)
  {
    return canvas.translateY(y);
  }

  /**
   * Zooms and centers the view so that the whole graph and all drawables are
   * visible; zooms no further in than 1.
   */
  public void fitContent()
  {
    canvas.fitContent();
    adjustScrollBarVisibility();
    updateScrollBars();
  }

  /**
   * Returns the bounds of the graph and of all drawables, in world coordinates.
   */
  public Rectangle calculateContentBounds()
  {
    Rectangle r = graph.getBoundingBox();
    for (YCursor c = graph.drawables(); c.ok(); c.next()) {
      add(r, ((Drawable) c.current()).getBounds());
    }
    add(r, canvas.drawables.getBounds());
    add(r, canvas.backgroundDrawables.getBounds());
    return r;
  }

  private static void add(Rectangle r, Rectangle b)
  {
    if (b.width > 0 && b.height > 0) {
      if (r.width < 0 || r.height < 0) {
        r.setBounds(b);
      } else {
        r.add(b);
      }
    }
  }

  /**
   * Sets the world rectangle, the area the scroll bars range over.
   */
  public void setWorldRect(int x, int y, int w, int h)
  {
    canvas.setWorldRect(x, y, w, h);
    adjustScrollBarVisibility();
    updateScrollBars();
  }

  /**
   * Enlarges the world rectangle so that it contains the content.
   */
  public void updateWorldRect()
  {
    canvas.updateWorldRect();
    adjustScrollBarVisibility();
    updateScrollBars();
  }

  /**
   * Repaints the view.
   */
  public void updateView()
  {
    canvas.updateView();
  }

  /**
   * Repaints the part of the view that shows the given world rectangle.
   */
  public void updateView(double x, double y, double w, double h)
  {
    canvas.updateView(x, y, w, h);
  }

  /**
   * Repaints the view after each step of an animation played by an
   * {@link y.anim.AnimationPlayer} this view listens to.
   */
  public void animationPerformed(int type)
  {
    updateView();
  }

  //
  // painting
  //

  public Graph2DRenderer getGraph2DRenderer()
  {
    return canvas.getGraph2DRenderer();
  }

  public void setGraph2DRenderer(Graph2DRenderer renderer)
  {
    canvas.setGraph2DRenderer(renderer);
  }

  public BackgroundRenderer getBackgroundRenderer()
  {
    return canvas.getBackgroundRenderer();
  }

  public void setBackgroundRenderer(BackgroundRenderer renderer)
  {
    canvas.setBackgroundRenderer(renderer);
  }

  /**
   * Sets the zoom level below which the graph is painted sloppily.
   */
  public void setPaintDetailThreshold(double threshold)
  {
    canvas.setPaintDetailThreshold(threshold);
  }

  public void setSecureDrawingMode(boolean mode)
  {
    canvas.setSecureDrawingMode(mode);
  }

  /**
   * Sets the drawing mode of the canvas: 0 normal, 1 selection in front,
   * 2 selection box, 3 layer 0 in front, 4 custom.
   */
  public void setDrawingMode(int mode)
  {
    canvas.setDrawingMode(mode);
  }

  /**
   * Returns the context the canvas stores in the graphics it paints with.
   */
  public GraphicsContext createGraphicsContext()
  {
    return new GraphicsContext();
  }

  /**
   * Paints the selection box, given in view coordinates.
   */
  protected void paintSelectionBox(Graphics2D gfx, Rectangle2D box)
  {
    gfx.setColor(new Color(150, 150, 255, 60));
    gfx.fill(box);
    gfx.setColor(Color.darkGray);
    gfx.draw(box);
  }

  public void addDrawable(Drawable d)
  {
    canvas.addDrawable(d);
  }

  public void removeDrawable(Drawable d)
  {
    canvas.removeDrawable(d);
  }

  /** Returns a copy of the list of drawables painted above the graph. */
  public Collection getDrawables()
  {
    return canvas.getDrawables();
  }

  /** Returns a copy of the list of drawables painted below the graph. */
  public Collection getBackgroundDrawables()
  {
    return canvas.getBackgroundDrawables();
  }

  //
  // grid
  //

  public boolean getGridMode()
  {
    return canvas.getGridMode();
  }

  public void setGridMode(boolean mode)
  {
    canvas.setGridMode(mode);
  }

  public double getGridResolution()
  {
    return canvas.getGridResolution();
  }

  public void setGridResolution(double resolution)
  {
    canvas.setGridResolution(resolution);
  }

  //
  // interaction
  //

  public void addViewMode(ViewMode mode)
  {
    canvas.addViewMode(mode);
  }

  public void removeViewMode(ViewMode mode)
  {
    canvas.removeViewMode(mode);
  }

  /** Returns the list of active view modes. */
  public List getViewModes()
  {
    return canvas.getViewModes();
  }

  public void setViewCursor(Cursor cursor)
  {
    canvas.setCursor(cursor);
  }

  public Cursor getViewCursor()
  {
    return canvas.getCursor();
  }

  /** Shows the tool tip text on the canvas. */
  public void setToolTipText(String text)
  {
    canvas.setToolTipText(text);
  }

  /**
   * Shows a popup menu at the given world coordinates.
   */
  public void showPopup(JPopupMenu popup, double x, double y)
  {
    popup.show(canvas, toViewCoordX(x), toViewCoordY(y));
  }

  /**
   * Opens an editor for the text of the label, its upper left corner at the
   * given world point. Enter applies the text, Escape discards it.
   */
  public void openLabelEditor(YLabel label, double x, double y)
  {
    canvas.openLabelEditor(label, x, y, null, true);
  }
}
