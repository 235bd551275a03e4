/*
 * Extends the base graph with geometry: subclasses map each node, edge and label to a layout view
 * through the abstract getLayout and getLabelLayout methods, and every other accessor reads or
 * writes through those views. Nodes are described by an upper-left origin and a size, from which
 * centers, rectangles and moves are derived. Edge bend points are absolute coordinates, while
 * source and target points are stored as offsets from the end nodes' centers. The Abs methods
 * convert by adding or subtracting the current center, so end points follow a moved node but bends
 * do not. Absolute end points must therefore be set after their nodes are placed.
 */
package y.layout;

import java.awt.Rectangle;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.util.GraphCopier;

/**
 * This is an adapter class for the core <code>{@link y.base.Graph}</code> class.
 * Instances of this class provide <em>additional</em> layout information
 * by the means of <em>view objects</em> that implement the corresponding
 * <code>{@link y.layout.NodeLayout}</code> and <code>{@link y.layout.EdgeLayout}</code>
 * interfaces.
 * Since it does not provide further fields it can be used for performance critical
 * actions. Additionally it provides accessor methods for layout information.
 * The intention is not to modify the <code>Graph</code>'s base data if not necessary.
 * But modifications through the adapter object interface simply result in
 * modifying the corresponding view objects.
 */
public abstract class LayoutGraph extends Graph implements GraphLayout {
  
  /**
   * Creates an empty graph.
   */
  public LayoutGraph() {
    super();
  }
  
  /**
   * Creates a new copy of a given LayoutGraph.
   */
  public LayoutGraph(LayoutGraph graph) {
    // Copies every node by passing the graph's full node cursor to the selective copy constructor.
    this(graph,graph.nodes());
  }
  
  /**
   * Creates a new copy of a given LayoutGraph.
   */  
  public LayoutGraph(LayoutGraph graph, YCursor nodeSelection) {
    // The nodes yielded by nodeSelection are handed to the base Graph copy constructor, which does
    // the copying.
    super(graph,nodeSelection);
  }
  
  /**
   *  Creates the GraphCopier.CopyFactory that is used by the copy constructors of this
   * class.
   */
  protected abstract GraphCopier.CopyFactory createGraphCopyFactory();
  /**
   * Returns the node layout data for a given node.
   * @param v the node whose layout descriptor is requested.
   * @return an adapter object implementing <tt>NodeLayout</tt> that provides
   * position and size information for the node.
   */
  public abstract NodeLayout getLayout(Node v);
  
  /**
   * Returns the edge layout data for a given edge.
   * @param e the edge whose layout descriptor is requested.
   * @return an adapter object implementing <tt>EdgeLayout</tt> that provides
   * bend point information for the given edge.
   */
  public abstract EdgeLayout getLayout(Edge e);
  
  /**
   * Returns the label layout data array descriptor for a given node.
   * @param v the node whose label layout descriptor array is requested.
   * @return an array of adapter objects each implementing <tt>NodeLabelLayout</tt>
   * that provide layout information for
   * the labels associated with the node.
   */
  public abstract NodeLabelLayout[] getLabelLayout(Node v);
  
  /**
   * Returns the label layout data array descriptor for a given edge.
   * @param e the edge whose label layout descriptor array is requested.
   * @return an array of adapter objects each implementing <tt>EdgeLabelLayout</tt>
   * that provide layout information for
   * the labels associated with the edge.
   */
  public abstract EdgeLabelLayout[] getLabelLayout(Edge e);
  
  /**
   * Returns the node a node label layout object is associated with.
   * @param nodeLabelLayout the node label layout object whose owner is queried.
   * @return the node the parameter belongs to.
   */
  public abstract Node getFeature(NodeLabelLayout nodeLabelLayout);

  /**
   * Returns the edge a edge label layout object is associated with.
   * @param edgeLabelLayout the edge label layout object whose owner is queried.
   * @return the edge the parameter belongs to.
   */
  public abstract Edge getFeature(EdgeLabelLayout edgeLabelLayout);
  
  
  /** 
   * Returns associated label layout data objects for a given node.
   * @param node the node whose label layout information is queried.
   * @return an <tt>NodeLabelLayout</tt> array that provides
   * layout information for the labels associated with the node.
   */
  public NodeLabelLayout[] getNodeLabelLayout(Object node) {
    // Implements the untyped GraphLayout accessor by casting; passing anything but a Node throws
    // ClassCastException.
    return getLabelLayout((Node) node);
  }

