package y.layout.organic;

import java.awt.geom.Ellipse2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import y.base.DataProvider;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;
import y.layout.grouping.MinimumSizeGroupBoundsCalculator;

/**
 * A GroupBoundsCalculator implementation that, in addition to the minimum inset
 * the MinimumSizeGroupBoundsCalculator takes into account, also makes sure
 * that all group contents lie within an elliptical shape around the group node.
 * Group member nodes can provide shape points that make the calculator
 * take the shape points into account when calculating the ellipse, thus
 * creating even more compact bounds around the nodes.
 */
public class EllipticalGroupBoundsCalculator extends
    MinimumSizeGroupBoundsCalculator
{

  /**
   * DataProvider key that associates the nodes in the graph
   * with ShapePointProvider instances that return information on the shape
   * of the node. This information is used to make the calculator take the
   * node's shape into account when calculation the bounding ellipse.
   */
  public static final Object SHAPE_POINT_PROVIDER_DPKEY =
      "y.layout.organic.EllipticalGroupBoundsCalculator#SHAPE_POINT_PROVIDER_DPKEY";


  public Rectangle2D calculateBounds(LayoutGraph graph,
                                     Node groupNode,
                                     NodeList groupContent) {
    DataProvider sppDP =
        graph.getDataProvider(SHAPE_POINT_PROVIDER_DPKEY);
    Rectangle2D bounds =
        super.calculateBounds(graph, groupNode, groupContent);
    //now we have a minimum size rectangle that represents the layout of the
    //contents of the group and its insets, if any.
    //starting with a tiny ellipse at its center, the ellipse is grown
    //until it contains all geometry points of the group's contents.
    Ellipse2D.Double ellipse = new Ellipse2D.Double(bounds.getCenterX(),
                                                    bounds.getCenterY(),
                                                    1, 1);
    for (NodeCursor nc = groupContent.nodes(); nc.ok(); nc.next()) {
      List shapePoints = null;
      ShapePointProvider spp;
      //obtain all geometry information we have for this node
      //this will be the shape points if we have a shape point provider
      //or the four corners of the node bounds otherwise
      if (sppDP != null
          && (spp = (ShapePointProvider) sppDP.get(nc.node())) != null
          && (shapePoints = spp.getShapePoints(graph, nc.node())) != null
          && !shapePoints.isEmpty()) {
        for (int i = 0; i < shapePoints.size(); i++) {
          YPoint point = (YPoint) shapePoints.get(i);
          growToContain(ellipse, point.x, point.y);
        }
      } else {
        NodeLayout nl = graph.getNodeLayout(nc.node());
        growToContain(ellipse, nl.getX(), nl.getY());
        growToContain(ellipse, nl.getX() + nl.getWidth(), nl.getY());
        growToContain(ellipse, nl.getX(), nl.getY() + nl.getHeight());
        growToContain(ellipse, nl.getX() + nl.getWidth(),
                      nl.getY() + nl.getHeight());
        
      }
    }
    return createEnlargedBounds(graph, groupNode, groupContent, 
        ellipse.getBounds2D());
  }
  
  /**
   * 
   * @param t an ellipse that will be changed in place to just barely
   * encompass the point at x,y, leaving the same center. if the point is
   * already within the ellipse, nothing happens.
   * @param x x coordinate of point
   * @param y y coordinate of point
   */
  void growToContain(Ellipse2D.Double t, double x, double y) {
    if (t.contains(x, y)) {
      return;
    }
    double tw = t.getWidth() / 2;
    double th = t.getHeight() / 2;
    double cx = t.getCenterX();
    double cy = t.getCenterY();
    double px = x - cx;
    double py = y - cy;
    //normalize the point with respect to the ellipse radii
    px = px / tw;
    py = py / th;
    double hypo = Math.sqrt(px * px + py * py);
    //now figure out how much we need to grow the ellipse to bring the
    //unit circle to lying on just the point we have.
    double grow_x = (hypo - 1) * tw;
    double grow_y = (hypo - 1) * th;
    t.setFrame(t.getX() - grow_x, t.getY() - grow_y, t.getWidth() + 2 * grow_x,
               t.getHeight() + 2 * grow_y);
  }
  
  /**
   * Helper interface that can be used to make the calculator take the
   * graph element's shape into account when calculating the elliptic bounds.
   */
  public interface ShapePointProvider {
    /**
     * Returns the list of geometric points that represent the shape of the 
     * graph element
     * @param g the layout graph for which to provide shape points
     * @param elementRepresentative the node in the layout graph for which
     * shape points should be calculated
     * @return the shape points for the provided graph element, expressed as
     * absolute coordinates in the layout graph coordinate reference frame
     */
    public List getShapePoints(LayoutGraph g, Node elementRepresentative);
  }
  
  /**
   * A ShapePointProvider implementation that uses a flattened oval with a
   * padding of 3 around the node to simulate the node.
   * This helps to ensure that there is enough distance between a group's child
   * nodes and their borders. 
   * This provider only works for nodes.
   */
  public static final class EllipticalShapePointProvider implements
      ShapePointProvider {
    public List getShapePoints(LayoutGraph g, Node n) {
      final int PDING = 3;
      NodeLayout nl = g.getNodeLayout(n);
      Ellipse2D.Double e =
          new Ellipse2D.Double(nl.getX() - PDING, nl.getY() - PDING,
                               nl.getWidth() + 2 * PDING, nl.getHeight() + 2
                                   * PDING);
      //a flattened path in place of the real oval; only its points are used.
      double flatness = 3;
      PathIterator pi = e.getPathIterator(null, flatness);
      List result = new ArrayList(32);
      double[] coords = new double[6];
      while (!pi.isDone()) {
        switch (pi.currentSegment(coords)) {
          case PathIterator.SEG_CLOSE:
            //the path is closed so we won't miss anything if we miss this
            //element
            break;
          case PathIterator.SEG_CUBICTO: //will never happen for a flat path
            break;
          case PathIterator.SEG_LINETO:
            result.add(new YPoint(coords[0], coords[1]));
            break;
          case PathIterator.SEG_MOVETO:
            result.add(new YPoint(coords[0], coords[1]));
            break;
          case PathIterator.SEG_QUADTO: //will never happen for a flat path
            break;
        }
        pi.next();
      }
      return result;
    }
  }
}
