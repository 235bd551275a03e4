package y.view;

import java.awt.geom.Point2D;

import y.base.Edge;
import y.base.EdgeList;
import y.geom.YPoint;
import y.geom.YVector;

/**
 * A view mode that provides interactive editing of edge paths with
 * orthogonal segments.
 * The functionality of this class is similar to normal bend
 * editing (see {@link y.view.MoveBendsMode}) but the routing is restricted
 * to orthogonal segments.
 * When the dragged bend comes close to a snap coordinate
 * then it is fixed to that coordinate.
 * Bends are inserted or removed automatically as necessary.
 */
public class OrthogonalMoveBendsMode extends ViewMode {

  /**
   * The bend that is currently relocated.
   */
  private Bend draggedBend;
  private boolean prevBendHorizontal;
  private boolean nextBendHorizontal;
  private boolean horizontalFirst;


  private double[] xSnapValues = new double[0];
  private double[] ySnapValues = new double[0];
  private double snapEpsilon = 5.0d;
  private Bend nextBend;
  private Bend prevBend;


  /**
   * Returns true iff bends are added automatically at mouse clicks on edges.
   */
  public boolean isAutoBendInsertionEnabled() {
    return autoBendInsertionEnabled;
  }

  /**
   * Modifies the value that determines whether bends can be added automatically at mouse clicks on edges.
   * @param autoBendInsertionEnabled
   */
  public void setAutoBendInsertionEnabled( boolean autoBendInsertionEnabled ) {
    this.autoBendInsertionEnabled = autoBendInsertionEnabled;
  }

  /**
   * Returns whether or not moved bends are selected.
   * By default bends are selected upon creation.
   */
  public boolean isBendSelectionEnabled() {
    return bendSelectionEnabled;
  }

  /**
   * Sets the flag that determines whether moved bends are selected.
   */
  public void setBendSelectionEnabled( boolean flag ) {
    this.bendSelectionEnabled = flag;
  }

  public double getSnapEpsilon() {
    return snapEpsilon;
  }

  public void setSnapEpsilon( double snapEpsilon ) {
    this.snapEpsilon = snapEpsilon;
  }

  /**
   * Overwritten to detect the bend to relocate.
   * Depending on the current state of this mode either a new bend
   * is added or an existing one is moved.
   * Overwrite the initDrag() method to change the activity of this method.
   * @param x X-Coordinate of the mouse location.
   * @param y Y-Coordinate of the mouse location.
   * @see ViewMode#mousePressedLeft(double, double)
   */
  public void mousePressedLeft( double x, double y ) {
    HitInfo hitInfo = getHitInfo( x, y );
    draggedBend = null;
    draggedRealizer = null;
    nextBend = null;
    prevBend = null;
    xSnapValues = new double[0];
    ySnapValues = new double[0];
    dragRange = new MinMax();
    if ( hitInfo.getHitBend() != null ) {
      //bend selected for dragging
      final Bend hitBend = hitInfo.getHitBend();
      getGraph2D().backupRealizers( new EdgeList( hitBend.getEdge() ).edges() );
      draggedBend = initDrag( getGraph2D().getRealizer( hitBend.getEdge() ), hitBend );
      if ( draggedBend != null ) {
        draggedRealizer = getGraph2D().getRealizer( draggedBend.getEdge() );
        int bendIndex = 0;
        for ( int i = 0; i < draggedRealizer.bendCount(); i++ ) {
          if ( draggedRealizer.getBend( i ) == draggedBend ) {
            bendIndex = i;
            break;
          }
        }
        dragRange = getMinMax( draggedRealizer, draggedBend, bendIndex );
        updateSnapValues( draggedRealizer, bendIndex );
      }
    } else {
      //last try is to select an edge to insert a new bend
      Edge hitEdge = hitInfo.getHitEdge();
      if ( hitEdge != null ) {
        getGraph2D().backupRealizers( new EdgeList( hitEdge ).edges() );
        draggedBend = initDrag( getGraph2D().getRealizer( hitEdge ), x, y );
        draggedRealizer = draggedBend != null ? getGraph2D().getRealizer( draggedBend.getEdge() ) : null;
      }
    }

    if ( draggedBend == null ) {
      reactivateParent();
    } else {
      setEditing( true );
    }
  }

