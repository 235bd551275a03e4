/*
 * Shows a scaled-down copy of another Graph2DView's graph, marks that view's visible area, and
 * lets the user move and zoom the main view from it. The overview shares the main view's Graph2D
 * and listens to property changes on the main view and its canvas. Zoom and view-point changes
 * repaint only the screen area covering the old and new visible rectangles; other changes mark the
 * content dirty so the next paint refits and redraws everything. OverviewCanvas draws the graph
 * into an offscreen image and a fogged copy, then combines them so the visible region stands out.
 * OverviewViewMode and a key listener turn clicks, drags and keys into center and zoom changes on
 * the main view, optionally animated by ScrollAnimator.
 */
package y.view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;

/** A simple overview component with minimal API. 
 * Is will display a miniature version of a given main 
 * Graph2DView. The visible region of that main view will 
 * be shown as a rectangle inside the miniature.
 *
 * @see #Overview(y.view.Graph2DView)
 * @see #updateView()   
 */
public class Overview extends Graph2DView implements PropertyChangeListener{
  /**
   * The monitored view; every navigation action writes its center or zoom, and its visible
   * rectangle is copied into region.
   */
  Graph2DView mainView;
  /**
   * Holds the main view's visible rectangle in world coordinates; used for hit tests and for where
   * the canvas draws the unfogged window and border.
   */
  VisibleRegion region;
  /**
   * Set by updateView and repaintRegion; OverviewCanvas.paintComponent refits the content, redraws
   * the buffers and clears it.
   */
  boolean contentDirty;
  /**
   * The main view's visible rectangle at the last zoom or view-point event, unioned with the new
   * one so the repaint covers both; null until the first such event.
   */
  private Rectangle2D lastViewRect;
  
  private final ScrollAnimator scrollAnimator = new ScrollAnimator();

  /**
   * Stays false if the property cannot be read; when true the canvas uses ARGB buffers and skips
   * the blur.
   */
  private static boolean isMacOs = false;
  static {
    try {
      isMacOs = System.getProperty("os.name").toLowerCase().startsWith("mac");
    } catch (SecurityException ex) {
      //no access in sandboxed environments
    }
  }
  
