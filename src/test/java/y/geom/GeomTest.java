/*
 * JUnit checks of the y.geom classes: piecewise-constant BorderLine values, segment and line
 * intersections, point paths, the sweep that reports meeting bounding boxes, orientation and
 * convex hull, rectangle union and in-place vector arithmetic. pieces flattens a BorderLine into
 * min, max and value per segment, and fmt prints plus or minus Double.MAX_VALUE as inf and -inf
 * and cuts other values to int, so the expected strings read directly. Results computed in
 * floating point are compared within EPS.
 */
package y.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import y.base.YList;

public class GeomTest {
  private static final double EPS = 1e-9;

  /** The line as "min max value" triples, one per segment. */
  private static String pieces(BorderLine l) {
    StringBuffer sb = new StringBuffer();
    // Walks the segments from the first one through next until null.
    for (BorderLine.Segment s = l.firstSegment(); s != null; s = l.next(s)) {
      sb.append(fmt(l.getMin(s))).append(' ').append(fmt(l.getMax(s))).append(' ').append(fmt(l.getValue(s))).append(';');
    }
    return sb.toString();
  }

  private static String fmt(double d) {
    // The int cast truncates, so values in the expected strings must be whole numbers to compare
    // exactly.
    return d == Double.MAX_VALUE ? "inf" : d == -Double.MAX_VALUE ? "-inf" : String.valueOf((int) d);
  }

  @Test
  public void borderLineMergesAndMeasuresLikeATreeContour() {
    // right contour of the subtrees placed so far, as in DendrogramPlacer
    BorderLine contour = new BorderLine(0);
    // The one-argument line is constant 0 everywhere; the three-argument line covers only 0..30,
    // at value 10.
    BorderLine left = new BorderLine(0, 30, 10);
    // The distance is the other line's value minus this one's where both are defined, and its
    // minimum over the overlap: here 10 - 0 = 10.
    assertEquals(10, contour.getDistanceTo(left), EPS);
    // mergeWithMax raises 0..30 to 50 and splits the contour into three segments; a later line
    // over 20..40 at 5 then gives 5-50 = -45 over 20..30 and 5-0 = 5 over 30..40, and the minimum,
    // -45, is returned.
    contour.mergeWithMax(new BorderLine(0, 30, 50));
    assertEquals("-inf 0 0;0 30 50;30 inf 0;", pieces(contour));
    assertEquals(50, contour.getMaxValue(), EPS);
    // the next subtree overlaps both pieces: the closest one decides
    assertEquals(-45, contour.getDistanceTo(new BorderLine(20, 40, 5)), EPS);
    // pieces that only touch or lie apart do not count
    assertEquals(Double.MAX_VALUE, new BorderLine(0, 10, 0).getDistanceTo(new BorderLine(10, 20, -99)), EPS);
    // merging fills gaps from the other line and takes the minimum where both are defined
    BorderLine top = new BorderLine(0, 10, 5);
    // top covers only 0..10, so merging in 20..30 at 7 leaves a gap at 10..20; the line over 5..25
    // at 6 fills that gap, sets 20..25 to min(7, 6) = 6 and leaves 5..10 at min(5, 6) = 5.
    top.mergeWithMin(new BorderLine(20, 30, 7));
    top.mergeWithMin(new BorderLine(5, 25, 6));
    assertEquals("0 10 5;10 25 6;25 30 7;", pieces(top));
    assertEquals(0, top.getMin(top.firstSegment()), EPS);
    assertEquals(30, top.getMax(top.lastSegment()), EPS);
  }

  @Test
  public void borderLineSetsValuesAndOffsets() {
    // channel limits as in OrthogonalSegmentDistributionStage
    BorderLine limits = new BorderLine(-Double.MAX_VALUE);
    // setValue overwrites 10..20 with 100; setMaxValue over 15..30 at 50 keeps 100 where it is
    // larger and raises 20..30 to 50.
    limits.setValue(10, 20, 100);
    limits.setMaxValue(15, 30, 50);
    assertEquals("-inf 10 -inf;10 20 100;20 30 50;30 inf -inf;", pieces(limits));
    BorderLine range = new BorderLine(Double.MAX_VALUE);
    // setMinValue lowers the line from +inf to 40 over 0..10; then 5..15 at 60 changes only
    // 10..15, since 40 is smaller over 5..10.
    range.setMinValue(0, 10, 40);
    range.setMinValue(5, 15, 60);
    assertEquals("-inf 0 inf;0 10 40;10 15 60;15 inf inf;", pieces(range));
    // offsets move values and ends; merging afterwards keeps them
    BorderLine l = new BorderLine(0, 10, 1);
    // addValueOffset raises the value from 1 to 5, and addOffset moves the range from 0..10 to
    // 10..20.
    l.addValueOffset(4);
    l.addOffset(10);
    assertEquals("10 20 5;", pieces(l));
    // Over 15..20 the existing 5 beats 3, so only 20..25, where the line had no segment, takes the
    // value 3.
    l.setMaxValue(15, 25, 3);
    assertEquals("10 20 5;20 25 3;", pieces(l));
  }