  /**
   * Returns the currently edited bend.
   */
  protected Bend getBend() {
    return draggedBend;
  }

  /**
   * Returns the currently edited realizer.
   */
  protected EdgeRealizer getRealizer() {
    return draggedRealizer;
  }

  private MinMax dragRange;

  /**
   * Returns the currently applied min-max value for the dragged bend.
   * @return the currently applied min-max value for the dragged bend.
   */
  protected MinMax getMinMax() {
    return dragRange;
  }

  /**
   * Gets the minimum and maximum bounds for dragging the specified bend.
   */
  protected MinMax getMinMax( EdgeRealizer realizer, Bend bend, int bendIndex ) {
    nextBend = null;
    prevBend = null;
    MinMax m = new MinMax();
    if ( bendIndex == 0 ) {
      YPoint p = getGraph2D().getSourcePointAbs( realizer.getEdge() );
      double xx = bend.getX() - p.x;
      double yy = bend.getY() - p.y;
      if ( horizontalFirst ) {
        m.setY( p.getY() );
      } else {
        m.setX( p.getX() );
      }
    }
    if ( bendIndex == realizer.bendCount() - 1 ) {
      YPoint p = getGraph2D().getTargetPointAbs( realizer.getEdge() );
      double xx = bend.getX() - p.x;
      double yy = bend.getY() - p.y;
      if ( (bendIndex % 2) == 1 ? horizontalFirst : !horizontalFirst ) {
        m.setY( p.getY() );
      } else {
        m.setX( p.getX() );
      }
    }
    return m;
  }

  private void updateSnapValues( EdgeRealizer realizer, int bendIndex ) {
    double xv = Double.POSITIVE_INFINITY;
    double xv2 = Double.POSITIVE_INFINITY;
    double yv = Double.POSITIVE_INFINITY;
    double yv2 = Double.POSITIVE_INFINITY;

    prevBend = null;
    nextBend = null;
    if ( bendIndex > 0 ) {
      prevBend = realizer.getBend( bendIndex - 1 );
      YPoint p = pointAt( realizer, bendIndex - 1 );
      if ( (bendIndex % 2) == 1 ? horizontalFirst : !horizontalFirst ) {
        prevBendHorizontal = false;
        xv = p.x; //vertical line
        yv = p.y;
      } else {
        prevBendHorizontal = true;
        yv = p.y; //horizontal line
        xv = p.x;
      }
    }
    if ( bendIndex < realizer.bendCount() - 1 ) {
      nextBend = realizer.getBend( bendIndex + 1 );
      YPoint p = new YPoint( Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY );
      if ( bendIndex < realizer.bendCount() + 3 ) {
        p = pointAt( realizer, bendIndex + 3 );
      }
      if ( (bendIndex % 2) == 1 ? !horizontalFirst : horizontalFirst ) {
        nextBendHorizontal = false;
        xv2 = p.x; //vertical line
        yv2 = p.y;
      } else {
        nextBendHorizontal = true;
        xv2 = p.x;
        yv2 = p.y;

      }
    }
    xSnapValues = new double[]{xv, xv2};
    ySnapValues = new double[]{yv, yv2};
  }

