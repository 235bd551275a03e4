package y.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.dnd.Autoscroll;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.ToolTipManager;

import y.base.EdgeCursor;
import y.base.NodeCursor;
import y.base.YCursor;

/**
 * The canvas of a <code>Graph2DView</code>.
 * <p>
 * Provides methods to convert world coordinates to view coordinates and vice
 * versa.
 * </p>
 */
public class Graph2DCanvas extends JComponent 
     implements View2DConstants, Autoscroll {
  private final static byte DEFAULT_LAYER = 0;
  private final static byte SECONDARY_LAYER = 1;

  private double zoom = 1.0;
  
  // matrix to store the current view transform
  AffineTransform transform = new AffineTransform();  
  
  private Rectangle2D.Double worldRect; 
  
  Point2D.Double viewPoint = new Point2D.Double();
  
  private final static int NORMAL_MODE = 0;
  private final static int LAYER_MODE = 1;
  
  private Rectangle previousLayerBounds;
  
  private Rectangle2D.Double selectionBox = new Rectangle2D.Double();
  private Rectangle2D.Double previousSelectionBox;
  
  private int drawingMode = NORMAL_MODE;
  private int previousDrawingMode = NORMAL_MODE;
  
  private final static int LABEL_EDIT_MODE   = 666;	
  private final static int CUSTOM_MODE       = 555;
  private final static int SELECTION_BOX_MODE = 2;

  private Graph2DView view;
  
  private boolean immediatePaint;
  
  /**
   * whether translated coordinates snap to the grid.
   */
  private boolean gridMode;
  
  private double gridResolution;
  
  private double gridResolutionY;
  
  /**
   * color of grid lines.
   */
  private Color gridColor;
  
  /**
   * grid lines style.
   */
  private int gridType;
  
  /**
   * whether the grid cursor is active.
   */
  private boolean gridCursorActive;
  
  private OverlayPanel overlayPanel;
  
  /**
   * List of lower-decent drawables which will be painted
   * on top of the graph
   * @see #backgroundDrawables
   */
  DrawableList drawables;
  
  /**
   * List of lower-decent drawables which will be painted
   * on top of the background (BackgroundRenderer) but below the graph
   * @see #drawables
   */
  DrawableList backgroundDrawables;
  
  private CanvasLayout canvasLayout;
  private boolean secureDrawingMode;
  private BackgroundRenderer backgroundRenderer;
  private String toolTipText;
  
  private Graph2DRenderer graph2DRenderer;
  
  /**
   * zoom detail threshold. 
   * elements are painted in a sloppy way
   * when zoom factor is below this threshold.
   */
  private double  paintDetailThreshold = 0.3d;
  
  private boolean gridVisible;
  
  private boolean antialiasedPainting;
  
  private List viewModes = new ArrayList(5);
  
  private boolean printing;
  private JTextArea labelEditor;

  static final boolean DEBUG = false;
  
  Graph2DCanvas(Graph2DView view) {
    super();
    setOpaque(true);
    this.view = view;
    canvasLayout = new CanvasLayout();
    setLayout(canvasLayout);
    this.drawables = new DrawableList();
    this.backgroundDrawables  = new DrawableList();
    this.gridResolutionY = this.gridResolution = 25;
    this.gridColor = Color.gray;
    this.gridType = 3;
    this.gridCursorActive = false;
    backgroundRenderer = new DefaultBackgroundRenderer(this.view);
    graph2DRenderer = new DefaultGraph2DRenderer();

    secureDrawingMode = false;
    
    ToolTipManager.sharedInstance().registerComponent(this);
  }

  /**
   * Gets a panel on which it is possible to place components like buttons,
   * which stay in the same position while the canvas gets scrolled.
   * @return The overlay panel.
   */
  JComponent getOverlayPanel() {
    if(overlayPanel == null) {
      overlayPanel = new OverlayPanel();
      add(overlayPanel);
    }
    return overlayPanel;
  }

  /**
   * Translates the canvas to an image.
   */ 
  public Image getImage() {
    int w = getCanvasWidth();
    int h = getCanvasHeight();
    Image result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2d = (Graphics2D)result.getGraphics();
    g2d.setClip(0, 0, w, h);
    paintComponent(g2d);
    g2d.dispose();
    return result;
  }
  
  private Graph2D getGraph2D(){
    return view.getGraph2D();
  }
  
  public void setSecureDrawingMode(boolean mode) {
    secureDrawingMode = mode;
  }
  
  /**
   * Triggers repainting of the canvas.
   */
  public void updateView() {
    if (drawingMode == LABEL_EDIT_MODE)
      finishLabelEdit(true);
    repaintRect(0, 0, getWidth(), getHeight());
  }
  
  /**
   * Repaints the visible parts of the given region.
   */
  public void updateView(double x, double y, double w, double h) {
    int _x = (int)Math.floor((x - viewPoint.x) * zoom);
    int _y = (int)Math.floor((y - viewPoint.y) * zoom);
    int _w = (int)Math.ceil(w*zoom);
    int _h = (int)Math.ceil(h*zoom);
    if(drawingMode != NORMAL_MODE)
      repaint(_x, _y, _w, _h);
    else
      repaintRect(_x, _y, _w, _h);
  }

  private void repaintRect(int x, int y, int w, int h) {
    if (drawingMode  == LAYER_MODE) {
      Rectangle bboxLayer = getGraph2D().getBoundingBox(DEFAULT_LAYER);
      Rectangle bboxD = drawables.getBounds();
      Rectangle bboxB = backgroundDrawables.getBounds();
      Rectangle bounds;
      
      bounds =(bboxD.getWidth()>0) ?
        (bboxLayer.getWidth() >= 0 ? 
         bboxLayer.union(bboxD) : 
         bboxD) :
        bboxLayer;
      
      bounds =(bboxB.getWidth()>0) ? bounds.union(bboxB) : bounds;
      
      if (bounds.getWidth() > 0 && 
          graph2DRenderer instanceof DefaultGraph2DRenderer) {
        int add = ((DefaultGraph2DRenderer)graph2DRenderer).getClipEnlargementValue();
        bounds = inflateRectangle(bounds, add);
      }

      if (previousLayerBounds != null) {
        Rectangle union = unionRectangle(bounds, previousLayerBounds);
        Rectangle inflated =
          inflateRectangle(union,
                           8+(int)(0.05*union.width));
        previousLayerBounds = bounds;
        bounds = inflated;
      }
      
      x = (int)Math.round((bounds.getX() - viewPoint.getX()) * zoom);
      y = (int)Math.round((bounds.getY() - viewPoint.getY()) * zoom);
      w = (int)Math.round(bounds.getWidth() * zoom);
      h = (int)Math.round(bounds.getHeight() * zoom);
    } else if (drawingMode == SELECTION_BOX_MODE) {
      Rectangle2D.Double bounds = copyRectangle2D(selectionBox);
      if (previousSelectionBox != null)
        Rectangle.union(selectionBox, previousSelectionBox, bounds);
      
      Rectangle tbounds = new Rectangle();
      toViewRect(bounds, tbounds);
      
      x = tbounds.x - 2;
      y = tbounds.y - 2;
      w = tbounds.width + 4;
      h = tbounds.height + 4;

      previousSelectionBox = copyRectangle2D(selectionBox);
    }
    if (immediatePaint)
      paintImmediately(x, y, w, h);
    else
      repaint(x, y, w, h);
  }
  
  /**
   * Overridden to finish label editing and to update the world rectangle
   * whenever the bounds of this component change.
   * @see #updateWorldRect()
   */
  public void setBounds(int x, int y, int width, int height) {
    if(!getBounds().equals(new Rectangle(x, y, width, height))) {
      if (drawingMode == LABEL_EDIT_MODE)
        finishLabelEdit(false);
      super.setBounds(x, y, width, height);
      validateWorldRect();
    }
  }
  
  /**
   * Overridden to update the world rectangle whenever the bounds of this 
   * component were updated.
   * @see #setBounds(int,int,int,int)
   */
  public void reshape(int x, int y, int w, int h) {
    if(!getBounds().equals(new Rectangle(x, y, w, h))) {
      if (drawingMode == LABEL_EDIT_MODE)
        finishLabelEdit(false);
      super.reshape(x, y, w, h);
      validateWorldRect();
    }
  }
  
  /**
   * Overridden to fire a property change whenever the bounds of this component 
   * were changed.
   */
  public void setBounds(Rectangle definitiveBounds) {
    Rectangle oldBounds = getBounds();
    super.setBounds(definitiveBounds);
    firePropertyChange("Bounds", oldBounds, definitiveBounds);
  }
  
  /**
   * Gets the current upper left corner of this view in world coordinates.
   */
  public Point getViewPoint() {
    return new Point((int)viewPoint.x,(int)viewPoint.y);
  }
  
  /**
   * Gets the current upper left corner of this view in world coordinates using
   * floating point values.
   */
  public Point2D.Double getViewPoint2D() {
    return new Point2D.Double(viewPoint.x,viewPoint.y);
  }
  
  /**
   * Sets the current upper left corner of this view in double world coordinates.
   */
  public void setViewPoint(double x, double y){
    if (!canChangeView())
      return;
    Point2D.Double oldViewPoint = getViewPoint2D();
    if (previousSelectionBox != null)
      previousSelectionBox.setFrame(viewPoint.x, viewPoint.y,
                                    getCanvasWidth()/zoom,
                                    getCanvasHeight()/zoom);
    viewPoint.x = x;
    viewPoint.y = y;
    validateWorldRect();
    firePropertyChange("ViewPoint", oldViewPoint, getViewPoint2D());
  }
  
  /**
   * Sets the center of the view in world coordinates.
   */
  public void setCenter(double cx, double cy) {
    if (!canChangeView())  
      return;
    setViewPoint(cx-getViewWidth()/(2d*zoom), cy-getViewHeight()/(2d*zoom));
  }
  
  /**
   * Gets the center of the view in world coordinates.
   * @return a Point2D instance that represents the center of the view in world coordinates.
   */
  public Point2D getCenter() {
    Point2D.Double center = new Point2D.Double();
    center.setLocation(
      viewPoint.getX() + ((double)getViewWidth()) / (2.0d * zoom), 
      viewPoint.getY() + ((double)getViewHeight()) / (2.0d * zoom)
    );
    return center;
  }
  
  /**
   * Gets the current zoom factor.
   */
  public double getZoom() {
    return zoom;
  }
  
  /**
   * Sets the zoom factor for the view.
   * @exception IllegalArgumentException If <code>newZoom</code> is
   * less or equal zero.
   */
  public void setZoom(double newZoom) {
    if (!(newZoom > 0))
      throw new IllegalArgumentException("Zoom must be positive! was " + newZoom);
    newZoom = Math.min(100001, Math.max(.00009, newZoom));
    
    if (!canChangeView())
      return;
     
    // adjust the viewPoint so that the viewCenter is the same
    // as before zooming
    setViewPoint(
      viewPoint.x + ((double)getViewWidth()) * (1/zoom - 1/newZoom) / 2,
      viewPoint.y + ((double)getViewHeight()) * (1/zoom - 1/newZoom) / 2
    );
    
    double oldZoom = zoom;
    zoom = newZoom;
    
    firePropertyChange("Zoom",oldZoom, zoom);
    validateWorldRect();
  }
  
  /**
   * Zooms into / out of the given rectangular area (in world coordinates) so
   * that the area fits into the current view.
   * @see #getWorldRect()
   */
  public void zoomToArea(double x, double y, double w, double h) {
    zoomToAreaInternal(x, y, w, h, view.getParent()!=null);
  }
  
  private void zoomToAreaInternal(double x, double y, double w, double h, boolean isInScrollPane) {
    double oldZoom = getZoom();
    zoomAndCenter(x, y, w, h, getViewWidth(), getViewHeight());
    if (isInScrollPane) {
      view.adjustScrollBarVisibility();
      if (getWidth() > 0 && getHeight() > 0)
        zoomAndCenter(x, y, w, h, getCanvasWidth(), getCanvasHeight());
      view.updateScrollBars();
    }
    double newZoom = getZoom();
    if (newZoom != oldZoom)
      firePropertyChange("Zoom", oldZoom, newZoom);
  }
  
  private void zoomAndCenter(double x, double y, double w, double h, int cw, int ch) {
    final double viewWidth  = (double)cw/getZoom();
    final double viewHeight = (double)ch/getZoom();
    final double scaleX = viewWidth/viewHeight;
    final double scaleY = w/h;
    if (scaleX > scaleY) {
      zoom = zoom * viewHeight / h;
      setViewPoint(x-((cw/zoom-w)/2.0), y);
    } else {
      zoom = zoom * viewWidth / w;
      setViewPoint(x, y-((ch/zoom-h)/2.0));
    }
  }
  
  /**
   * Zooms to the content of the graph.
   */
  public void fitContent() {
    fitRectangle(view.calculateContentBounds());
  }
  
  /**
   * Zooms to the given rectangle.
   */
  public void fitRectangle(Rectangle bounds) {
    if (bounds.getWidth() <= getViewWidth() && bounds.getHeight() <= getViewHeight()) {
      setZoom(1d);
      if (bounds.getWidth() <= 0 || bounds.getHeight() <= 0) {
        setViewPoint(0.0d, 0.0d);
      } else {
        setCenter(
          bounds.getX()+bounds.getWidth()/2.0d, 
          bounds.getY()+bounds.getHeight()/2.0d
        );
      }
      fitWorldRect();
    } else {
      zoomToAreaInternal(bounds.getX()-10, bounds.getY()-10, bounds.getWidth()+20, bounds.getHeight()+20, false);
      fitWorldRect();
    }
  }
  
  /**
   * Sets the rectangle that contains all elements that this view should
   * cover. The minimum zoom factor depends on this rectangle.
   */
  public void setWorldRect(final int x, final int y, final int width, final int height) {
    worldRect = new Rectangle2D.Double(x, y, width, height);
    validateWorldRect();
  }
 
  /**
   * Sets the rectangle that contains all elements that this view should
   * cover. The minimum zoom factor depends on this rectangle.
   */
  public void setWorldRect(final double x, final double y, final double width, final double height) {
    worldRect = new Rectangle2D.Double(x, y, width, height);
    validateWorldRect();
  }
  
  /**
   * @return the already existing world rectangle as awt rectangle or build a new one, if none exists.
   * @see #getWorldRect2D()
   */
  public Rectangle getWorldRect() {
    if (worldRect == null) {
      // force creation
      getWorldRect2D();
    }
    return toAwtRectangle(worldRect);
  }

  /**
   * @return the already existing world rectangle or build a new one, if none exists.
   */
  public Rectangle2D.Double getWorldRect2D() {
    if (worldRect == null) {
      // create a default one ...
      Dimension sz = getPreferredSize();
      worldRect = new Rectangle2D.Double(0.0d,0.0d,sz.width,sz.height);
    }
    return worldRect;
  }
  
  /**
   * Sets the current view rectangle as the world rectangle.
   */
  public void fitWorldRect(){
    worldRect.setRect(viewPoint.x, viewPoint.y, getCanvasWidth()/getZoom(), getCanvasHeight()/getZoom());
  }
  
  /**
   * Assures that the world rectangle is bigger or equal to
   * the current view rectangle
   * @see #getWorldRect()
   */
  public void validateWorldRect(){
    double viewWidth  = getCanvasWidth()/zoom;
    double viewHeight = getCanvasHeight()/zoom;

    double vx = viewPoint.x;
    double vy = viewPoint.y;
    
    Rectangle2D.Double wr = getWorldRect2D();
    
    // check if left side of  the view would be out of world rect
    if(wr.x > vx){
      wr.width += wr.x - vx;
      wr.x = vx;
    }
      
    // check if right side of  the view would be out of world rect
    if(wr.x + wr.width < vx + viewWidth){
      wr.width = (vx + viewWidth) - wr.x;
    }

    // check if upper side of  the view would be out of world rect
    if(wr.y > vy){
      wr.height += wr.y - vy;
      wr.y = vy;
    }
    
    // check if lower side of  the view would be out of world rect
    if(wr.y+wr.height < vy + viewHeight){
      wr.height = (vy + viewHeight) - wr.y;
    }
  }
  
  /**
   * Enlarges the world rectangle so that it contains the content bounds.
   */
  public void updateWorldRect() {
    Rectangle bounds = view.calculateContentBounds();
    if (worldRect == null)
      worldRect = toRectangle2D(bounds);
    else
      worldRect = unionRectangle2D(worldRect, toRectangle2D(bounds));
    validateWorldRect();
  }
  
  public void print(Graphics g) {
    boolean oldPrinting = printing;
    printing = true;
    try {
      super.print(g);
    } finally {
      printing = oldPrinting;
    }
  }
  
  public void paintComponent(Graphics gfx) {
    //
    //the update rect is the clip rect of the graphics objekt
    //
    Graphics2D g2d = (Graphics2D)((Graphics2D)gfx).create();
    g2d.setRenderingHint(
      YRenderingHints.PAINT_DETAIL_THRESHOLD_KEY,
      new Double(this.getPaintDetailThreshold())
    );
    g2d.setRenderingHint(
      RenderingHints.KEY_STROKE_CONTROL, 
      RenderingHints.VALUE_STROKE_NORMALIZE
    );
    
    if (g2d.getRenderingHint(YRenderingHints.GRAPHICS_CONTEXT_KEY) == null) {
      GraphicsContext ctx = view.createGraphicsContext();  
      if (ctx.getViewTransform() == null) 
        ctx.setViewTransform(g2d.getTransform());
      if (!ctx.isPrinting())
        ctx.setPrinting(printing);
      g2d.setRenderingHint(
        YRenderingHints.GRAPHICS_CONTEXT_KEY, ctx
      );
    }
    
    // first snap the view point so that translation starts at
    // an integer coordinate
    double vx = -viewPoint.getX();
    double vy = -viewPoint.getY();
    
    if (zoom < 1.5) {
      vx = Math.floor(vx);
      vy = Math.floor(vy);
    }
 
    //save current transform and translate for the background painting
    AffineTransform oldTransform = ((Graphics2D)g2d).getTransform();  
    g2d.scale(zoom, zoom);
    g2d.translate(vx, vy);
        
    // enable antialiasing if wanted
    if (antialiasedPainting) {
      Util.alias(g2d);
    }
       
    // paint the background but exclude the grid
    paintBackground((Graphics2D)g2d);
    
    //save current transform and translate for the foreground painting
    AffineTransform temp = ((Graphics2D)g2d).getTransform();
    g2d.setTransform(oldTransform);
    //now paint the grid, ...
    paintGrid((Graphics2D)g2d);
    //first set the saved transform again ...
    g2d.setTransform(temp);
    
    //... and paint the background drawable objects that
    //should appear at the background but over
    // the bg renderer and the grid    
    paintBackgroundDrawables((Graphics2D)g2d);
    
    //... and finally paint the graph
    paintGraph((Graphics2D)g2d);
    paintDrawables((Graphics2D)g2d);
    
    if(drawingMode == SELECTION_BOX_MODE){
      //also undo our transform for the selection box painting
      temp = ((Graphics2D)g2d).getTransform(); 
      g2d.setTransform(oldTransform);

      //reset our world rectangle to view rectangle conversion
      Rectangle2D.Double r2 =
        new Rectangle2D.Double(
          (selectionBox.getX()-viewPoint.getX())*zoom,
          (selectionBox.getY()-viewPoint.getY())*zoom,
           selectionBox.getWidth()*zoom,
           selectionBox.getHeight()*zoom
        );
      view.paintSelectionBox(g2d, r2);
      
      //set our transform again (undo special selector transform)
      g2d.setTransform(temp);
    }
    
    if (antialiasedPainting) {
      Util.unalias(g2d);
    }

    g2d.dispose();
  }
  
  private void drawCross(Graphics g, double x, double y) {
    g.setColor(Color.black);
    int ax = toViewCoordX(x);
    int ay = toViewCoordY(y);
    g.drawLine(ax-6, ay-6, ax-3, ay-3);
    g.drawLine(ax+6, ay+6, ax+3, ay+3);
    g.drawLine(ax-6, ay+6, ax-3, ay+3);
    g.drawLine(ax+6, ay-6, ax+3, ay-3);
  }
  
  private void paintBackground(Graphics2D g) {    
    Rectangle clip = g.getClipBounds();
    paintBackgroundRenderer(g, clip.x, clip.y, clip.width, clip.height);
  }
  
  private void paintGrid(Graphics2D g) {
    if(gridVisible && zoom >= paintDetailThreshold) {
      Color c = g.getColor();  
      Stroke s = g.getStroke();
      g.setColor(gridColor);
      g.setStroke(new BasicStroke(1.0f));
      
      // get the clip
      Rectangle clipRect = g.getClipBounds();
    
      double firstVerticalLine, firstHorizontalLine;
      
      // get window position of the view origin
      double x = Math.floor(viewPoint.x/gridResolution)*gridResolution-viewPoint.x;  
      double y = 
        Math.floor(viewPoint.y/gridResolutionY)*gridResolutionY-viewPoint.y;  
      
      firstVerticalLine    = 
        x*zoom + Math.floor(-1d+clipRect.x/(gridResolution*zoom))*
        (gridResolution*zoom);
      
      firstHorizontalLine = 
        y*zoom + Math.floor(-1d+clipRect.y/(gridResolutionY*zoom))*
        (gridResolutionY*zoom);
      
      double lastVerticalLine     = clipRect.x+clipRect.width +
        (gridResolution*zoom);
      double lastHorizontalLine   = clipRect.y+clipRect.height + 
        (gridResolutionY*zoom);

      double incrementX = gridResolution*zoom;
      double incrementY = gridResolutionY*zoom;
      
      switch (gridType) {
        case 3: // crosses
        {
          for (double dx=firstVerticalLine; dx<=lastVerticalLine; dx+=incrementX) {
            int dxi = (int)dx;
            for (double dy=firstHorizontalLine; dy<=lastHorizontalLine; dy+=incrementY) {
              int dyi = (int)dy;
              g.drawLine(dxi,dyi-3,dxi,dyi+3);
              g.drawLine(dxi-3,dyi,dxi+3,dyi);
            }
          }
          break;
        }
        case 2: // points
        {
          for (double dx=firstVerticalLine; dx<=lastVerticalLine; dx+=incrementX) {
            int dxi = (int)dx;
            for (double dy=firstHorizontalLine; dy<=lastHorizontalLine; dy+=incrementY) {
              int dyi = (int)dy;
              g.drawLine(dxi,dyi-1,dxi,dyi+1);
              g.drawLine(dxi-1,dyi,dxi+1,dyi);
            }
          }
          break;
        }
        case 1: // lines
        {
          int minY = clipRect.y; 
          int maxY = clipRect.y+clipRect.height;
          int minX = clipRect.x;
          int maxX = clipRect.x+clipRect.width;
          
          for (double dx=firstVerticalLine; dx<=lastVerticalLine; dx+=incrementX) {
            int dxi = (int)dx;
            g.drawLine(dxi,minY,dxi,maxY);
          }
    
          for (double dy=firstHorizontalLine; dy<=lastHorizontalLine; dy+=incrementY)  {
            int dyi = (int)dy;
            g.drawLine(minX,dyi,maxX,dyi);
          }
          break;
        }
      }
      g.setStroke(s);
      g.setColor(c);
    }
  }
  
  /** 
   * Paint the background renderer.
   */
  private void paintBackgroundRenderer(
    Graphics2D g2d, int x, int y, int width, int height
  ) {
    Color oldColor = g2d.getColor();
    Stroke oldStroke  = g2d.getStroke();

    AffineTransform g2dt = g2d.getTransform();
    
    if (backgroundRenderer != null) {
      backgroundRenderer.paint(
        g2d, x, y, width, height
      );
    }
    
    g2d.setStroke(oldStroke);
    g2d.setColor(oldColor);
    g2d.setTransform(g2dt);
  }
  
  void paintDrawables(Graphics2D g2d) {
    if(getZoom() >= paintDetailThreshold) {
      // paint all drawables
      drawables.paint(g2d);
      YCursor env = getGraph2D().drawables();
      while(env.ok()) {
        ((Drawable)env.current()).paint(g2d);
        env.next();
      }
    } else {
      YCursor env = drawables.cursor();
      // paint all drawables
      while(env.ok()){
        if (env.current() instanceof PaintableDrawable)
          ((PaintableDrawable)env.current()).paintSloppy(g2d);
        else
          ((Drawable)env.current()).paint(g2d);
        env.next();
      }
      env = getGraph2D().drawables();
      while(env.ok()) {
        if (env.current() instanceof PaintableDrawable)
          ((PaintableDrawable)env.current()).paintSloppy(g2d);
        else
          ((Drawable)env.current()).paint(g2d);
        env.next();
      }
    }
  }

  Collection getDrawables() {
    return new ArrayList(drawables);
  }

  Collection getBackgroundDrawables() {
    return new ArrayList(backgroundDrawables);
  }
  
  /**
   * Paints all <code>Drawable</code>s that are registered in the
   * backgroundDrawables list.
   * @see #addBackgroundDrawable(Drawable)
   * @see #removeBackgroundDrawable(Drawable)
   */
  void paintBackgroundDrawables(Graphics2D g2d) {
    if(getZoom() >= paintDetailThreshold) {
      // paint all drawables
      backgroundDrawables.paint(g2d);
    } else {
      YCursor env = backgroundDrawables.cursor();
      // paint all drawables
      while(env.ok()){
        if (env.current() instanceof PaintableDrawable)
          ((PaintableDrawable)env.current()).paintSloppy(g2d);
        else
          ((Drawable)env.current()).paint(g2d);
        env.next();
      }
    }
  }
  
  public void paintGraph(Graphics2D g2d) {
    if(getZoom() >= paintDetailThreshold) {
      graph2DRenderer.paint(g2d, getGraph2D()); 
    } else {
      graph2DRenderer.paintSloppy(g2d, getGraph2D());
    }
  }
  
  /**
   * Sets the threshold value that determines whether
   * a more rigid or unrigid way of painting should be applied.
   * @param val The threshold, that is the zoom value where rigid painting
   * switches to unrigid painting.
   */
  public void setPaintDetailThreshold(double val) {
    this.paintDetailThreshold = val;
  }
  
  /**
   * Gets the threshold value that determines whether
   * a more rigid or unrigid way of painting should be applied.
   * @return The threshold, that is the zoom value where rigid painting
   * switches to unrigid painting.
   */
  public double getPaintDetailThreshold() {
    return this.paintDetailThreshold;
  }
  
  
  public void setLayerMode(boolean mode) {   
    if (mode) {
      drawingMode = LAYER_MODE;
      previousLayerBounds = getGraph2D().getBoundingBox(DEFAULT_LAYER);
    } else {
      drawingMode = NORMAL_MODE;
      previousLayerBounds = null;
    }
  }
  
  public void setDrawingMode(int drawingMode) {
    switch(drawingMode) {
      case 0 :
        if (previousDrawingMode == SELECTION_BOX_MODE) {
          setSelectionBoxMode(false);
        } else if (previousDrawingMode != NORMAL_MODE) {
          setLayerMode(false);
        }
        break;
      case 1 :
        if (previousDrawingMode == SELECTION_BOX_MODE)
          setSelectionBoxMode(false);
        getGraph2D().setLayerAll(SECONDARY_LAYER);
        setLayerOnSelected(DEFAULT_LAYER);
        setLayerMode(true);
        break;
      case 2 :
        setSelectionBoxMode(true);
        break;
      case 3 :
        if (previousDrawingMode == SELECTION_BOX_MODE)
          setSelectionBoxMode(false);
        setLayerMode(true);
        break;
      case 4 :
        if (previousDrawingMode == SELECTION_BOX_MODE)
          setSelectionBoxMode(false);
        this.drawingMode = CUSTOM_MODE;
        break;
    };
    previousDrawingMode = drawingMode;
  }
  
  private void setLayerOnSelected(byte layer) {
    Graph2D graph2D = getGraph2D();
    // move the selected nodes, edges and bends to the given layer
    NodeCursor nc = graph2D.selectedNodes();
    while (nc.ok()) {
      graph2D.getRealizer(nc.node()).setLayer(layer, true);
      nc.next();
    }
    EdgeCursor ec = graph2D.selectedEdges();
    while (ec.ok()) {
      graph2D.getRealizer(ec.edge()).setLayer(layer);
      ec.next();
    }
    BendCursor bc = graph2D.selectedBends();
    while (bc.ok()) {
      graph2D.getRealizer(bc.bend().getEdge()).setLayer(layer);
      bc.next();
    }
  }

  /**
   *
   * Sets the AffineTransform of the Graphics2D instance to 
   * incorporate zoom, viewPoint translation.
   */
  void applyViewTransform(Graphics2D g2d){
    transform.setTransform(zoom, 0d, 
                           0d, zoom, 
                           -viewPoint.x * zoom, -viewPoint.y * zoom);
    g2d.setTransform(transform);
  }
  
  void resetViewTransform(Graphics2D g2d){
    transform.setToIdentity();
    g2d.setTransform(transform);
  }
  
  /**
   * Translates a view x-coordinate to a world x-coordinate.
   */
  public double translateX(double x){
    return x/zoom + viewPoint.x;
  }
  
  /**
   * Translates a view y-coordinate to a world y-coordinate.
   */
  public double translateY(double y){
    return y/zoom + viewPoint.y;
  }
  
  /**
   * Translates a view x-coordinate to a world x-coordinate. This
   * translation is snaped at the currennt grid.
   */
  public double translateX(double x, boolean withSnap){
    x = translateX(x);

    if (withSnap && gridMode)
       x = (int)(Math.floor((x/gridResolution)+0.5d)*gridResolution);

    return x;
  }
  
  /**
   * Translates a view y-coordinate to a world y-coordinate. This
   * translation is snaped at the currennt grid.
   */
  public double translateY(double y, boolean withSnap){
    y = translateY(y);
    if (withSnap && gridMode)
      y = (int)(Math.floor((y/gridResolutionY)+0.5d)*gridResolutionY);
    return y;
  }
  
  /**
   * Translates a world x-coordinate to a view x-coordinate.
   */
  public int toViewCoordX(double x){
    return (int)((x - viewPoint.x)*zoom);
  }
  
  /**
   * Translates a world y-coordinate to a view y-coordinate.
   */
  public int toViewCoordY(double y)  {
    return (int)((y - viewPoint.y)*zoom);
  }
 
  // inplace conversion from world to view rect
  Rectangle toViewRect(Rectangle r) {
    r.setFrame((r.getX()-viewPoint.getX())*zoom, 
               (r.getY()-viewPoint.getY())*zoom, 
               r.getWidth()*zoom, 
               r.getHeight()*zoom);      
    return r;
  }
 
  // conversion from a world rectangle to a view rectangle
  // the result will be copied to vr
  // if vr is null a new view rectangle will be created
  Rectangle toViewRect(Rectangle2D.Double wr, Rectangle vr) {
    if(vr == null){
      vr = new Rectangle();
    }
    
    vr.setFrame((wr.getX()-viewPoint.getX())*zoom, 
                (wr.getY()-viewPoint.getY())*zoom, 
                wr.getWidth()*zoom, 
                wr.getHeight()*zoom);      
    return vr;
  }
  
  // inplace conversion from world point to view point
  Point toViewPoint(Point p) {
    p.setLocation((p.getX()-viewPoint.getX())*zoom, 
                  (p.getY()-viewPoint.getY())*zoom);      
    return p;
  }

  // conversion from world point to view point
  // result will be copied to vp. If vp is null a new
  // Point will be created.
  Point toViewPoint(Point2D.Double wp, Point vp) {
    if(vp == null){
      vp = new Point();
    }
    vp.setLocation((wp.x-viewPoint.x)*zoom, (wp.y-viewPoint.y)*zoom);      
    return vp;
  }
  
  /**
   * Converts view to world coordinates.
   */
  Rectangle toWorldRect(Rectangle r) {
    r.width  /= zoom;
    r.height /= zoom;
    r.x   = (int)((r.x  / zoom)+viewPoint.x);
    r.y   = (int)((r.y  / zoom)+viewPoint.y);
    return r;
  }
  
  Rectangle2D.Double toWorldRect2D(Rectangle vr, Rectangle2D.Double wr) {
    if(wr == null){
      wr = new Rectangle2D.Double();
    }
    
    wr.width   = vr.width/zoom;
    wr.height  = vr.height/zoom;
    wr.x   = (vr.x/zoom)+viewPoint.x;
    wr.y   = (vr.y/zoom)+viewPoint.y;
    return wr;
  }
  
  public void setSelectionBoxMode(boolean mode) {
    if (drawingMode == LABEL_EDIT_MODE)
      finishLabelEdit(false);
    
    if (mode) {
      drawingMode = SELECTION_BOX_MODE;
    } else {
      drawingMode = NORMAL_MODE;
    }
    selectionBox.setRect(0.0d,0.0d,0.0d,0.0d);
    previousSelectionBox = null;
  }
  
  /**
   * Sets the bounding box for the multiselection in real
   * world coordinates.
   */
  public void setSelectionBoxBounds(Rectangle r) {
    selectionBox.setRect(r);
  }
  
  public void setSelectionBoxBounds2D(Rectangle2D r) {
    selectionBox.setRect(r);
  }
  
  public Rectangle getSelectionBoxBounds() {
    return toAwtRectangle(selectionBox);
  }

  public Rectangle2D.Double getSelectionBoxBounds2D() {
    return copyRectangle2D(selectionBox);
  }
  
  
  public void openLabelEditor(YLabel label, double x, double y, PropertyChangeListener l, boolean addListener) {
    if (drawingMode == LABEL_EDIT_MODE) return;
    String text = label.getText();  
    final JTextArea editor = new JTextArea(text);
    editor.setFont(label.getFont());
    editor.setEditable(true);
    editor.setBorder(
      BorderFactory.createLineBorder(Color.red)
    );
    
    transform.setTransform(zoom, 0d, 0d, zoom, 0d, 0d);
    editor.setFont(editor.getFont().deriveFont(transform));

    // on Mac OS, scale the font size by the zoom factor instead
    try {
      if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
        Font font = label.getFont(); // otherwise we would modify the font of the label
        editor.setFont(new Font(font.getFontName(), font.getStyle(), (int)Math.ceil(zoom * font.getSize())));
      }
    } catch (SecurityException ex) {
      // ignore
    }
    
    editor.selectAll();
    editor.putClientProperty("ylabel",label);
    editor.putClientProperty("pcl",l);
    
    editor.addKeyListener(new Graph2DCanvasClosure(this, addListener, editor));
    
    ViewMode vl = new ViewMode(view) {
      public void mouseReleased(MouseEvent e) {
        finishLabelEdit(true);
      }
      public void mouseEntered(MouseEvent e) {
      }
    };
    
    List vms = new ArrayList(viewModes);
    List disabled = new ArrayList();
    editor.putClientProperty("disabledViewModes", disabled);
    for (Iterator it = vms.iterator(); it.hasNext(); ) {
      ViewMode vm = (ViewMode)it.next();
      removeViewMode(vm);
      disabled.add(vm);
    }
    addViewMode(vl);
    editor.putClientProperty("activeViewMode", vl);
    editor.putClientProperty("yvl", vl);
    
    Point vcPoint = toViewPoint(new Point2D.Double(x, y), null);
    canvasLayout.setEditorLocation(vcPoint.x, vcPoint.y - 2);
      
    drawingMode = LABEL_EDIT_MODE;
    labelEditor = editor;
    add(editor);
    validate();
    editor.requestFocus();
  }
  
  void finishLabelEdit(boolean result) {
    if (drawingMode != LABEL_EDIT_MODE)
      return;
    drawingMode = NORMAL_MODE;

    if  (labelEditor != null) {
      JTextArea editor = labelEditor;
      YLabel label = (YLabel)editor.getClientProperty("ylabel");
      PropertyChangeListener listener = (PropertyChangeListener)editor.getClientProperty("pcl");
      remove(labelEditor);
      labelEditor = null;

      ViewMode vl = (ViewMode)editor.getClientProperty("activeViewMode");
      List disabled = (List)editor.getClientProperty("disabledViewModes");
      
      if (vl != null)
        removeViewMode(vl);
      if (disabled != null)
        for (Iterator it2 = disabled.iterator(); it2.hasNext(); ) {
          addViewMode((ViewMode)it2.next());
        }
        
      if (result) { // do the update
        String oldText = label.getText();
        if (!editor.getText().equals(oldText)) {
          label.setText(editor.getText());
          if (listener != null)
            listener.propertyChange(
              new PropertyChangeEvent(label, "text", 
                oldText,
                label.getText()));
        }
      }
      validate();
      updateView();
    }
    view.requestFocus();
  }
  
  public void addDrawable(Drawable d){
    drawables.addLast(d);
  }
  
  public void removeDrawable(Drawable d){
    drawables.remove(d);
  }
  
  /**
   * Registers a <code>Drawable</code> instance that will be painted <em>below 
   * the graph</em> but <em>above</em> the background renderer.
   * @see #removeBackgroundDrawable(Drawable)
   */
  public void addBackgroundDrawable(Drawable d){
    backgroundDrawables.add(d);
  }
  
  /**
   * Unregisters a <code>Drawable</code> from the list of background drawables.
   * @see #addBackgroundDrawable(Drawable)
   */
  public void removeBackgroundDrawable(Drawable d){
    backgroundDrawables.remove(d);
  }
  
  /**
   * Mutator for the color of grid lines.
   */
  public void setGridColor(Color newGridColor) {
    Color oldVal = this.gridColor;
    this.gridColor = newGridColor;
    firePropertyChange("GridColor", oldVal, this.gridColor);
  }
  /**
   * Accessor for the color of grid lines.
   */
  public Color getGridColor() {
    return this.gridColor;
  }
  /**
   * Mutator for the 'gridMode' flag.
   */
  public void setGridMode(boolean gridMode) {
    boolean oldVal = this.gridMode;
    this.gridMode = gridMode;
    firePropertyChange("GridMode", oldVal, this.gridMode);
  }
  /**
   * Accessor for the 'gridMode' flag.
   */
  public boolean getGridMode() {
    return this.gridMode;
  }
  /**
   * Mutator for the grid lines' style.
   */
  public void setGridType(int gridType) {
    int oldVal = this.gridType;
    this.gridType = gridType;
    firePropertyChange("GridType", oldVal, this.gridType);
  }
  /**
   * Accessor for grid lines' style.
   */
  public int getGridType() {
    return this.gridType;
  } 
  /**
   * Mutator for the resolution of the grid lines.
   *
   * @param gridResolution the resolution of the grid lines.
   */
  public void setGridResolution(double gridResolution) {
    double oldVal = this.gridResolution;
    this.gridResolutionY = this.gridResolution = gridResolution;
    firePropertyChange("GridResolution", oldVal, this.gridResolution);
  }
  /**
   * Accessor for the resolution of the grid lines.
   */
  public double getGridResolution() {
    return this.gridResolution;
  }

  public void setGridCursorPosition(double x, double y) {
  }
      
  public void gridCursorActive(boolean active) {
    boolean oldVal = this.gridCursorActive;
    this.gridCursorActive = active;
    firePropertyChange("GridCursorActive", oldVal, this.gridCursorActive);
  }

  
  /**
   * Utility method, which inflates a rectangle on all sites so that the
   * new bounds are original bounds +/- amount.
   */
  private static Rectangle inflateRectangle(Rectangle r, int amount){
    r.x -= amount;
    r.y -= amount;
    amount *= 2;
    r.width += amount;
    r.height += amount;
    return r;
  }

  private static Rectangle2D.Double inflateRectangle2D(Rectangle2D.Double r, double amount){
    r.x -= amount;
    r.y -= amount;
    amount *= 2;
    r.width += amount;
    r.height += amount;
    return r;
  }
  
  private static Rectangle toAwtRectangle(Rectangle2D.Double r) {
    return new Rectangle((int)r.x,(int)r.y,(int)r.width,(int)r.height);
  }
  
  private static Rectangle2D.Double copyRectangle2D(Rectangle2D.Double r) {
    return new Rectangle2D.Double(r.x, r.y, r.width, r.height);
  }
  
  private static Rectangle2D.Double toRectangle2D(Rectangle r) {
    return new Rectangle2D.Double(r.x, r.y, r.width, r.height);
  }
  
  private static Rectangle expandRectangle(Rectangle r) {
    return inflateRectangle(r,8);
  }
  
  private static Rectangle2D.Double unionRectangle2D(Rectangle2D.Double a, Rectangle2D.Double b) {
    Rectangle2D.union(a, b, a);
    return a;
  }
  
  private static Rectangle unionRectangle(Rectangle a, Rectangle b) {
    return a.union(b);
  }
  
  // AWT METHOD
  public Rectangle getVisibleRect() {
    return new Rectangle(
      (int)viewPoint.x, (int)viewPoint.y,
      (int)(getCanvasWidth()/getZoom()), (int)(getCanvasHeight()/getZoom())
    );
  }
  
  public Rectangle2D.Double getVisibleRect2D() {
    return new Rectangle2D.Double(
      viewPoint.x, viewPoint.y, getCanvasWidth()/getZoom(), getCanvasHeight()/getZoom()
    ); 
  }
  
  public Graph2DRenderer getGraph2DRenderer() {
    return graph2DRenderer;
  }
  
  
  public void setGraph2DRenderer(Graph2DRenderer r) {
    graph2DRenderer = r;
  }
  
  private boolean canChangeView() {
   if (drawingMode == SELECTION_BOX_MODE) 
     return true;
   if (drawingMode == LAYER_MODE) {
     setLayerMode(false);
   } else if (drawingMode != NORMAL_MODE) 
     return false;
   return true;  
  }
  
  public void setBackgroundRenderer(BackgroundRenderer br){
    this.backgroundRenderer = br;
  }
  
  public BackgroundRenderer getBackgroundRenderer(){
    return backgroundRenderer;
  }
  
  public void setToolTipText(String text) {
    toolTipText = text;
  }
  
  public String getToolTipText() {
    return toolTipText;
  }
  
  public JToolTip createToolTip() {
    if (view != null) {
      JToolTip tip = view.createToolTip();
      tip.setComponent(this);
      return tip;
    }
    return super.createToolTip();
  }
  
  private int getViewWidth() {
    return (view.getWidth() > 0) ? view.getWidth() : view.getPreferredSize().width;
  }
  
  private int getViewHeight() {
    return (view.getHeight() > 0) ? view.getHeight() : view.getPreferredSize().height;
  }
  
  int getCanvasWidth() {
    return (getWidth() > 0) ? getWidth() : getViewWidth();
  }
  
  int getCanvasHeight() {
    return (getHeight() > 0) ? getHeight() : getViewHeight();
  }

  boolean isNotEditingLabel() {
    return drawingMode != LABEL_EDIT_MODE;
  }
  
  void setImmediatePaint(boolean imm) {
    this.immediatePaint = imm;
  }
  
  boolean isImmediatePaint() {
    return immediatePaint;
  }
  
  void applyScreenTransform(Graphics2D g2d){
    double screenZoom = 1/getZoom();
    g2d.translate(viewPoint.getX(), viewPoint.getY());
    g2d.scale(screenZoom, screenZoom);
  }
  
  void applyBaseTransform(Graphics2D g2d){
    double baseZoom = view.getZoom();
    g2d.scale(baseZoom, baseZoom);
    g2d.translate(-viewPoint.getX(), -viewPoint.getY());
  }
  
  static final void paintEmpty(Graph2DCanvas canvas, Graphics2D graphics, double sloppyRatio, double offset2MinWidth) {
    
  }

  public boolean isGridVisible() {
    return gridVisible;
  }
  
  public void setGridVisible(boolean b) {
    final boolean old = gridVisible;
    gridVisible = b;
    firePropertyChange("GridVisible", old, gridVisible);
  }

  public boolean isAntialiasedPainting() {
    return antialiasedPainting;
  }
  
  public void setAntialiasedPainting(boolean b) {
    antialiasedPainting = b;
  }
  
  
  //
  // AUTOSCROLLING
  //
  
  Insets autoscrollInsets = new Insets(10, 10, 10, 10);
  public void autoscroll(Point cursorLocn) {
    if (getParent() instanceof Graph2DView) {
      int w = getWidth(), h = getHeight();
      int x = cursorLocn.x < autoscrollInsets.left ?
        cursorLocn.x - autoscrollInsets.left
        :
        cursorLocn.x > w - autoscrollInsets.right ?
          cursorLocn.x - (w - autoscrollInsets.right)
          : 0;
      int y = cursorLocn.y < autoscrollInsets.top ?
        cursorLocn.y - autoscrollInsets.top
        :
        cursorLocn.y > h - autoscrollInsets.bottom ?
          cursorLocn.y - (h - autoscrollInsets.bottom)
          : 0;
      if (x != 0 || y != 0) {
        ((Graph2DView)getParent()).setViewPoint2D(
          viewPoint.x + 3 * x / zoom,
          viewPoint.y + 3 * y / zoom
        );
        ((Graph2DView)getParent()).updateView();
      }
    }
  }
  
  public Insets getAutoscrollInsets() {
    return autoscrollInsets;			
  }
  
  public List getViewModes() {
    return viewModes;
  }
  
  public void addViewMode(ViewMode viewMode) {
    if (viewMode != null) {
      viewMode.setActiveView(view);
      addMouseListener(viewMode);
      addMouseMotionListener(viewMode);
      viewModes.add(viewMode);
      viewMode.activate(true);
    }
  }
    
  public void removeViewMode(ViewMode viewMode) {
    if (viewMode != null) {
      if (viewModes.remove(viewMode))
        viewMode.activate(false);
      removeMouseListener(viewMode);
      removeMouseMotionListener(viewMode);
    }
  }
  
  
  
  final static class OverlayPanel extends JComponent {
    final ChildListener childListener = new ChildListener();

    public OverlayPanel() {
      super();
      addContainerListener(childListener);
      setSize(0, 0);
      setLayout(null);
      setVisible(true);
      setOpaque(true);
      setDoubleBuffered(false);
      putClientProperty(PARENT_KEY,this);
    }
    
    public boolean isValidateRoot() {
      // validation stops at this panel
      return true;
    }
    
    public Rectangle getBounds() {
      return new Rectangle(0, 0, getParent().getWidth(), getParent().getHeight());
    }
    
    public final static String PARENT_KEY = "JCOMPONENT_PARENT_KEY";

    final class ChildListener implements ContainerListener {
        
      public void componentRemoved (ContainerEvent e) {
        Component component = e.getChild();
        OverlayPanel.this.removeChildComponent(component);
      }
      
      public void componentAdded (ContainerEvent e) {
        Component component = e.getChild();
        OverlayPanel.this.addChildComponent(component);
      }
    }
    
    final void addChildComponent(Component component) {
      if (component instanceof JComponent) {
        JComponent jComp = (JComponent)component;
        if (jComp.getClientProperty(PARENT_KEY) != this) {
          jComp.addContainerListener(childListener);
          if (jComp.isDoubleBuffered()) {
            jComp.putClientProperty("Graph2DView.WAS_DOUBLE_BUFFERED", Boolean.TRUE);
            jComp.setDoubleBuffered(false);
          }
          jComp.putClientProperty(PARENT_KEY, this);
          
          for (int i = jComp.getComponentCount() - 1; i >= 0; i--)
            addChildComponent(jComp.getComponent(i));
        }
      }
    }
    
    final void removeChildComponent(Component component) {
      if (component instanceof JComponent) {
        JComponent jComp = (JComponent)component;
        if (jComp.getClientProperty(PARENT_KEY) == this) {
          jComp.removeContainerListener(childListener);
          if (jComp.getClientProperty("Graph2DView.WAS_DOUBLE_BUFFERED") == Boolean.TRUE) {
            jComp.setDoubleBuffered(true);
            jComp.putClientProperty("Graph2DView.WAS_DOUBLE_BUFFERED", null);
          }
          jComp.putClientProperty(PARENT_KEY, null);
        }
        for (int i = jComp.getComponentCount() - 1; i >= 0; i--)
          removeChildComponent(jComp.getComponent(i));
      }
    }

    public Cursor getCursor() {
      return Cursor.getDefaultCursor();
    }
    
    public void paint(Graphics g) {
      // do not paint anything
    }
    
    public void paintImmediately(Rectangle r) {
      // do not paint anything
    }
    
    protected void printComponent(Graphics g) {
      // do not print anything
    }
    
    protected void printChildren(Graphics g) {
      // do not print anything
    }
    
    protected void printBorder(Graphics g) {
      // do not print anything
    }
    
    public void printAll(Graphics g) {
      // do not print anything
    }
    
    public void print(Graphics g) {
      // do not print anything
    }
    
    public void paintImmediately(int x, int y, int w, int h) {
      // do not paint anything
    }
    
    protected void paintComponent(Graphics g) {
      // do not paint anything
    }

    protected void paintChildren(Graphics g) {
      // do not paint anything
    }
    
    protected void paintBorder(Graphics g) {
      // do not paint anything
    }
  }
}