  /**
   * Returns associated label layout data objects for a given edge.
   * @param edge the edge whose label layout information is queried.
   * @return an <tt>EdgeLabelLayout</tt> array that provides
   * layout information for the labels associated with the edge.
   */
  public EdgeLabelLayout[] getEdgeLabelLayout(Object edge) {
    // Edge counterpart; a non-Edge argument throws ClassCastException.
    return getLabelLayout((Edge) edge);
  }

    /**
   * Returns node layout data for a given node.
   * @param node the node whose layout descriptor is requested.
   * @return an adapter object implementing <tt>NodeLayout</tt> that provides
   * position and size information for the node.
   */
  public NodeLayout getNodeLayout(Object node) {
    // Lets GraphLayout callers reach getLayout(Node) with an untyped key, under the same cast
    // rule.
    return getLayout((Node) node);
  }

  /**
   * Returns edge layout data for a given edge.
   * @param edge the edge whose layout descriptor is requested.
   * @return an adapter object implementing <tt>EdgeLayout</tt> that provides
   * bend point information for the given edge.
   */
  public EdgeLayout getEdgeLayout(Object edge) {
    // Same cast rule, for edges.
    return getLayout((Edge) edge);
  }

  

  /**
   * Calculates the node position in the layout/drawing.
   * The position of a node is the center of its bounding box marked by its
   * upper left origin and its size.
   * @param v the node whose position is queried.
   * @return the x-coordinate of the center of the node's bounding box in the layout/drawing.
   */
  public double getCenterX(Node v) {
    NodeLayout ln = getLayout(v);
    // The center is the origin plus half the width: x 10 with width 40 gives 30.
    return ln.getX() + ln.getWidth() / 2.0d;
  }

  /**
   * Calculates the node position in the layout/drawing.
   * The position of a node is the center of its bounding box marked by its
   * upper left origin and its size.
   * @param v the node whose position is queried.
   * @return the y-coordinate of the center of the node's bounding box in the layout/drawing.
   */
  public double getCenterY(Node v) {
    NodeLayout ln = getLayout(v);
    // Same for y: y 20 with height 30 gives 35.
    return ln.getY() + ln.getHeight() / 2.0d;
  }

  /**
   * Calculates the node position in the layout/drawing.
   * The position of a node is the center of its bounding box marked by its
   * upper left origin and its size.
   * @param v the node whose position is queried.
   * @return the node position in the layout/drawing.
   */
  public YPoint getCenter(Node v) {
    // Built from the two center methods, so each call fetches the node layout twice and returns a
    // new point.
    return new YPoint(getCenterX(v), getCenterY(v));
  }

  /**
   * Calculates the x-coordinate of node's bounding box origin in the
   * layout/drawing.
   * The x-coordinate of a node is its horizontal position of the
   * upper left corner of its bounding box.
   * @param v the node whose x-coordinate is queried.
   * @return the x-coordinate of the node's bounding box origin in the
   * layout/drawing.
   */
  public double getX(Node v) {
    // The upper-left x, not the center x that getCenterX returns.
    return getLayout(v).getX();
  }

  /**
   * Calculates the y-coordinate of node's bounding box origin in the
   * layout/drawing.
   * The y-coordinate of a node is its vertical position of the
   * upper left corner of its bounding box.
   * @param v the node whose y-coordinate is queried.
   * @return the y-coordinate of the node's bounding box origin in the
   * layout/drawing.
   */
  public double getY(Node v) {
    return getLayout(v).getY();
  }

  /**
   * Calculates the node origin in the layout/drawing.
   * The origin of a node is the upper left corner of its bounding box.
   * @param v the node whose position is queried.
   * @return the node position in the layout/drawing.
   */
  public YPoint getLocation(Node v) {
    NodeLayout ln = getLayout(v);
    // The upper-left corner, as opposed to the center returned by getCenter.
    return new YPoint(ln.getX(), ln.getY());
  }