  /**
   * Calculates a drag item for initializing a relocating
   * operation with the given bend and tests if it's within to close proximity
   * to an existing bend.
   * Overwrite this method to change the functionality for
   * creation / selecting bends for draging.
   * By default this handles only the merging of the given bend
   * with an existing bend in close proximity. <br>
   * @param realizer the affected edge realizer
   * @param bend     the selected bend.
   * @return the actual dragged bend, or null if no bend can be drag with the given bend.
   * @see #initDrag(EdgeRealizer,double,double)
   */
  protected Bend initDrag( EdgeRealizer realizer, Bend bend ) {
    double bx = view.toWorldCoordX( lastPressEvent.getX() );
    double by = view.toWorldCoordY( lastPressEvent.getY() );
    horizontalFirst = normalizeBends( realizer );

    Bend hitBend = realizer.firstBend();
    double value = Double.MAX_VALUE;
    double tmpp;
    Bend tmpb;
    for ( int i = 0; i < realizer.bendCount(); i++ ) {
      tmpb = realizer.getBend( i );
      tmpp = YPoint.distance( bx, by, tmpb.getX(), tmpb.getY() );
      if ( tmpp < value ) {
        value = tmpp;
        hitBend = tmpb;
      }
    }
    if ( value < 1.0 * 10 ) {
      bend = hitBend;
    } else {
      int segNr = realizer.containsSeg( bx, by );
      if ( segNr > 0 ) {
        if ( segNr > realizer.bendCount() - 1 ) {
          bend = realizer.appendBend( realizer.lastBend().getX(),
                                      realizer.lastBend().getY() );
          realizer.appendBend( realizer.lastBend().getX(),
                               realizer.lastBend().getY() );
        } else {
          Bend tmp = realizer.getBend( segNr );
          bend = realizer.createBend( tmp.getX(), tmp.getY(), tmp, 1 );
          realizer.createBend( tmp.getX(), tmp.getY(), tmp, 1 );
        }
      }
    }
    if ( bend != null && bendSelectionEnabled ) {
      bend.setSelected( true );
    }
    getGraph2D().updateViews();

    return bend;
  }

