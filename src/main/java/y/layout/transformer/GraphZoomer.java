/*
 * Moves node centers outward or inward around a focus point to magnify one region of a layout.
 * Each Zoom rewrites a point in place; doLayout feeds every node center through all registered
 * zooms in the order they were added, while the static helpers apply a single zoom. Both zoom
 * kinds map a distance d from the center in three bands: d times factor inside innerRadius, a
 * quadratic bend between the radii, and a constant shift beyond outerRadius. Only node centers are
 * rewritten; edge points and node sizes stay as they are.
 */
package y.layout.transformer;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import y.base.NodeCursor;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.Layouter;

/**
 * This class provides methods to zoom in or zoom out a graph layout.
 */
public class GraphZoomer
        implements Layouter {

    /**
     * Zoom instances filled by the add methods and run in insertion order, so each zoom sees
     * positions already moved by the earlier ones.
     */
    private List zooms;

    public static interface Zoom {

        /**
         * Implementations overwrite the coordinates of p instead of returning a new point.
         */
        public void modifyPosition( Point2D.Double p );

    }

    private static final class RadialZoom implements Zoom {

        private YPoint center;

        private double innerRadius;
        private double outerRadius;

        private double factor;

        private double curvature;
        private double linearOffset;
        private double yScale;

        public RadialZoom( YPoint center,
                           double innerRadius, double outerRadius,
                           double factor ) {
            // A yScale of 1 makes the zoom region circular.
            this( center, innerRadius, outerRadius, 1, factor );
        }

        public RadialZoom( YPoint center,
                           double innerRadius, double outerRadius,
                           double yScale,
                           double factor ) {
            this.center = center;
            this.innerRadius = innerRadius;
            this.outerRadius = outerRadius;
            this.factor = factor;
            this.yScale = yScale;
            // Chosen so the slope of d*factor - (d-inner)^2*curvature equals 1 at outerRadius.
            // Example: factor 3, inner 10, outer 20 gives curvature 2/20 = 0.1.
            this.curvature = ( factor - 1 ) / ( 2 * ( outerRadius - innerRadius ) );
            // Zoomed radius at outerRadius, which keeps the outer band continuous with the middle
            // one; with the numbers above it is 60 - 0.1*100 = 50, so a radius of 30 maps to 50 +
            // 30 - 20 = 60.
            this.linearOffset =
                    factor * outerRadius - curvature * ( outerRadius - innerRadius ) * ( outerRadius - innerRadius );
        }

        public void modifyPosition( Point2D.Double p ) {
            double relativeX = p.x - center.x;
            double relativeY = ( p.y - center.y ) / yScale;
            double radius = Math.sqrt( relativeX * relativeX + relativeY * relativeY );

            // The center itself stays put, and this also keeps the division by radius below from
            // dividing by zero.
            if ( radius == 0 ) {
                return;
            }

            double zoomedRadius;

            if ( radius < innerRadius ) {
                zoomedRadius = radius * factor;
            } else if ( radius < outerRadius ) {
                // Example with the numbers above: radius 15 gives 45 - 25*0.1 = 42.5.
                zoomedRadius = radius * factor
                               - ( radius - innerRadius ) * ( radius - innerRadius ) * curvature;
            } else {
                zoomedRadius = linearOffset + radius - outerRadius;
            }

            // The point moves along its ray from the center, scaled by zoomedRadius/radius, so its
            // direction is kept.
            p.x = center.x + relativeX * zoomedRadius / radius;
            p.y = center.y + yScale * relativeY * zoomedRadius / radius;
        }

    }

    private static final class RectangularZoom implements Zoom {

        private YPoint center;

        private double innerRadius;
        private double outerRadius;

        private double factor;

        private double curvature;
        private double linearOffset;

        private double yScale;

        public RectangularZoom( YPoint center,
                                double innerRadius, double outerRadius,
                                double yScale,
                                double factor ) {
            this.center = center;
            this.innerRadius = innerRadius;
            this.outerRadius = outerRadius;
            this.yScale = yScale;
            this.factor = factor;
            // Same slope-matching values as in RadialZoom, here applied to each axis on its own.
            this.curvature = ( factor - 1 ) / ( 2 * ( outerRadius - innerRadius ) );
            this.linearOffset =
                    factor * outerRadius - curvature * ( outerRadius - innerRadius ) * ( outerRadius - innerRadius );
        }

        public void modifyPosition( Point2D.Double p ) {
            double relativeX = p.x - center.x;
            double relativeY = p.y - center.y;

            double absX = Math.abs( relativeX );

            double zoomedX;

            // x and y are zoomed independently, so squares around the center map to rectangles
            // rather than circles.
            if ( absX == 0 ) {
                zoomedX = 0;
            } else if ( absX < innerRadius ) {
                zoomedX = absX * factor;
            } else if ( absX < outerRadius ) {
                zoomedX = absX * factor - ( absX - innerRadius ) * ( absX - innerRadius ) * curvature;
            } else {
                zoomedX = linearOffset + absX - outerRadius;
            }
            // The sign of the offset is restored; a relativeX of 0 takes the negative branch but
            // zoomedX is 0 there.
            p.x = center.x + ( ( relativeX > 0 ) ? zoomedX : -zoomedX );

            double absY = Math.abs( relativeY ) * yScale;

            double zoomedY;

            if ( absY < innerRadius ) {
                zoomedY = absY * factor;
            } else if ( absY < outerRadius ) {
                zoomedY = absY * factor - ( absY - innerRadius ) * ( absY - innerRadius ) * curvature;
            } else {
                zoomedY = linearOffset + absY - outerRadius;
            }
            p.y = center.y + ( ( relativeY > 0 ) ? zoomedY : -zoomedY ) / yScale;
        }

    }

    /**
     * Constructs an instance of this class.
     */
    public GraphZoomer() {
        // With no zooms added, doLayout writes every node center back unchanged.
        this.zooms = new ArrayList();
    }

    /**
     * Adds a radial zoom level.
     */
    public void addRadialZoom(
            YPoint center,
            double innerRadius, double outerRadius,
            double factor ) {
        zooms.add( new RadialZoom( center, innerRadius, outerRadius, factor ) );
    }

    /**
     * Adds a rectangular zoom level.
     */
    public void addRectangularZoom(
            YPoint center,
            double innerRadius, double outerRadius,
            double yScale,
            double factor ) {
        zooms.add( new RectangularZoom( center, innerRadius, outerRadius, yScale, factor ) );
    }

    /*
     * Indicates whether the specified graph can be processed.
     * This implementation always returns true.
     */
    public boolean canLayout( LayoutGraph graph ) {
        return true;
    }

    /**
     * Zooms in the specified graph.
     */
    public void doLayout( LayoutGraph graph ) {
        Point2D.Double p = new Point2D.Double();

        NodeCursor nc = graph.nodes();
        while ( nc.ok() ) {
            p.x = graph.getCenterX( nc.node() );
            p.y = graph.getCenterY( nc.node() );

            // Order matters because zooms are not commutative: each one starts from the position
            // left by the previous one.
            for ( int i = 0; i < zooms.size(); i++ ) {
                ( ( Zoom )( zooms.get( i ) ) ).modifyPosition( p );
            }
            graph.setCenter( nc.node(), p.x, p.y );
            nc.next();
        }
    }

    /**
     * Applies a radial zoom.
     */
    public final static void zoomRadial(
            LayoutGraph graph,
            double centerX, double centerY,
            double innerRadius, double outerRadius,
            double factor ) {
        // Uses the four-argument RadialZoom constructor, so the zoom is circular with yScale 1.
        zoom( graph, new RadialZoom( new YPoint( centerX, centerY ), innerRadius, outerRadius, factor ) );
    }

    /**
     * Applies a rectrangular zoom.
     */
    public final static void zoomRectangular(
            LayoutGraph graph,
            double centerX, double centerY,
            double innerRadius,
            double outerRadius,
            double yScale,
            double factor ) {
        zoom( graph, new RectangularZoom( new YPoint( centerX, centerY ), innerRadius, outerRadius, yScale, factor ) );
    }

    /**
     * Applies the given zoom.
     */
    public final static void zoom( LayoutGraph graph, Zoom zoom ) {
        // A single Point2D is reused for every node, since modifyPosition works in place.
        Point2D.Double p = new Point2D.Double();

        NodeCursor nc = graph.nodes();
        while ( nc.ok() ) {
            p.x = graph.getCenterX( nc.node() );
            p.y = graph.getCenterY( nc.node() );
            zoom.modifyPosition( p );
            graph.setCenter( nc.node(), p.x, p.y );
            nc.next();
        }
    }

}