  /**
   * Calculates the node width in the layout/drawing.
   * The width of a node is the width of its bounding box marked by its
   * upper left origin and its size.
   * @param v the node whose width is queried.
   * @return the width of the node's bounding box in the layout/drawing.
   */
  public double getWidth(Node v) {
    return getLayout(v).getWidth();
  }

  /**
   * Calculates the node height in the layout/drawing.
   * The height of a node is the height of its bounding box marked by its
   * upper left origin and its size.
   * @param v the node whose height is queried.
   * @return the height of the node's bounding box in the layout/drawing.
   */
  public double getHeight(Node v) {
    return getLayout(v).getHeight();
  }

  /**
   * Calculates the node size in the layout/drawing.
   * The size of a node is represented by the size of its bounding
   * box marked by its upper left origin.
   * @param v the node whose size is queried.
   * @return the node size in the layout/drawing.
   */
  public YDimension getSize(Node v) {
    // Read through two separate getLayout calls, one for the width and one for the height.
    return new YDimension(getWidth(v), getHeight(v));
  }

  /**
   * Calculates the node bounding box in the layout/drawing.
   * The size of a node is represented by a rectangle describing its bounding
   * box marked by its upper left origin and its size.
   * @param v the node whose bounding box is queried.
   * @return the node's bounding box in the layout/drawing.
   */
  public YRectangle getRectangle(Node v) {
    // Built from origin and size, so its upper-left corner equals getLocation(v).
    return new YRectangle(getLocation(v), getSize(v));
  }

  /**
   * Sets the node position in the layout/drawing.
   * The position of a node is the center of its bounding box marked by its
   * upper left origin and its size.
   * @param v the node whose position is set.
   * @param p the new position of the node specified in the layout/drawing.
   */
  public void setCenter(Node v, YPoint p) {
    setCenter(v, p.getX(), p.getY());
  }

  /**
   * Sets the node position in the layout/drawing.
   * The position of a node is the center of its bounding box marked by its
   * upper left origin and its size.
   * @param v the node whose position is set.
   * @param x the new x-coordinate specified in the layout/drawing.
   * @param y the new y-coordinate specified in the layout/drawing.
   */
  public void setCenter(Node v, double x, double y) {
    NodeLayout ln = getLayout(v);
    // Inverse of getCenter: the origin is the center minus half the current size. For example,
    // center (30, 35) with size 40 x 30 gives origin (10, 20). The size stays unchanged.
    ln.setLocation(x - ln.getWidth() / 2.0d, y - ln.getHeight() / 2.0d);
  }

  /**
   * Sets the node size in the layout/drawing.
   * The size of a node is represented by the size of its bounding
   * box marked by its upper left origin.
   * @param v the node whose size is set.
   * @param width the new node width in the layout/drawing.
   * @param height the new node height in the layout/drawing.
   */
  public void setSize(Node v, double width, double height) {
    // Changes only the size; the origin stays put, so the center shifts by half the change, e.g.
    // widening from 40 to 60 moves center x by 10.
    getLayout(v).setSize(width, height);
  }

  /**
   * Sets the node size in the layout/drawing.
   * The size of a node is represented by the size of its bounding
   * box marked by its upper left origin.
   * @param v the node whose size is set.
   * @param s the new node size in the layout/drawing.
   */
  public void setSize(Node v, YDimension s) {
    setSize(v, s.getWidth(), s.getHeight());
  }
  
  /**
   * Sets the node's origin in the layout/drawing.
   * A node's origin is the upper left corner of its bounding box.
   * @param v the node whose position is set.
   * @param x the new x-coordinate of the node origin in the layout.
   * @param y the new y-coordinate of the node origin in the layout.
   */
  public void setLocation(Node v, double x, double y) {
    // Sets the upper-left corner directly; use setCenter to place the node by its center instead.
    getLayout(v).setLocation(x, y);
  }
  