  /** Creates a new Overview instance. 
   * @param mainView The graph view to be monitored.
   * The new instance's Graph2D will be synchronized with<tt>mainView's</tt> 
   * Graph2D.
   */
  public Overview( Graph2DView mainView ){
    // Shares the main view's graph, so world coordinates in both views match and overview mouse
    // positions can be passed straight to the main view.
    super( mainView.getGraph2D(), null );

    addViewMode( new OverviewViewMode( this ) );

    getCanvasComponent( ).addKeyListener( new KeyListener( ) {
      public void keyTyped( KeyEvent evt ) {
      }

      public void keyReleased( KeyEvent evt ) {
      }

      public void keyPressed( KeyEvent evt ) {
        // Keyboard navigation is opt-in through a client property; without it every key is
        // ignored.
        if( !Boolean.TRUE.equals( getClientProperty( "Overview.AllowKeyboardNavigation" ) ) ) { //$NON-NLS-1$
          return;
        }
        switch( evt.getKeyCode( ) ) {
        case KeyEvent.VK_LEFT:
          // Moves the center by half the main canvas width converted to world units, e.g. width
          // 800 at zoom 2 gives 800*0.5/2 = 200. The speed 0.5 lets scrollTo animate when that is
          // enabled.
          Point2D pt = Overview.this.mainView.getCenter( );
          scrollTo( pt.getX( ) - ( ( Overview.this.mainView.getCanvasComponent( ).getWidth( ) * 0.5 ) / Overview.this.mainView.getZoom( ) ), pt.getY( ), 0.5 );
          return;
        case KeyEvent.VK_DOWN:
          pt = Overview.this.mainView.getCenter( );
          scrollTo( pt.getX( ), pt.getY( ) + ( ( Overview.this.mainView.getCanvasComponent( ).getHeight( ) * 0.5 ) / Overview.this.mainView.getZoom( ) ), 0.5 );
          return;
        case KeyEvent.VK_RIGHT:
          pt = Overview.this.mainView.getCenter( );
          scrollTo( pt.getX( ) + ( ( Overview.this.mainView.getCanvasComponent( ).getWidth( ) * 0.5 ) / Overview.this.mainView.getZoom( ) ), pt.getY( ), 0.5 );
          return;
        case KeyEvent.VK_UP:
          pt = Overview.this.mainView.getCenter( );
          scrollTo( pt.getX( ), pt.getY( ) - ( ( Overview.this.mainView.getCanvasComponent( ).getHeight( ) * 0.5 ) / Overview.this.mainView.getZoom( ) ), 0.5 );
          return;
        case KeyEvent.VK_ADD:
          // Each plus or minus press multiplies or divides the main zoom by 1.25, e.g. 1.0 becomes
          // 1.25 or 0.8.
          Overview.this.mainView.setZoom( Overview.this.mainView.getZoom( ) * 1.25 );
          Overview.this.mainView.updateView( );
          return;
        case KeyEvent.VK_SUBTRACT:
          Overview.this.mainView.setZoom( Overview.this.mainView.getZoom( ) / 1.25 );
          Overview.this.mainView.updateView( );
          return;
        }
      }
    } );

    // Reflectively creates the named class with this overview as the only argument; if it is
    // absent or construction fails, the error is swallowed and setup continues.
    try{
      Class.forName( "y.view.j" ).getDeclaredConstructors( )[0].newInstance( this );
    } catch( NoClassDefFoundError e ) {
      //ignore
    } catch( ClassNotFoundException e ) {
      //ignore
    } catch( InstantiationException e ) {
      //ignore
    } catch( IllegalArgumentException e ) {
      //ignore
    } catch( IllegalAccessException e ) {
      //ignore
    } catch( InvocationTargetException e ) {
      //ignore
    }

    Graph2DRenderer r = getGraph2DRenderer( );
    if( r instanceof DefaultGraph2DRenderer ) {
      DefaultGraph2DRenderer dr = ( ( DefaultGraph2DRenderer ) r );
      dr.setDrawEdgesFirst( true );
      dr.setSloppyNestedEdgeDrawingOrderEnabled( true );
    }

    this.mainView = mainView;
    // Listens on both the canvas and the view, since property names arrive from both sources; see
    // propertyChange for how each name is handled.
    mainView.getCanvas( ).addPropertyChangeListener( this );
    mainView.addPropertyChangeListener( this );

    region = new VisibleRegion( );

    // Scroll bars are disabled because the content is always fitted to the component size.
    setScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
    setPaintDetailThreshold( Double.MAX_VALUE );
    setSecureDrawingMode( false );
  }
  
  Graph2DCanvas createCanvas( ) {
    return new OverviewCanvas( this, this );
  }

  /**
   * Averages the 2D Gaussian density over samples on a 0.1 grid around (x, y), dividing by 121 for
   * an 11 by 11 grid; the constant factor is irrelevant because gaussianKernel normalizes the
   * result.
   */
  private static final double gaussianWeight( final double theta, final double x, final double y ) {
    double res = 0d;
    for( double vy = y - 0.5; vy < y + 0.6; vy += 0.1 ) {
      for( double vx = x - 0.5; vx < x + 0.6; vx += 0.1 ) {
        res += ( 1 / ( 2 * Math.PI * theta * theta ) ) * Math.pow( Math.E, -( ( vx * vx + vy * vy ) / ( 2 * theta * theta ) ) );
      }
    }
    return res / 121d;
  }

  /**
   * Builds a row-major kernelSize by kernelSize kernel whose weights sum to 1, so blurring keeps
   * overall brightness. For size 5 the cell offsets are x - 2.5, i.e. -2.5, -1.5, -0.5, 0.5, 1.5.
   */
  private static final float[] gaussianKernel( final double theta, final int kernelSize ) {
    float[] data = new float[kernelSize * kernelSize];
    float sum = 0;
    for( int y = 0; y < kernelSize; y++ ) {
      for( int x = 0; x < kernelSize; x++ ) {
        float gw = ( ( float ) gaussianWeight( theta, ( x - kernelSize * 0.5 ), ( y - kernelSize * 0.5 ) ) );
        data[x + y * kernelSize] = gw;
        sum += gw;
      }
    }
    for( int i = 0; i < data.length; i++ ) data[i] /= sum;
    return data;
  }
  
  
  /**
   * Pads the graph's bounding box by 20 world units on every side, e.g. box (0, 0, 100, 50)
   * becomes (-20, -20, 140, 90), so border nodes are not clipped.
   */
  protected void adjustWorldRect( Graph2DView view ) {
    Rectangle r = view.getGraph2D( ).getBoundingBox( );
    view.setWorldRect( r.x - 20, r.y - 20, r.width + 40, r.height + 40 );
  }

