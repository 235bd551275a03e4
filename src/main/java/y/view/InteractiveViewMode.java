/*
 * Lets a caller thread block until the user left-clicks anywhere (waitForClick) or clicks a node
 * (getClickedNode), with mouse callbacks waking it. A waiting method sets clickState and waits on
 * this object's monitor; mouseReleasedLeft checks that the release is near the press point and, if
 * the state is satisfied, calls resume to reset IDLE and notify. The waiting methods must run on a
 * thread other than the one delivering mouse events, or no release can arrive.
 */
package y.view;

import y.base.Node;

public class InteractiveViewMode extends ViewMode
{

    /**
     * Press point stored by mousePressedLeft and compared on release to tell a click from a drag.
     */
    double pressX;
    double pressY;

    Node clickedNode;

    boolean pressed;

    private static final int PICKING = 0;
    private static final int WAITING = 1;
    private static final int IDLE = 2;

    private int clickState = IDLE;

    /**
     * Called when the mouse is pressed left.
     */
    public void mousePressedLeft(double x, double y)
    {
        pressX = x;
        pressY = y;
    }

    /**
     * Whether the given point lies less than 2 units away from the last press point.
     */
    private boolean isNearPress( double x, double y )
    {
        double dx = pressX - x;
        double dy = pressY - y;

        // Press at (10,10), release at (11,11) gives distance about 1.41, a click; release at
        // (12,10) gives exactly 2, not a click.
        return (dx * dx) + (dy * dy) <= 0 || Math.sqrt( dx * dx + dy * dy ) < 2;
    }

    private synchronized void resume()
    {
        try
        {
            // Setting IDLE is what ends the wait loops.
            clickState = IDLE;
            notifyAll();
        } catch (Exception ex)
        {
            ex.printStackTrace( System.err );
        }
    }

    /**
     * Called when the left mouse button is released.
     */
    public synchronized void mouseReleasedLeft(double x, double y)
    {
        if (isNearPress( x, y ))
        {
            switch (clickState)
            {
                case PICKING:
                    // A release that hits no node leaves PICKING set, so the caller keeps waiting.
                    HitInfo hi = new HitInfo( view, x, y, true, 4);
                    clickedNode = hi.getHitNode();
                    if (clickedNode != null)
                    {
                        resume();
                    }
                    break;
                case WAITING :
                    resume();
                    break;
                default:
                    //nop
            }
        }
    }

    public synchronized Node getClickedNode()
    {
        clickState = PICKING;
        // The loop re-waits after spurious wakeups until resume or an interrupt sets IDLE.
        while (clickState != IDLE)
        {
            try
            {
                wait();
            } catch (InterruptedException ex)
            {
                // Resets the state, restores the interrupt flag, and reports no node.
                clickState = IDLE;
                Thread.currentThread().interrupt();
                return null;
            } catch (Exception ex)
            {
                System.out.println( "bummer! getClickedNode. " + ex );
            }
        }
        return clickedNode;
    }

    public synchronized void waitForClick()
    {
        clickState = WAITING;
        while (clickState != IDLE)
        {
            try
            {
                wait();
            } catch (InterruptedException ex)
            {
                clickState = IDLE;
                Thread.currentThread().interrupt();
                return;
            } catch (Exception ex)
            {
                ex.printStackTrace( System.err );
            }
        }

    }


}