  /**
   * Sets the node's origin in the layout/drawing.
   * A node's origin is the upper left corner of its bounding box.
   * @param v the node whose position is set.
   * @param p the new node origin in the layout/drawing.
   */
  public void setLocation(Node v, YPoint p) {
    setLocation(v, p.getX(), p.getY());
  }
  
  /**
   * Moves a node by an amount (dx, dy).
   * Moving a node results in changing its position by adding the specified
   * amounts to the current x- and y-coordinate.
   * @param v the node that is moved.
   * @param dx the amount added to the current x-coordinate of the node origin in
   * the layout/drawing.
   * @param dy the amount added to the current y-coordinate of the node origin in
   * the layout/drawing.
   */
  public void moveBy(Node v, double dx, double dy) {
    NodeLayout ln = getLayout(v);
    // Only the node's own layout moves. Edge end points follow because they are stored relative to
    // the center, while absolute bend points stay where they were.
    ln.setLocation(ln.getX() + dx, ln.getY() + dy);
  }


  // Edge-related operations 

  // most of these methods can be implemented in terms of the abstract
  // methods getLayout
  
  /**
   * Gets the "real" edge bend points of an edge.
   * The "real" edge bend points exclude the first and last point of an edge,
   * which are usually determined be the circumscription of the adjacent nodes.
   * @param e the edge whose bend points are queried.
   * @return a path of points being the bend points of the edge in the
   * layout/drawing
   */
  public YPointPath getPoints(Edge e) {
    // Copies the edge layout's bend points in index order; the source and target points are not
    // part of the result.
    EdgeLayout le = getLayout(e);
    // Initial capacity equals the bend count, so the vector never has to grow.
    java.util.Vector path = new java.util.Vector(le.pointCount());
    for (int n = 0; n < le.pointCount(); n++)
      path.addElement(le.getPoint(n));
    // An edge without bends yields an empty path.
    return new YPointPath(path);
  }
  
  /**
   * Gets the "real" edge bend points of an edge.
   * The "real" edge bend points exclude the first and last point of an edge,
   * which are usually determined be the circumscription of the adjacent nodes.
   * @param e the edge whose bend points are queried.
   * @return a YList containing the bend points of the edge
   * layout/drawing
   */
  public YList getPointList(Edge e) {
    // The same bend points as getPoints, collected into a YList instead.
    EdgeLayout le = getLayout(e);
    YList path = new YList();
    for (int n = 0; n < le.pointCount(); n++)
      path.add(le.getPoint(n));
    return path;
  }
  
  /**
   * Gets the complete path of an edge.
   * The complete path of an edge consists of all bend points in the
   * layout/drawing. It contains at least two bend points determining
   * the origin and terminal of the edge.
   * @param e the edge whose path is queried.
   * @return a path of points being the complete bend points of the edge in the
   * layout/drawing
   */
  public YPointPath getPath(Edge e) {
    // Order is absolute source point, then bends, then absolute target point, so an edge without
    // bends yields exactly two points.
    java.util.Vector path = new java.util.Vector();
    path.addElement(getSourcePointAbs(e)); // before getPoints!
    for (YPointCursor ic = getPoints(e).points(); ic.ok(); ic.next())
      path.addElement(ic.current());
    path.addElement(getTargetPointAbs(e));
    return new YPointPath(path);
  }
  
  /**
   * Gets the complete path of an edge.
   * The complete path of an edge consists of all bend points in the
   * layout/drawing. It contains at least two bend points determining
   * the origin and terminal of the edge.
   * @param e the edge whose path is queried.
   * @return a YList containing the complete bend points of the edge in the
   * layout/drawing
   */
  public YList getPathList(Edge e) {
    // YList twin of getPath, with the same order and at least two points.
    YList path = new YList();
    path.add(getSourcePointAbs(e)); // before getPoints!
    for (YPointCursor ic = getPoints(e).points(); ic.ok(); ic.next())
      path.add(ic.current());
    path.add(getTargetPointAbs(e));
    return path;
  }
  