  /**
   * Full refresh: syncs region with the main view and sets contentDirty so the next paint refits
   * the content and rebuilds both buffers.
   */
  public void updateView( ) {
    if( mainView == null ) return;
    Rectangle visRect = mainView.getVisibleRect( );
    if( region != null ) {
      region.setRect( visRect.getX( ), visRect.getY( ),
          visRect.getWidth( ), visRect.getHeight( ) );
    }
    contentDirty = true;
    super.updateView( );
  }
  
  /**
   * Like updateView but only schedules a repaint of the given overview-pixel area instead of a
   * full view update.
   */
  void repaintRegion( int x, int y, int width, int height ) {
    if( mainView == null ) return;
    Rectangle visRect = mainView.getVisibleRect( );
    if( region != null ) {
      region.setRect( visRect.getX( ), visRect.getY( ),
          visRect.getWidth( ), visRect.getHeight( ) );
    }
    contentDirty = true;
    repaint( x, y, width, height );
  }
  
  /** Receives <tt>resize</tt> messages
   * @param x the x-coordinate of the target's new location
   * @param y the y-coordinate of the target's new location
   * @param width the target's new width
   * @param height the target's new height
   */
  public void reshape( int x, int y, int width, int height ){
    super.reshape( x, y, width, height );
    // A new size changes the fit, so the content is marked dirty; the canvas also recreates its
    // buffers when it sees the size change.
    updateView( );
  }
  
  /** This method gets called when a bound property is changed. 
   * @param evt A PropertyChangeEvent object describing the event source and the 
   * property that has changed.
   * @see java.beans.PropertyChangeEvent
   */
  public void propertyChange( PropertyChangeEvent evt ){
    // A replaced graph in the main view is adopted so both views keep showing the same graph.
    if( "Graph2D".equals( evt.getPropertyName( ) ) ) {
      setGraph2D( mainView.getGraph2D( ) );
    } else if( "Zoom".equals( evt.getPropertyName( ) ) ) {
      // repaintRegion sets contentDirty, but repaint only queues the paint; restoring the old flag
      // before it runs makes the queued paint reuse the cached buffers and just redraw the region
      // overlay.
      boolean dirtyState = contentDirty;
      if( lastViewRect == null ) {
        updateView( );
        lastViewRect = mainView.getVisibleRect( );
      } else {
        Rectangle2D rect = mainView.getVisibleRect();
        Rectangle2D union = rect.createUnion( lastViewRect );
        double mz = getZoom( );
        Point vp = getViewPoint( );
        // Converts the union to overview pixels with one pixel of margin before and four pixels
        // added to the size, e.g. union x 100, view point x 0, zoom 0.1 gives left 9; width 500
        // gives 54.
        repaintRegion(
            ( int ) Math.floor( ( union.getX( ) - vp.getX( ) ) * mz ) - 1,
            ( int ) Math.floor( ( union.getY( ) - vp.getY( ) ) * mz ) - 1,
            ( int ) Math.ceil( union.getWidth( ) * mz ) + 4,
            ( int ) Math.ceil( union.getHeight( ) * mz ) + 4
        );
        lastViewRect = rect;
      }
      contentDirty = dirtyState;
    } else if( "ViewPoint".equals( evt.getPropertyName( ) ) ) {
      boolean dirtyState = contentDirty;
      if( lastViewRect == null ) {
        updateView( );
        lastViewRect = mainView.getVisibleRect( );
      } else {
        Rectangle2D rect = mainView.getVisibleRect( );
        Rectangle2D union = rect.createUnion( lastViewRect );
        Point vp = getViewPoint( );
        double mz = getZoom();
        repaintRegion(
            ( int ) Math.floor( ( union.getX( ) - vp.getX( ) ) * mz ) - 1,
            ( int ) Math.floor( ( union.getY( ) - vp.getY( ) ) * mz ) - 1,
            ( int ) Math.ceil( union.getWidth( ) * mz ) + 4,
            ( int ) Math.ceil( union.getHeight( ) * mz ) + 4
        );
        lastViewRect = rect;
      }
      contentDirty = dirtyState;
    } else {
      // Any other property change triggers a full refit and redraw.
      updateView( );
    }
  }
  