  @Test
  public void segmentIntersection() {
    LineSegment a = seg(0, 0, 10, 10);
    // The diagonals of the square from 0 to 10 cross at (5, 5).
    assertEquals(new YPoint(5, 5), LineSegment.getIntersection(a, seg(0, 10, 10, 0)));
    assertNull(LineSegment.getIntersection(a, seg(0, 1, 10, 11))); // parallel
    assertNull(LineSegment.getIntersection(a, seg(11, 11, 20, 20))); // collinear, apart
    // Collinear segments that overlap still give a point, here (5, 5), where the overlap begins.
    assertEquals(new YPoint(5, 5), LineSegment.getIntersection(a, seg(5, 5, 20, 20))); // collinear overlap
    assertEquals(new YPoint(10, 10), LineSegment.getIntersection(a, seg(10, 10, 20, 0))); // shared end
    // (6,4)-(20,0) stays below the diagonal over its whole x range, so there is no intersection.
    assertNull(LineSegment.getIntersection(a, seg(6, 4, 20, 0)));
    // segment against rectangle: through it, ending inside, passing by, touching a corner
    assertTrue(seg(-5, 5, 15, 5).intersects(new YRectangle(0, 0, 10, 10)));
    assertTrue(seg(5, 5, 50, 50).intersects(new YRectangle(0, 0, 10, 10)));
    // The segment lies on x+y = 12, while the box's far corner (5, 5) has x+y = 10, so the two
    // never meet.
    assertTrue(!seg(0, 12, 12, 0).intersects(new YRectangle(0, 0, 5, 5)));
    // x+y = 20 passes exactly through the corner (10, 10), and that touch counts.
    assertTrue(seg(0, 20, 20, 0).intersects(new YRectangle(0, 0, 10, 10)));
    // The box of a horizontal segment starts at the smaller x, with width 10 and height 0.
    assertEquals(new YRectangle(0, 5, 10, 0), seg(10, 5, 0, 5).getBoundingBox());
  }

  @Test
  public void affineLinesCross() {
    // One line is given by two points and the other by a point and a direction; y = x and y = 4 -
    // x cross at (2, 2).
    YPoint p = AffineLine.getCrossing(new AffineLine(new YPoint(0, 0), new YPoint(2, 2)),
        new AffineLine(new YPoint(0, 4), new YVector(1, -1)));
    assertEquals(2, p.x, EPS);
    assertEquals(2, p.y, EPS);
    // Parallel directions (1,1) and (2,2) from different points give no crossing, so null.
    assertNull(AffineLine.getCrossing(new AffineLine(new YPoint(0, 0), new YVector(1, 1)),
        new AffineLine(new YPoint(0, 1), new YVector(2, 2))));
  }

  @Test
  public void pointPathLengthSegmentsAndReverse() {
    YPoint a = new YPoint(0, 0);
    YPoint b = new YPoint(3, 4);
    YPoint c = new YPoint(3, 10);
    YPointPath path = new YPointPath(Arrays.asList(new YPoint[] {a, b, c}));
    // length counts points, here 3; calculateLength adds 5 for (0,0)-(3,4) and 6 for (3,4)-(3,10),
    // giving 11.
    assertEquals(3, path.length());
    assertEquals(11, path.calculateLength(), EPS);
    assertSame(c, path.getLast());
    // A segment with index 2 would start at the last point, so null comes back.
    assertNull(path.getLineSegment(2));
    YLineSegmentCursor sc = path.lineSegments();
    // Three points give two segments, and the second one ends at c.
    assertEquals(2, sc.size());
    sc.next();
    assertSame(c, sc.lineSegment().getSecondEndPoint());
    YPointPath rev = path.createReverse();
    // The reversed path starts at c and ends at a; stepping past its last point leaves the cursor
    // not ok.
    YPointCursor pc = rev.points();
    assertSame(c, pc.point());
    pc.toLast();
    assertSame(a, pc.point());
    pc.next();
    assertTrue(!pc.ok());
    // An empty path has length 0 and no segments.
    assertEquals(0, new YPointPath().calculateLength(), EPS);
    assertTrue(!new YPointPath().lineSegments().ok());
  }