  /**
   * Adds a new complete path for a given edge.
   * The complete path of an edge consists of all bend points in the
   * layout/drawing. It contains at least two bend points determining
   * the origin and terminal of the edge.
	 * Sets the new path by removing any
   * information of the edge's previous "real" edge bend points since the
   * new path arrives to the path parameter will additionaly contain the source
	 * and the target point which are freshly added for the given edge.
   * @param e the edge whose path is set.
   * @param path the new path of the edge in the layout/drawing.
   */
  public void setPath(Edge e, YPointPath path) {
    // Expects at least two points: the first becomes the source point, the last becomes the target
    // point, and everything in between becomes bends.
    EdgeLayout le = getLayout(e);
    // Old bends are dropped first so that the new ones are not appended after them.
    le.clearPoints();
    YPoint tp;        // the last point of path
    YPointCursor ic;
    ic = path.points();   // point to the first path point
    // Converted to an offset from the source node's center as it is now, so the source node must
    // already be placed.
    setSourcePointAbs(e, ic.point());
    tp = path.getLast();  // last element becomes the target point; don't count it
    for (ic.next();       // hop over the first path point
       ic.current() != tp;  // don't count the last
       ic.next()) {   // iterate over path points
      YPoint np = ic.point();
      le.addPoint(np.getX(), np.getY());
    }
    // Set last, after the bends, as an offset from the target node's current center.
    setTargetPointAbs(e, tp);
  }
  
  /**
   * Adds a new complete path for a given edge.
   * The complete path of an edge consists of all bend points in the
   * layout/drawing. It contains at least two bend points determining
   * the origin and terminal of the edge.
	 * Sets the new path by removing any
   * information of the edge's previous "real" edge bend points since the
   * new path arrives to the path parameter will additionaly contain the source
	 * and the target point which are freshly added for the given edge.
   * @param e the edge whose path is set.
   * @param path YList with the new path of the edge in the layout/drawing.
   */
  public void setPath(Edge e, YList path) {
	  
    // Same algorithm as setPath(Edge, YPointPath); every element must be a YPoint, otherwise the
    // casts throw ClassCastException.
    EdgeLayout le = getLayout(e);
    le.clearPoints();
    YPoint tp;        // the last point of path
    YCursor ic;
    ic = path.cursor();   // point to the first path point
    setSourcePointAbs(e, (YPoint) ic.current());
    tp = (YPoint) path.last();  // last element becomes the target point; don't count it
    for (ic.next();       // hop over the first path point
       ic.current() != tp;  // don't count the last
       ic.next()) {   // iterate over path points
      YPoint np = (YPoint) ic.current();
      le.addPoint(np.getX(), np.getY());
    }
    setTargetPointAbs(e, tp);
  }
  
  /**
   * Adds new "real" edge bend points for a given edge.
   * The "real" edge bend points exclude the first and last point of an edge,
   * which are usually determined be the circumscription of the adjacent nodes.
	 * Removes any information of the edge's previous "real" edge bend
   * points. The new points arrives to the path parameter.
   * @param e the edge whose bend points are set.
   * @param points the new complete bend points of the edge in the
   * layout/drawing
   */
  public void setPoints(Edge e, YPointPath points) {
    // Replaces only the bends; the source and target points keep their stored offsets.
    EdgeLayout le = getLayout(e);
    le.clearPoints();
    for (YPointCursor ic = points.points(); ic.ok(); ic.next()) {
      // Only the coordinates are passed on, through addPoint.
      YPoint np = ic.point();
      le.addPoint(np.getX(), np.getY());
    }
  }
  
  /**
   * Adds new "real" edge bend points for a given edge.
   * The "real" edge bend points exclude the first and last point of an edge,
   * which are usually determined be the circumscription of the adjacent nodes.
	 * Removes any information of the edge's previous "real" edge bend
   * points. The new points arrives to the YList points.
   * @param e the edge whose bend points are set.
   * @param points the new bend points of the edge as YList in the
   * layout/drawing
   */
  public void setPoints(Edge e, YList points) {
    EdgeLayout le = getLayout(e);
    le.clearPoints();
    // Walks the list cells directly; each cell's info must be a YPoint.
    for (ListCell c = points.firstCell(); c != null; c = c.succ()) {
      YPoint p = (YPoint)c.getInfo();
      le.addPoint(p.getX(), p.getY());
    }
  }
  