  /**
   * Animates only when speed is below 1 and the client property is set; drags pass 1.0 so the main
   * view follows the mouse without delay.
   */
  void scrollTo( double x, double y, double speed) {
  	if( speed < 1d && Boolean.TRUE.equals( getClientProperty("Overview.AnimateScrollTo") ) ) {
  		scrollAnimator.animateTo(x, y, speed);
  	} else {
  		mainView.setCenter( x, y );
  		mainView.updateView( );
  	}
  }
  
  /**
   * Moves the main view's center toward a target in steps on a 20 ms repeating Swing timer, so
   * every step runs on the event thread.
   */
  final class ScrollAnimator implements ActionListener {
  	private final Timer animationTimer;
  	private Point2D.Double target = new Point2D.Double(0, 0); 
  	private long deadline;
  	private double easing;
  	
		public ScrollAnimator() {
			super();
			this.animationTimer = new Timer(20, this);
			this.animationTimer.setRepeats(true);
			this.animationTimer.setDelay(20);
		}

		/**
		 * Each tick moves the fraction easing of the remaining distance. It stops and snaps to the
		 * target once easing is at least 1, the deadline has passed, or the remaining distance is
		 * under 5 main-view pixels. With easing 0.5, zoom 1 and 400 units to go, the remaining
		 * distance halves each tick and the 7th tick (3.125 left) snaps.
		 */
		public void actionPerformed(ActionEvent ae) {
			Point2D center = mainView.getCenter();
			double zoom = mainView.getZoom();
			double dx = target.x - center.getX();
			double dy = target.y - center.getY();
			dx = center.getX() + dx*easing;
			dy = center.getY() + dy*easing;
			double rem_dx = target.x -  dx;
			double rem_dy = target.y -  dy;
			if( easing >= 1d || System.currentTimeMillis() > deadline || Math.max(Math.abs(rem_dx), Math.abs(rem_dy))*zoom < 5d ) {
				animationTimer.stop();
				dx = target.x;
				dy = target.y;
			}
			mainView.setCenter(dx, dy);
			mainView.updateView();
		}
  	
		/**
		 * A new call while running only retargets and resets the 500 ms deadline, so the running
		 * animation continues toward the new point.
		 */
		public void animateTo( double x, double y, double easing ) {
			target.x = x;
			target.y = y;
			this.easing = easing;
			deadline = System.currentTimeMillis() + 500;
			if( !animationTimer.isRunning() ) {
				animationTimer.start();
			}
		}  	
  	
  }
  
  /**
   * Maps mouse input on the overview to the main view: a click centers it, a left drag that starts
   * inside the region pans it, and with zooming allowed a drag from the region's lower-right
   * corner resizes it.
   */
  class OverviewViewMode extends ViewMode {
    double pressX;
    double pressY;
    double startCenterX;
    double startCenterY;
    boolean panning;
    double zoomCenterX;
    double zoomCenterY;
    boolean zooming;
    boolean dragged;
    
    public OverviewViewMode( ViewContainer vc ){ super( vc ); }
    
    public void mouseClicked( double x, double y ){
      // dragged is reset on each press and set on any drag, so releasing after a drag does not
      // also jump to the click point.
      if( !dragged ) {
        scrollTo( x, y, 0.5d );
      }
    }
    
    public void mousePressedLeft( double x, double y ){
      // Panning starts only when the press hits the visible region; elsewhere the click handler
      // does the centering.
      if( !region.contains( x, y ) ) return;
      pressX = x;
      pressY = y;
      startCenterX = mainView.getCenter( ).getX( );
      startCenterY = mainView.getCenter( ).getY( );
      panning = true;
    }
    
    public void mouseDraggedLeft( double x, double y ){
      if( panning ) {
        // Shifts the starting center by the mouse offset in world units, so the region keeps its
        // position relative to the cursor.
        scrollTo( startCenterX + ( x - pressX ), startCenterY + ( y - pressY ), 1.0d );
      }
    }
    
    public void mouseReleasedLeft( double x, double y ){
      panning = false;
      zooming = false;
    }
    
