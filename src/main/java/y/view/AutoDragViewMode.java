/*
 * Scrolls the view while the user drags the mouse inside the canvas's autoscroll border.
 * mouseDragged measures how far the pointer has moved into that border. setAutoDrag stores that
 * offset and the drag event in a shared listener, then starts or stops a Swing timer. Each timer
 * tick shifts the view point and re-dispatches the last drag as a fresh MOUSE_DRAGGED event.
 * Pressing, releasing, clicking or leaving the canvas stops the scrolling, and dispose stops the
 * timer for good.
 */
package y.view;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.dnd.Autoscroll;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.Timer;

/**
 * Base class for various view modes that need functionality 
 * for automatically moving the graph in one direction as long as the 
 * user positions the mouse in an appropriate area, e.g. near the 
 * canvas component's borders, while pressing a mouse button.
 * <br>
 * Instances of this class start a timer that updates the graph's
 * position periodically so that it scrolls out of the view range
 * into a specific direction.
 */
public class AutoDragViewMode extends ViewMode {
  /** 
   * Timer used for auto drag. 
   */
  private Timer timer;

  /**
   * Holds the state shared between setAutoDrag and the timer ticks: the offsets and the last drag
   * event. It is null after dispose, which turns setAutoDrag into a no-op.
   */
  private AutoDragListener listener;
  
  /**
   * Indicates if drag events have to be created without the mouse button
   * and timestamp, because the full constructor is not available.
   */
  private static boolean useFallbackEvent = false;

  
  /**
   * Initializes a new <code>AutoDragViewMode</code> instance.
   */
  public AutoDragViewMode() {
    setGrabFocusEnabled(false);
    listener = new AutoDragListener();
  }


  /**
   * Returns the view's canvas component as {@link Autoscroll}.
   */
  Autoscroll getAutoscroll() {
    // Casts without checking, so a canvas component that does not implement Autoscroll causes a
    // ClassCastException on the first drag.
    return (Autoscroll) view.getCanvasComponent();
  }


  /**
   * Cleans up this view mode instance.
   */
  public void dispose() {
    // Clearing the listener makes later setAutoDrag calls return early, so the timer cannot be
    // restarted after disposal.
    if (view != null) {
      view = null;
      listener = null;
    }

    if (timer != null) {
      timer.stop();
      timer = null;
    }
  }


  /**
   * Sets the autoscrolling direction in which that graph is moved automatically.
   * A direction of (0, 0) stops the automatic movement.
   */
  public void setAutoDrag(int dx, int dy, MouseEvent lastEvent) {
    if (listener == null) {
      return;
    }

    // An offset of zero on both axes means the pointer is inside the inner area, so no scrolling
    // is needed.
    boolean isAutoDrag = !(dx == 0 && dy == 0);

    listener.deltaX = dx;
    listener.deltaY = dy;
    listener.lastEvent = lastEvent;

    if (isAutoDrag) {
      if (timer == null) {
        // The timer is created once and reused. It waits 200 ms, then fires every 100 ms, and
        // because coalescing is off, queued ticks are not merged into one.
        timer = new Timer(100, listener);
        timer.setCoalesce(false);
        timer.setInitialDelay(200);
      }
      
      // The timer is restarted only when it is stopped, so further drags inside the border only
      // update the deltas and do not reset the initial delay.
      if (!timer.isRunning()) {
        timer.restart();
      }
    } else {
      if ((timer != null) && timer.isRunning()) {
        timer.stop();
      }
    }
  }


  /**
   * @see MouseListener#mouseExited(MouseEvent)
   */
  public void mouseExited(MouseEvent e) {
    // Every button event or exit ends auto-scrolling, so only a continuous drag keeps it running.
    setAutoDrag(0, 0, null);
  }


  /**
   * @see MouseListener#mouseClicked(MouseEvent)
   */
  public void mouseClicked(MouseEvent e) {
    setAutoDrag(0, 0, null);
  }


  /**
   * @see MouseListener#mousePressed(MouseEvent)
   */
  public void mousePressed(MouseEvent e) {
    setAutoDrag(0, 0, null);
  }


  /**
   * @see MouseListener#mouseReleased(MouseEvent)
   */
  public void mouseReleased(MouseEvent e) {
    setAutoDrag(0, 0, null);
  }


  /**
   * @see MouseMotionListener#mouseDragged(MouseEvent)
   */
  public void mouseDragged(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();
    Dimension size = view.getCanvasSize();

    int dx = 0;
    int dy = 0;

    Insets insets = getAutoscroll().getAutoscrollInsets();

    // The offset grows with how far the pointer lies past the inset edge. With a left inset of 20
    // and x = 5, dx = -15; with width 500, a right inset of 20 and x = 495, dx = 15.
    if (x < insets.left) {
      dx = x - insets.left;
    } else if (x > (size.width - insets.right)) {
      dx = x - (size.width - insets.right);
    }

    if (y < insets.top) {
      dy = y - insets.top;
    } else if (y > (size.height - insets.bottom)) {
      dy = y - (size.height - insets.bottom);
    }

    setAutoDrag(dx, dy, e);
  }

  final class AutoDragListener implements ActionListener {
    MouseEvent lastEvent;
    int deltaX;
    int deltaY;
    
    /**
     * Invoked by the Timer when it sends out an Action event.
     * Moves the view and redispatches the last drag event.
     * @param e the timer event, whose timestamp is used for the drag event.
     */
    public void actionPerformed(ActionEvent e) {
      // The view is null after dispose, so a tick that is already queued does nothing.
      if (view != null) {
        Point2D viewPoint = view.getViewPoint2D();
  
        double zoom = view.getZoom();
  
        // Moves by delta / (3 * zoom) world units, so on-screen speed does not depend on zoom. For
        // example, dx = 15 at zoom 0.5 gives 10 world units, which is 5 pixels per tick.
        view.setViewPoint2D(
          viewPoint.getX() + (deltaX / (zoom * 3)),
          viewPoint.getY() + (deltaY / (zoom * 3)));
  
        view.updateView();

        if(lastEvent != null){
          MouseEvent me = null;

          // This constructor takes the mouse button and the tick's timestamp. If it is missing at
          // runtime, a LinkageError sets the static flag, and every instance then uses the shorter
          // constructor.
          if(!useFallbackEvent){
            try{
              me = new MouseEvent(
                view.getCanvasComponent(),
                MouseEvent.MOUSE_DRAGGED,
                e.getWhen(),
                lastEvent.getModifiers(),
                lastEvent.getX(),
                lastEvent.getY(),
                lastEvent.getClickCount(),
                lastEvent.isPopupTrigger(),
                lastEvent.getButton());
              
            }catch(LinkageError ex){
              useFallbackEvent = true;
            }
          }
          
          // The fallback event carries neither button nor timestamp; its time is always 0.
          if(useFallbackEvent){
            me = new MouseEvent(
              view.getCanvasComponent(),
              MouseEvent.MOUSE_DRAGGED,
              0L,
              lastEvent.getModifiers(),
              lastEvent.getX(),
              lastEvent.getY(),
              lastEvent.getClickCount(),
              lastEvent.isPopupTrigger());
          }
          
          // Delivers a synthetic drag at the unchanged pointer position, so listeners on the
          // canvas can react to the graph having moved beneath the pointer.
          view.getCanvasComponent().dispatchEvent(me);
        }
      }
    }
  }
}