  /**
   * Sets the terminals for a given edge.
   * @param e the edge whose terminal points are set.
   * @param sourcePoint the source point of <tt>e</tt> specified in the
   * layout/drawing.
   * @param targetPoint the target point of <tt>e</tt> specified in the
   * layout/drawing.
   */
  public void setEndPointsAbs(Edge e, YPoint sourcePoint, YPoint targetPoint) {
    // Source first, then target, each converted against its own node's current center.
    setSourcePointAbs(e, sourcePoint);
    setTargetPointAbs(e, targetPoint);
  }
  
  /**
   * Gets the source "real" edge bend point of an edge.
   * The "real" edge bend point specifies an offset from the source
 * node center. This is, a returned value of (0, 0) indicates that
 * the source "real" edge bend is placed directly on the position returned
* by <tt>getCenter(e.source())</tt>.
   * @param e the edge whose "real" source point is queried.
   * @return the "real" source point of the bend on an edge in the
   * layout/drawing relative to the center of the source node position.
   */
  public YPoint getSourcePointRel(Edge e) {
    // Returns the stored offset as it is, without adding the node center.
    EdgeLayout le = getLayout(e);
    return le.getSourcePoint();
  }
  
  /**
   * Gets the target "real" edge bend point of an edge.
   * The "real" edge bend point specifies an offset from the target
 * node center. This is, a returned value of (0, 0) indicates that
 * the target "real" edge bend is placed directly on the position returned
* by <tt>getCenter(e.target())</tt>.
   * @param e the edge whose "real" target point is queried.
   * @return the "real" target point of the bend on an edge in the
   * layout/drawing relative to the center of the target node position.
   */
  public YPoint getTargetPointRel(Edge e) {
    // Target counterpart; the stored offset is returned without adding the target center.
    EdgeLayout le = getLayout(e);
    return le.getTargetPoint();
  }
  
  /**
   * Sets the source "real" edge bend point of an edge.
   * The "real" edge bend point specifies an offset from the source
 * node center. This is, assigning a value of (0, 0) for the
 * <tt>sourcePoint</tt> parameter indicates that the source "real" edge bend
 * should be placed directly on the position returned
* by <tt>getCenter(e.source())</tt>.
   * @param e the edge whose "real" source point is set.
   * @param sourcePoint the new "real" source point of the bend on an edge in the
   * layout/drawing relative to the center of the source node position.
   */
  public void setSourcePointRel(Edge e, YPoint sourcePoint) {
    EdgeLayout le = getLayout(e);
    // Stored as given and read later as an offset from the source node's center.
    le.setSourcePoint(sourcePoint);
  }
  
  /**
   * Sets the target "real" edge bend point of an edge.
   * The "real" edge bend point specifies an offset from the target
 * node center. This is, assigning a value of (0, 0) for the
 * <tt>targetPoint</tt> parameter indicates that the target "real" edge bend
 * should be placed directly on the position returned
* by <tt>getCenter(e.target())</tt>.
   * @param e the edge whose "real" target point is set.
   * @param targetPoint the new "real" target point of the bend on an edge in the
   * layout/drawing relative to the center of the target node position.
   */
  public void setTargetPointRel(Edge e, YPoint targetPoint) {
    EdgeLayout le = getLayout(e);
    // Stored as given and read later as an offset from the target node's center.
    le.setTargetPoint(targetPoint);
  }
  
  /**
   * Calculates the absolute location of the source "real" edge bend point of
 * an edge.
 * The method returns the location of the "real" edge bend point taking into 
   * account the center of the positioning of its source node. 
   * @param e the edge whose "real" source point is queried.
   * @return the "real" source point of the bend on an edge in the
   * layout/drawing.
   */
  public YPoint getSourcePointAbs(Edge e) {
    YPoint p = getLayout(e).getSourcePoint();
    // A missing offset is read as the node center itself.
    if (p == null) {
      p = getCenter(e.source());
      return p; 
    }
    // Example: source center (30, 35) plus stored offset (5, -15) gives (35, 20).
    return new YPoint(getCenterX(e.source()) + p.getX(), getCenterY(e.source()) + p.getY() );
  }
 
  