    public void mousePressed( MouseEvent e ){
      dragged = false;
      if( Boolean.TRUE.equals( getClientProperty( "Overview.AllowZooming" ) ) ) {
        // Hit test for the zoom handle: the press must be within 3 pixels of the region's
        // lower-right corner on both axes, matching the 3 by 3 handle the canvas draws there.
        int x = toViewCoordX( region.rect.getMaxX( ) );
        int y = toViewCoordY( region.rect.getMaxY( ) );
        if( Math.abs( x - e.getX( ) ) < 3 && Math.abs( y - e.getY( ) ) < 3  ) {
          zooming = true;
          zoomCenterX = mainView.getCenter( ).getX( );
          zoomCenterY = mainView.getCenter( ).getY( );
        } else {
          zooming = false;
          super.mousePressed( e );
        }
      } else {
        super.mousePressed( e );
      }
    }
    
    public void mouseDragged( MouseEvent e ){
      dragged = true;
      if( zooming ) {
        // Makes the mouse the new corner of a region centered on the fixed zoom center: the main
        // zoom is the smaller of canvas width over twice the x distance and canvas height over
        // twice the y distance. For an 800 by 600 canvas and distances 200 and 150 both ratios are
        // 2, so the zoom becomes 2.
        double zX = toWorldCoordX( e.getX( ) );
        double zY = toWorldCoordY( e.getY( ) );
        zX = Math.abs( zoomCenterX - zX ) * 2;
        zY = Math.abs( zoomCenterY - zY ) * 2;
        zX = Math.min( mainView.getCanvasComponent( ).getWidth( ) / zX, mainView.getCanvasComponent( ).getHeight( ) / zY );
        if( zX != mainView.getZoom( ) ) {
          mainView.setZoom( zX );
          // The center is set again after the zoom change so the main view zooms about the point
          // recorded at the press.
          mainView.setCenter( zoomCenterX, zoomCenterY );
          mainView.updateView( );
        }
      } else {
        super.mouseDragged( e );
      }
    }
  }
  
  private static class VisibleRegion implements Drawable {
    private Rectangle2D.Double rect = new Rectangle2D.Double( );
    private Color overlayColor = new Color( 100, 100, 100, 100 );
    
    public void setRect( double x, double y, double w, double h ) {
      rect.setRect( x, y, w, h );
    }

    /**
     * Fills the rectangle with a translucent gray and restores the previous graphics color
     * afterward.
     */
    public void paint( Graphics2D gfx ){
      Color c = gfx.getColor( );
      gfx.setColor( overlayColor );
      gfx.fill( rect );
      gfx.setColor( c );
    }

    public boolean contains( double x, double y ){
      return rect.contains( x, y );
    }
    
    public void onMouseHover( double x, double y ){ }

    public Rectangle getBounds( ){
      return rect.getBounds( );
    }
  }

  static final class OverviewCanvas extends Graph2DCanvas {
    private BufferedImage renderBuffer;
    private BufferedImage fogBuffer;
    private ConvolveOp blurOp;
    private final Overview overview;

    /**
     * Builds the blur once, with theta read from a client property on first use only, and
     * recreates both images when missing or when the canvas size changed. Returns true when images
     * were recreated, since their contents must then be drawn.
     */
    private boolean prepareBuffers() {
      if( blurOp == null ) {
        int ksize = 5;
        double theta=0.9d;
        Object o = overview.getClientProperty( "Overview.funkyTheta" );
        if( o instanceof Number ) {
          theta = ( ( Number ) o ).doubleValue();
        }
        float[] data = gaussianKernel( theta,ksize  );
        blurOp = new ConvolveOp( new Kernel( ksize, ksize, data ) );
      }

      //(re)create the buffers when missing or when the canvas size changed
      if( renderBuffer == null || getWidth( ) != renderBuffer.getWidth( ) || getHeight( ) != renderBuffer.getHeight( ) ) {
        if( !isMacOs ) {
          renderBuffer = new BufferedImage( getWidth( ), getHeight( ), BufferedImage.TYPE_INT_RGB );
          fogBuffer = new BufferedImage( getWidth( ), getHeight( ), BufferedImage.TYPE_INT_RGB );
        } else {
          renderBuffer = new BufferedImage( getWidth( ), getHeight( ), BufferedImage.TYPE_INT_ARGB );
          fogBuffer = new BufferedImage( getWidth( ), getHeight( ), BufferedImage.TYPE_INT_ARGB );
        }
        return true;
      }
      return false;
    }

    public OverviewCanvas( Overview overview, Graph2DView view ) {
      super( view );
      this.overview = overview;
    }
    
