package y.view;

import java.awt.geom.Point2D;

import y.base.DataProvider;
import y.base.Edge;
import y.geom.YPoint;
import y.layout.IntersectionCalculator;
import y.layout.NodeLayout;
import y.util.DataProviderAdapter;

/**
 * An intersection calculator that ensures that a line segment starting at the center of the realizer and ending
 * at the intersection with the border of a realizer does not intersect the border again.
 * Some realizer types may have more convex regions and straight line segments, so it may occur that a line starting at the center of the
 * node and ending at the border point intersects the border again. This situation can be remedied with the help of this class.
 * The implementation is rather inefficient in terms of run time, but this suffices whenever you only want to calculate
 * the intersection point(s) of a small number of edges.
 * You may implement a more efficient version on your own, if necessary.
 */
public class NodeRealizerIntersectionCalculator extends DataProviderAdapter implements DataProvider {

  private SegmentIntersectionCalculator calculator;

  /**
   * Creates a new NodeRealizerIntersectionCalculator.
   * @param graph the underlying graph.
   * @param includeSource if true, the edge will be tested for intersections at the source.
   */
  public NodeRealizerIntersectionCalculator( final Graph2D graph, boolean includeSource ) {
    this( graph, true, includeSource );
  }

  /**
   * Creates a new NodeRealizerIntersectionCalculator.
   * @param graph the underlying graph.
   * @param useCenter whether or not the center of the node realizer is used as the start.
   * @param atSource whether or not the intersection on a line segment from source or target should be calculated
   */
  public NodeRealizerIntersectionCalculator( final Graph2D graph, boolean useCenter, boolean atSource ) {
    if ( graph == null ) {
      throw new NullPointerException();
    }
    this.calculator = new SegmentIntersectionCalculator( graph, useCenter, atSource );
  }

  /* (non-Javadoc)
 * @see y.base.DataProvider#get(java.lang.Object)
 */
  public Object get( Object dataHolder ) {
    if ( !(dataHolder instanceof Edge) ) {
      return null;
    }
    Edge edge = (Edge) dataHolder;
    calculator.edge = edge;
    return calculator;
  }

  /**
   * The intersection calculator returned by the {@link #get(Object)} method.
   * This implements the calculation by traversing a line to determine where the end node's border actually intersects this edge.
   * This may not work if the size of the node is too small.
   */
  final static class SegmentIntersectionCalculator implements IntersectionCalculator {
    private Graph2D graph;
    private boolean atSource;
    private boolean fromCenter;
    Edge edge;
    Point2D.Double intersection = new Point2D.Double();

    public SegmentIntersectionCalculator( final Graph2D graph, boolean userCenter, boolean atSource ) {
      this.graph = graph;
      this.atSource = atSource;
      this.fromCenter = userCenter;
    }

    /* (non-Javadoc)
     * @see y.layout.IntersectionCalculator#calculateIntersectionPoint(y.layout.NodeLayout, double, double, double, double)
     */
    public YPoint calculateIntersectionPoint( NodeLayout actualSourceInfo, double sx, double sy, double tx, double ty ) {
      NodeRealizer nr;
      if ( atSource ) {
        nr = graph.getRealizer( edge.source() );
      } else {
        nr = graph.getRealizer( edge.target() );
      }
      final double cx = nr.getCenterX();
      final double cy = nr.getCenterY();
      if ( nr.contains( cx + sx, cy + sy ) ) {
        return null;
      }
      if ( nr.getWidth() != actualSourceInfo.getWidth() || nr.getHeight() != actualSourceInfo.getHeight() ) {
        // size has been modified, do standard calculations
        return null;
      } else {
        // look for intersection by traversing line
        double sx0 = cx + sx - tx * 5;
        double sy0 = cy + sy - ty * 5;
        final double maxr = 10 + Math.max( nr.getWidth(), nr.getHeight() ) * 1.0d;
        double mx = sx0;
        double my = sy0;
        double r = 0;
        while ( r < maxr * 2 ) {
          double x = sx0 + tx * r;
          double y = sy0 + ty * r;
          if ( nr.contains( x, y ) ) {
            mx = x;
            my = y;
            sx0 = mx - tx * 2;
            sy0 = my - ty * 2;
            break;
          } else {
            r += 1;
          }
        }
        if ( nr.contains( mx, my ) ) {
          if ( nr.findIntersection( mx, my, sx0, sy0, intersection ) ) {
            return new YPoint( intersection.x - cx, intersection.y - cy );
          } else {
            return new YPoint( sx, sy );
          }
        } else {
          if ( fromCenter ) {
            if ( nr.findIntersection( cx, cy, sx0, sy0, intersection ) ) {
              return new YPoint( intersection.x - cx, intersection.y - cy );
            } else {
              return new YPoint( sx, sy );
            }
          } else {
            return null;
          }
        }
      }
    }
  }

}