  /**
   * Calculates a drag item for initializing a relocating
   * operation with the given point and tests if it's within to close proximity
   * to an existing bend.
   * Overwrite this method to change the functionality for
   * creation / selecting bends for dragging.
   * @param realizer the affected edge realizer
   * @param xx the x-coordinate of the mouse location.
   * @param yy the y-coordinate of the mouse location.
   * @return the actual dragged bend, or null if no bend can be drag with the given bend.
   * @see #initDrag(EdgeRealizer,Bend)
   */
  protected Bend initDrag( EdgeRealizer realizer, double xx, double yy ) {
    double nextNextX = Double.POSITIVE_INFINITY;
    double nextNextY = Double.POSITIVE_INFINITY;
    double prevPrevX = Double.POSITIVE_INFINITY;
    double prevPrevY = Double.POSITIVE_INFINITY;

    horizontalFirst = normalizeBends( realizer );

    Bend bend = null;
    Bend prev = null;
    int segNr = realizer.containsSeg( xx, yy );
    xx = getGridX( xx );
    yy = getGridY( yy );

    boolean evenSeg = (segNr % 2) == 0;
    final boolean horiz = horizontalFirst == evenSeg;

    if ( segNr >= 1 ) {
      if ( segNr > realizer.bendCount() ) {
        if ( autoBendInsertionEnabled || isModifierPressed( lastPressEvent ) ) {
          YPoint p = pointAt( realizer, realizer.bendCount() + 2 );
          if ( !horiz ) {
            bend = realizer.appendBend( xx, p.y );
            realizer.appendBend( xx, p.y );
            prev = realizer.getBend( indexOfBend( realizer, bend ) - 1 );
          } else {
            bend = realizer.appendBend( p.x, yy );
            realizer.appendBend( p.x, yy );
            prev = realizer.getBend( indexOfBend( realizer, bend ) - 1 );
          }
        }
      } else {
        Bend tmp = realizer.getBend( segNr - 1 );
        if ( !isModifierPressed( lastPressEvent ) && !(segNr == 1 && autoBendInsertionEnabled) ) {
          if ( segNr > 1 ) {
            bend = tmp;
            prev = realizer.getBend( segNr - 2 );
          }
        } else {
          if ( segNr == 1 ) {
            YPoint p = pointAt( realizer, segNr );
            if ( !horiz ) {
              realizer.createBend( xx, p.y, tmp, 1 );
              bend = realizer.createBend( xx, p.y, tmp, 1 );
              prev = tmp;
            } else {
              realizer.createBend( p.x, yy, tmp, 1 );
              bend = realizer.createBend( p.x, yy, tmp, 1 );
              prev = tmp;
            }
          } else {
            YPoint p = pointAt( realizer, segNr );
            if ( !horiz ) {
              bend = realizer.createBend( xx, p.y, tmp, 1 );
              realizer.createBend( xx, p.y, tmp, 1 );
              prev = realizer.getBend( indexOfBend( realizer, bend ) - 1 );
            } else {
              bend = realizer.createBend( p.x, yy, tmp, 1 );
              realizer.createBend( p.x, yy, tmp, 1 );
              prev = realizer.getBend( indexOfBend( realizer, bend ) - 1 );
            }
          }
        }
      }
    }
    if ( bend != null ) {
      if ( bendSelectionEnabled ) {
        bend.setSelected( true );
      }
      final int bendIndex = indexOfBend( realizer, bend );
      final int prevIndex = indexOfBend( realizer, prev );
      MinMax bMinMax = getMinMax( realizer, bend, bendIndex );
      MinMax pMinMax = getMinMax( realizer, prev, prevIndex );
      MinMax mm = new MinMax( Math.max( bMinMax.getMinX(), pMinMax.getMinX() ),
                              Math.min( bMinMax.getMaxX(), pMinMax.getMaxX() ),
                              Math.max( bMinMax.getMinY(), pMinMax.getMinY() ),
                              Math.min( bMinMax.getMaxY(), pMinMax.getMaxY() ) );
      dragRange = mm;

      if ( prevIndex > bendIndex ) {
        nextBend = prev;
        prevBend = null;
      } else {
        nextBend = null;
        prevBend = prev;
      }
      if ( nextBend != null ) {
        prevBend = null;
        nextBendHorizontal = !horiz;
        YPoint p = new YPoint( Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY );
        if ( bendIndex < realizer.bendCount() + 1 ) {
          p = pointAt( realizer, bendIndex + 2 );
        }
        YPoint pp = new YPoint( Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY );
        if ( bendIndex < realizer.bendCount() + 3 ) {
          pp = pointAt( realizer, bendIndex + 4 );
        }
        if ( !horiz ) {
          //lock x coordinates
          mm.setX( bend.getX() );
          nextNextY = pp.getY();
          prevPrevY = p.y;
        } else {
          //lock y coordinates
          mm.setY( bend.getY() );
          nextNextX = pp.getX();
          prevPrevX = p.x;
        }
      } else {
        nextBend = null;
        prevBend = prev;
        prevBendHorizontal = !horiz;
        YPoint p = new YPoint( Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY );
        if ( bendIndex < realizer.bendCount() + 1 ) {
          p = pointAt( realizer, bendIndex + 2 );
        }
        YPoint pp = new YPoint( Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY );
        if ( bendIndex > 1 ) {
          pp = pointAt( realizer, bendIndex - 1 );
        }
        if ( !horiz ) {
          //lock x coordinates
          mm.setX( bend.getX() );
          nextNextY = pp.getY();
          prevPrevY = p.y;
        } else {
          //lock y coordinates
          mm.setY( bend.getY() );
          nextNextX = pp.getX();
          prevPrevX = p.x;
        }
      }
    }

    xSnapValues = new double[]{nextNextX, prevPrevX};
    ySnapValues = new double[]{nextNextY, prevPrevY};

    getGraph2D().updateViews();

    return bend;
  }