  @Test
  public void intersectionAlgorithmReportsMeetingBoxes() {
    List objects = new ArrayList();
    objects.add(new YRectangle(0, 0, 10, 10)); // 0
    objects.add(new YRectangle(5, 5, 10, 10)); // 1 overlaps 0
    objects.add(seg(-5, 15, 30, 15)); // 2 flat box, touches 1's lower side
    objects.add(new YRectangle(40, 0, 5, 5)); // 3 alone
    objects.add(new YRectangle(11, -20, 2, 15)); // 4 right of 0, above 1
    final List pairs = new ArrayList();
    final List all = objects;
    IntersectionAlgorithm.intersect(objects, new IntersectionAlgorithm.IntersectionHandler() {
      public void checkIntersection(Object o1, Object o2) {
        // A pair may arrive in either order, so it is recorded as smaller index, then larger.
        int i = all.indexOf(o1);
        int j = all.indexOf(o2);
        pairs.add(Math.min(i, j) + "-" + Math.max(i, j));
      }
    });
    // Box 4 spans x 11..13, beside 0, and y -20..-5, clear of 1, and box 3 is far away, so only
    // 0-1 and the touching 1-2 are reported.
    assertEquals(2, pairs.size());
    assertTrue(pairs.contains("0-1"));
    assertTrue(pairs.contains("1-2"));
  }

  @Test
  public void orientationAndConvexHull() {
    // Sign of the turn from (0,0) via (10,0) to the third point: 1 for (5,5), -1 for (5,-5), and 0
    // when the three are collinear.
    assertEquals(1, Geom.orientation(0, 0, 10, 0, 5, 5));
    assertEquals(-1, Geom.orientation(0, 0, 10, 0, 5, -5));
    assertEquals(0, Geom.orientation(0, 0, 10, 0, 20, 0));
    YPoint a = new YPoint(0, 0);
    YPoint b = new YPoint(10, 0);
    YPoint c = new YPoint(10, 10);
    YPoint d = new YPoint(0, 10);
    // The input holds an inner point (5,5), a point (5,0) on an edge and a second copy of a; only
    // the four corners remain in the hull.
    YList points = new YList(Arrays.asList(new YPoint[] {c, new YPoint(5, 5), b, new YPoint(5, 0), d, a, new YPoint(0, 0)}));
    YList hull = Geom.calcConvexHull(points);
    // from the least point towards greater y first
    assertEquals(Arrays.asList(new YPoint[] {a, d, c, b}), new ArrayList(hull));
    assertSame(d, hull.get(1));
  }

  @Test
  public void unionIgnoresEmptyRectangles() {
    // Negative width and height make u empty, so the first union yields the other rectangle, even
    // though its width is 0.
    Rectangle2D u = new Rectangle2D.Double(0, 0, -1, -1);
    Geom.calcUnion(u, new Rectangle2D.Double(5, 5, 0, 10), u);
    assertEquals(new Rectangle2D.Double(5, 5, 0, 10), u);
    // The union of (5,5,0,10) with (10,0,2,2) spans x from 5 to 12 and y from 0 to 15.
    Geom.calcUnion(u, new Rectangle2D.Double(10, 0, 2, 2), u);
    assertEquals(new Rectangle2D.Double(5, 0, 7, 15), u);
  }

  @Test
  public void vectorsScaleAndAddInPlace() {
    // LayoutTool and SliderEdgeLabelModel rely on these changing the vector itself
    YVector v = new YVector(new YPoint(4, 3), new YPoint(1, -1));
    // The vector is (4,3) minus (1,-1) = (3,4); scaling by 2 gives (6,8), and adding (1,1) gives
    // (7,9).
    v.scale(2);
    v.add(new YVector(1, 1));
    assertEquals(7, v.getX(), EPS);
    assertEquals(9, v.getY(), EPS);
    // norm rescales the vector in place to length 1.
    v.norm();
    assertEquals(1, v.length(), EPS);
  }

  /**
   * A segment from (x1, y1) to (x2, y2).
   */
  private static LineSegment seg(double x1, double y1, double x2, double y2) {
    return new LineSegment(new YPoint(x1, y1), new YPoint(x2, y2));
  }
}