  /**
   * Calculates the absolute location of the target "real" edge bend point of
 * an edge.
 * The method returns the location of the "real" edge bend point taking into 
   * account the center of the positioning of its target node. 
   * @param e the edge whose "real" target point is queried.
   * @return the "real" target point of the bend on an edge in the
   * layout/drawing.
   */
  public YPoint getTargetPointAbs(Edge e) {
    YPoint p = getLayout(e).getTargetPoint();
    if (p == null) {
      p = getCenter(e.target());
      return p;
    }
    // The offset is added to the target center, just as for the source.
    return new YPoint(getCenterX(e.target()) + p.getX(), getCenterY(e.target()) + p.getY() );
  }

  /**
   * Specifies the absolute location of the source "real" edge bend point of
 * an edge.
 * The method places the "real" edge bend point taking into account the center
 * of the positioning of its source node. 
   * @param e the edge whose "real" source point is set. 
   * @param p the new location of the "real" source point of the bend on an edge in the
   * layout/drawing.
   */
  public void setSourcePointAbs( Edge e, YPoint p ) {
    // Inverse of getSourcePointAbs: absolute (35, 20) with source center (30, 35) is stored as (5,
    // -15). Later moves of the node therefore carry this point along.
    p = new YPoint( p.getX() - getCenterX( e.source() ), p.getY() - getCenterY( e.source() ) );
    getLayout( e ).setSourcePoint(p);
  }
  
  /**
   * Specifies the absolute location of the target "real" edge bend point of
 * an edge.
 * The method places the "real" edge bend point taking into account the center
 * of the positioning of its target node. 
   * @param e the edge whose "real" target point is set. 
   * @param p the new location of the "real" target point of the bend on an edge in the
   * layout/drawing.
   */
  public void setTargetPointAbs( Edge e, YPoint p ) {
    // Same conversion, against the target node's current center.
    p = new YPoint( p.getX() - getCenterX( e.target() ), p.getY() - getCenterY( e.target() ) );
    getLayout( e ).setTargetPoint(p);
  }
  
   /**
    *  creates a list of Edges that can be iterated over
    */
   public EdgeList getEdgeList() {
       // Wraps the cursor returned by edges() in a new EdgeList.
       return new EdgeList(edges());
   }
   
   
   /**
    * Calculates the bouning box of the layout. This is, the smallest
    * rectangle that contains all nodes and edge bend points of the graph layout.
    * The sides of the boudning box are parallel to the coordinate axes.
    * @return the bounding box of the layout in the diagram canvas coordinate
    * system.
    */
   public Rectangle getBoundingBox() {
     // Starts at the extreme values so that the first node or bend point sets all four bounds.
     double minx = Double.MAX_VALUE;
     double miny = Double.MAX_VALUE;
     double maxx = - Double.MAX_VALUE;
     double maxy = - Double.MAX_VALUE;
     for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
       YPoint loc = getLocation(nc.node());
       YDimension size = getSize(nc.node());
       minx = Math.min(loc.getX(), minx);
       miny = Math.min(loc.getY(), miny);
       // A node's right and bottom sides are its origin plus its size.
       maxx = Math.max(loc.getX() + size.getWidth(), maxx);
       maxy = Math.max(loc.getY() + size.getHeight(), maxy);
     }
     // Only bend points are added; source and target points and labels do not widen the box.
     for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
       for (YCursor bc = getPoints(ec.edge()).cursor(); bc.ok(); bc.next()) {
         YPoint p = (YPoint) bc.current();
         minx = Math.min(p.getX(), minx);
         miny = Math.min(p.getY(), miny);
         maxx = Math.max(p.getX(), maxx);
         maxy = Math.max(p.getY(), maxy);
       }
     }
     // Rounded outward: minx 10.7 and maxx 50.2 give x 10 and width ceil(40.2) = 41,
     // so the rectangle still contains every node and bend point.
     int x = (int) Math.floor(minx);
     int y = (int) Math.floor(miny);
     return new Rectangle(x, y, (int) Math.ceil(maxx - x), (int) Math.ceil(maxy - y));
   }
   
}