    /**
     * Rebuilds the buffers when they were recreated or the content is dirty; otherwise the cached
     * images are reused, which is what the partial repaints from propertyChange rely on.
     */
    public void paintComponent( Graphics g ) {
      if( prepareBuffers( ) || overview.contentDirty ){
        BufferedImage _fogBuffer = fogBuffer;
        BufferedImage _renderBuffer = renderBuffer;
        
        Color fogColor = ( Color ) overview.getClientProperty( "Overview.FogColor" ); //$NON-NLS-1$
        if( fogColor == null ) {
          fogColor = new Color( 0.85f, 0.85f, 0.85f, 0.6f );
        }
        
        if( overview.contentDirty ) {
          // Refits the content before rendering so the buffers show the whole graph at the current
          // size.
          fitContent( );
          overview.contentDirty = false;
        }
        
        // The background is cleared and the clip set explicitly because the image, not the screen,
        // is the paint target.
        Graphics2D gfx = _renderBuffer.createGraphics( );
        try{
          gfx.setColor( getBackground( ) );
          gfx.clearRect( 0, 0, getWidth( ), getHeight( ) );
          gfx.setClip( 0, 0, getWidth( ), getHeight( ) );
          super.paintComponent( gfx );
        } finally {
          gfx.dispose( );
        }
        
        // In the blur style the fog buffer is a blurred copy with the fog color layered on top;
        // otherwise it is a plain copy with the fog layered on top.
        if( "Funky".equals( overview.getClientProperty( "Overview.PaintStyle" ) ) && !isMacOs ){ //$NON-NLS-1$ //$NON-NLS-2$
          blurOp.filter( renderBuffer, fogBuffer );
          gfx = _fogBuffer.createGraphics( );
          try{
            gfx.setColor( fogColor );
            gfx.fillRect( 0, 0, getWidth( ), getHeight( ) );
          } finally {
            gfx.dispose( );
          }
        } else{
          gfx = _fogBuffer.createGraphics( );
          try{
            gfx.drawImage( renderBuffer, 0, 0, null );
            gfx.setColor( fogColor );
            gfx.fillRect( 0, 0, getWidth( ), getHeight( ) );
          } finally {
            gfx.dispose( );
          }
        }
      }
      
      if( overview.contentDirty ) {
        fitContent( );
        overview.contentDirty = false;
      }

      BufferedImage fogBase;
      BufferedImage image;
      
      // By default the whole canvas is fogged and the region shows the sharp image; the Inverse
      // property swaps the two.
      if( Boolean.TRUE.equals( overview.getClientProperty( "Overview.Inverse" ) ) ) {
        fogBase = renderBuffer;
        image = fogBuffer;
      } else {
        fogBase = fogBuffer;
        image = renderBuffer;
      }

      g.drawImage( image, 0, 0, null );

      // Region edges in canvas pixels; the copied area is clamped to the canvas, and nothing more
      // is drawn when the clamped area is empty.
      int left = toViewCoordX( overview.region.rect.x );
      int top = toViewCoordY( overview.region.rect.y );
      int sx = Math.max( 0, left );
      int sy = Math.max( 0, top );
      int right = toViewCoordX( overview.region.rect.getMaxX( ) );
      int bottom = toViewCoordY( overview.region.rect.getMaxY( ) );
      int ex = Math.min( getWidth( ), right );
      int ey = Math.min( getHeight( ), bottom );
      if( ex<sx || ey<sy ) return;
      g.drawImage( fogBase, sx, sy, ex, ey, sx, sy, ex, ey, null );
      
      Color borderColor = ( Color ) overview.getClientProperty( "Overview.BorderColor" ); //$NON-NLS-1$
      if( borderColor == null ) borderColor = Color.lightGray;
      
      g.setColor( borderColor );
      // The border uses the unclamped edges, so it tracks the region even when part of it lies
      // outside the canvas.
      g.drawRect( left, top, right - left, bottom - top );

      if( Boolean.TRUE.equals( overview.getClientProperty( "Overview.AllowZooming" ) ) ) { //$NON-NLS-1$
        g.setColor( Color.darkGray );
        // The 3 by 3 handle is centered on the lower-right corner, where mousePressed checks for a
        // zoom drag.
        g.fillRect( right - 1, bottom - 1, 3, 3 );
      }
    }
  }
}