  private int indexOfBend( EdgeRealizer real, Bend bend ) {
    for ( int i = 0; i < real.bendCount(); i++ ) {
      if ( real.getBend( i ) == bend ) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Relocates the active bend.
   */
  public void mouseDraggedLeft( double x, double y ) {
    if ( draggedBend != null ) {
      relocateBend( draggedRealizer, draggedBend, getGridX( x ), getGridY( y ) );
      getGraph2D().updateViews();
    }
  }

  /**
   * Method called to relocate the active bend during mouse dragged events.
   * This method snaps to the orthogonal "lines" and keeps the active bend within the boundings.<br>
   */
  protected void relocateBend( EdgeRealizer realizer, Bend bend, double x, double y ) {
    Point2D.Double r = new Point2D.Double( x, y );
    if ( lastDragEvent != null && !isModifierPressed( lastDragEvent ) ) {
      snapPoint( r );
    }
    getMinMax().adjust( r );
    draggedBend.setLocation( r.x, r.y );

    adjustNeighborBends( r );
  }

  private void adjustNeighborBends( Point2D.Double r ) {
    if ( nextBend != null ) {
      if ( nextBendHorizontal ) {
        nextBend.setLocation( nextBend.getX(), r.y );
      } else {
        nextBend.setLocation( r.x, nextBend.getY() );
      }
    }
    if ( prevBend != null ) {
      if ( prevBendHorizontal ) {
        prevBend.setLocation( prevBend.getX(), r.y );
      } else {
        prevBend.setLocation( r.x, prevBend.getY() );
      }
    }
  }

  protected void snapPoint( final Point2D.Double r ) {
    double minDist = snapEpsilon;
    for ( int n = 0; n < xSnapValues.length; n++ ) {
      double hv = xSnapValues[ n ];

      if ( Math.abs( r.x - hv ) < minDist ) {
        minDist = Math.abs( r.x - hv );

        r.x = hv;
      }
    }
    minDist = snapEpsilon;
    for ( int n = 0; n < ySnapValues.length; n++ ) {
      double hv = ySnapValues[ n ];

      if ( Math.abs( r.y - hv ) < minDist ) {
        minDist = Math.abs( r.y - hv );

        r.y = hv;
      }
    }
  }

  /**
   * Stops relocating the active bend.
   */
  public void mouseReleasedLeft( double x, double y ) {
    super.mouseReleasedLeft( x, y );
    if ( draggedBend != null ) {
      x = getGridX( x );
      y = getGridY( y );
      relocateBend( draggedRealizer, draggedBend, x, y );
      dragFinished( draggedBend, x, y );
      getGraph2D().updateViews();
      setEditing( false );
      reactivateParent();
    }
  }

  private static YPoint pointAt( EdgeRealizer realizer, int i ) {
    Graph2D g = (Graph2D) realizer.getEdge().getGraph();
    if ( i < 1 ) {
      return g.getSourcePointAbs( realizer.getEdge() );
    } else if ( i > realizer.bendCount() ) {
      return g.getTargetPointAbs( realizer.getEdge() );
    } else {
      Bend bend = realizer.getBend( i - 1 );
      return new YPoint( bend.getX(), bend.getY() );
    }
  }

  /**
   * Gets rid of degenerate bend points and arranges the remaining bends
   * so that the edge path consists of alternating horizontal and vertical segments.
   * @return whether the first segment of the path is horizontal.
   */
  public static boolean normalizeBends( EdgeRealizer realizer ) {
    int pCount = removeDuplicateBends( realizer, realizer.bendCount() + 2 );
    if ( pCount > 2 ) {
      YPoint end = pointAt( realizer, pCount - 1 );
      double dist = YPoint.distance( pointAt( realizer, pCount - 2 ), end );
      while ( dist < MIN_SEGMENT_LENGTH && pCount > 2 ) {
        realizer.removeBend( realizer.lastBend() );
        pCount--;
        dist = YPoint.distance( pointAt( realizer, pCount - 2 ), end );
      }
    }
    if ( pCount > 2 ) {
      YPoint start = pointAt( realizer, 0 );
      double dist = YPoint.distance( pointAt( realizer, 1 ), start );
      while ( dist < 3 && pCount > 2 ) {
        realizer.removeBend( realizer.firstBend() );
        pCount--;

        dist = YPoint.distance( pointAt( realizer, 1 ), start );
      }
    }

    YPoint start = pointAt( realizer, 0 );
    YPoint end = pointAt( realizer, 1 );
    YVector v = new YVector( end, start );
    boolean wantHoriz = Math.abs( v.getY() ) > Math.abs( v.getX() );
    boolean startedHoriz = !wantHoriz;

    if ( pCount > 2 ) {
      Bend newExtra = realizer.firstBend();
      if ( wantHoriz ) {
        newExtra.setLocation( start.x, newExtra.getY() );
      } else {
        newExtra.setLocation( newExtra.getX(), start.y );
      }
      start = new YPoint( newExtra.getX(), newExtra.getY() );
      wantHoriz = !wantHoriz;
    }


    for ( int i = 1; i < realizer.bendCount(); i++ ) {
      final Bend bend = realizer.getBend( i );
      end = new YPoint( bend.getX(), bend.getY() );

      v = new YVector( end, start );

      if (
          (  v.getY() == 0 && wantHoriz ) ||
          ( v.getX() == 0 && !wantHoriz )
          ) {
        realizer.removeBend( realizer.getBend( i - 1 ) );
        start = end;
        pCount--;
        i--;
      } else {
        boolean isHoriz = Math.abs( v.getY() ) > Math.abs( v.getX() );
        if ( isHoriz != wantHoriz ) {
          Bend newBend = realizer.createBend( 0, 0, bend, 1 );
          pCount++;
          i++;
          if ( wantHoriz ) {
            newBend.setLocation( start.x, bend.getY() );
          } else {
            newBend.setLocation( bend.getX(), start.y );
          }
          start = new YPoint( bend.getX(), bend.getY() );
          wantHoriz = !wantHoriz;
        }
        if ( wantHoriz ) {
          bend.setLocation( start.x, bend.getY() );
        } else {
          bend.setLocation( bend.getX(), start.y );
        }
        start = new YPoint( bend.getX(), bend.getY() );
        wantHoriz = !wantHoriz;
      }
    }

    YPoint lastStart = pointAt( realizer, pCount - 2 );
    YPoint lastEnd = pointAt( realizer, pCount - 1 );
    v = new YVector( lastEnd, lastStart );

    if ( ( v.getY() == 0 && wantHoriz ) ||
         ( v.getX() == 0 && !wantHoriz && pCount > 2 ) ) {
      realizer.removeBend( realizer.lastBend() );
      pCount--;
      lastStart = pointAt( realizer, pCount - 2 );
      v = new YVector( lastEnd, lastStart );
    }

    double realDist = v.length();
    while ( realDist < MIN_SEGMENT_LENGTH && realizer.bendCount() > 0 ) {
      realizer.removeBend( realizer.lastBend() );
      pCount--;
      lastStart = pointAt( realizer, pCount - 2 );
      lastEnd = pointAt( realizer, pCount - 1 );
      v = new YVector( lastEnd, lastStart );
      realDist = v.length();
      wantHoriz = !wantHoriz;
    }

    if ( realizer.bendCount() == 0 ) {
      if ( lastStart.x == lastEnd.x || lastStart.y == lastEnd.y ) {
        return startedHoriz;
      } else {
        if ( Math.abs( v.getX() ) < Math.abs( v.getY() ) ) {
          final double x = ( lastStart.y + lastEnd.y ) * 0.5d;
          realizer.appendBend( lastStart.x, x );
          realizer.appendBend( lastEnd.x, x );
          pCount++;
          return false;
        } else {
          final double x = ( lastStart.x + lastEnd.x ) * 0.5d;
          realizer.appendBend( x, lastStart.y );
          realizer.appendBend( x, lastEnd.y );
          pCount++;
          return true;
        }
      }
    } else {

      if ( !( v.getY() == 0 || v.getX() == 0 ) ) {
        if ( !wantHoriz ) {
          realizer.lastBend().setLocation( lastStart.x, lastEnd.getY() );
        } else {
          realizer.lastBend().setLocation( lastEnd.getX(), lastStart.y );
        }
      }

    }
    return startedHoriz;
  }

  private static final double MIN_SEGMENT_LENGTH = 3.0d;

  /**
   * Removes duplicate bends from the realizer.
   */
  public static int removeDuplicateBends( EdgeRealizer er, int pCount ) {
    for ( int i = 1; i < pCount - 1; i++ ) {
      if ( pointAt( er, i ).equals( pointAt( er, i - 1 ) ) ) {
        er.removeBend( er.getBend( i - 1 ) );
        pCount--;
        i--;
      }
    }
    if ( pCount > 2 && pointAt( er, pCount - 1 ).equals( pointAt( er, pCount - 2 ) ) ) {
      er.removeBend( er.getBend( pCount - 3 ) );
      pCount--;
    }
    return pCount;
  }

  /**
   * Called when a dragging operation is closed, i.e.
   * called from <code>mouseReleasedLeft()</code>.
   * Overwrite this method to change the functionality if necessary.
   * @see ViewMode#mouseReleasedLeft(double,double)
   */
  protected void dragFinished( Bend hitBend, double x, double y ) {
    removeDuplicates( draggedRealizer );
    draggedBend = null;
    draggedRealizer = null;
  }

  protected void removeDuplicates( EdgeRealizer realizer ) {
    while ( realizer.bendCount() > 0 && pointAt( realizer, 0 ).equals( pointAt( realizer, 1 ) ) ) {
      realizer.removeBend( realizer.firstBend() );
    }
    while ( realizer.bendCount() > 0 && pointAt( realizer, realizer.bendCount() ).equals( pointAt( realizer, realizer.bendCount() + 1 ) ) ) {
      realizer.removeBend( realizer.lastBend() );
    }

    for ( int i = 1; i < realizer.bendCount(); i++ ) {
      if ( pointAt( realizer, i ).equals( pointAt( realizer, i + 1 ) ) ) {
        realizer.removeBend( realizer.getBend( i ) );
        realizer.removeBend( realizer.getBend( i - 1 ) );
        i--;
      }
    }
  }

  private EdgeRealizer draggedRealizer;
  private boolean bendSelectionEnabled = true;
  private boolean autoBendInsertionEnabled = true;


  /**
   * A helper class that models a min-max range.
   */
  public static class MinMax {
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;

    /**
     * Creates a min-max restriction with no restrictions.
     */
    public MinMax() {
      this( -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE );
    }

    /**
     * Creates a min-max restriction with the given contents.
     */
    public MinMax( double mX, double xM, double mY, double yM ) {
      minX = mX;
      maxX = xM;
      minY = mY;
      maxY = yM;
    }

    /**
     * Returns the current minimum X value.
     */
    public double getMinX() {
      return minX;
    }

    /**
     * Returns the current maximum X value.
     */
    public double getMaxX() {
      return maxX;
    }

    /**
     * Returns the current minimum Y value.
     */
    public double getMinY() {
      return minY;
    }

    /**
     * Returns the current maximum Y value.
     */
    public double getMaxY() {
      return maxY;
    }

    public void setMinX( double minX ) {
      this.minX = minX;
    }

    public void setMaxX( double maxX ) {
      this.maxX = maxX;
    }

    public void setMinY( double minY ) {
      this.minY = minY;
    }

    public void setMaxY( double maxY ) {
      this.maxY = maxY;
    }

    /**
     * Snaps the point to the current restrictions.
     * @param p the point to adjust.
     */
    public void adjust( Point2D p ) {
      if ( p.getX() > getMaxX() ) {
        p.setLocation( getMaxX(), p.getY() );
      }
      if ( p.getX() < getMinX() ) {
        p.setLocation( getMinX(), p.getY() );
      }
      if ( p.getY() > getMaxY() ) {
        p.setLocation( p.getX(), getMaxY() );
      }
      if ( p.getY() < getMinY() ) {
        p.setLocation( p.getX(), getMinY() );
      }
    }

    /**
     * Sets the range to hold y values with only the given value.
     */
    public void setY( double val ) {
      setMinY( val );
      setMaxY( val );
    }

    /**
     * Sets the range to hold x values with only the given value.
     */
    public void setX( double val ) {
      setMinX( val );
      setMaxX( val );
    }
  }
}
