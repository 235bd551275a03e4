package y.layout;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.AffineLine;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.geom.YVector;

public class LayoutTool {

  /** Row alignment: rows keep their leading position. */
  public static final int LEADING = 1;
  /** Row alignment: rows are aligned at the trailing side. */
  public static final int TRAILING = 2;
  /** Row alignment: the free space of a row is distributed between its
   * rectangles.
   */
  public static final int JUSTIFIED = 3;
  /** Row alignment: rows are centered. */
  public static final int CENTER = 4;

  private static final double HALF = 0.5;
  private static final YPointPath EMPTY_PATH = new YPointPath();
  private static final YPoint ORIGIN = YPoint.ORIGIN;

  /**
   * Returns the distance between node centers.
   */
  public static double getNodeDistance(LayoutGraph graph,
                                       Node n1, Node n2)
  {
    return YPoint.distance(graph.getCenterX(n1), graph.getCenterY(n1),
                           graph.getCenterX(n2), graph.getCenterY(n2));
  }

  /**
   * Returns the length of an edge (source port to target port).
   */
  public static double getPathLength(LayoutGraph graph, Edge edge)
  {
    YPoint sp = graph.getSourcePointAbs(edge);
    double x = sp.x;
    double y = sp.y;
    EdgeLayout el = graph.getLayout(edge);
    double result = 0.0;
    for (int i = 0; i < el.pointCount(); ++i) {
      YPoint p = el.getPoint(i);
      double xx = p.x;
      double yy = p.y;
      result += YPoint.distance(x, y, xx, yy);
      x = xx;
      y = yy;
    }
    YPoint tp = graph.getTargetPointAbs(edge);
    result += YPoint.distance(x, y, tp.x, tp.y);

    return result;
  }

  /**
   * Reverses an EdgeLayout.
   */
  public static void reverseEdgeLayout(EdgeLayout edgelayout) {
    if (edgelayout.pointCount() > 0) {
      List tmp = new ArrayList(edgelayout.pointCount());
      for (int i = edgelayout.pointCount() - 1; i >= 0; i--) {
        tmp.add(edgelayout.getPoint(i));
      }
      edgelayout.clearPoints();
      for (int i = 0; i < tmp.size(); i++) {
        YPoint p = (YPoint) tmp.get(i);
        edgelayout.addPoint(p.getX(), p.getY());
      }
    }
    YPoint p = edgelayout.getSourcePoint();
    edgelayout.setSourcePoint(edgelayout.getTargetPoint());
    edgelayout.setTargetPoint(p);
  }

  /**
   * Resets all bend points and source and target ports of the edges.
   */
  public static void resetPaths(LayoutGraph graph) {
    resetPaths(graph, true);
  }

  /**
   * Resets all bend points and, optionally, source and target ports
   * of the edges.
   */
  public static void resetPaths(LayoutGraph graph, boolean resetPorts) {
    if (resetPorts) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        graph.setSourcePointRel(edge, ORIGIN);
        graph.setTargetPointRel(edge, ORIGIN);
        graph.setPoints(edge, EMPTY_PATH);
      }
    } else {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        graph.setPoints(ec.edge(), EMPTY_PATH);
      }
    }
  }

  /**
   * Resets the bend points and the source and target ports of an edge.
   */
  public static void resetPath(LayoutGraph graph, Edge edge) {
    graph.setSourcePointRel(edge, ORIGIN);
    graph.setTargetPointRel(edge, ORIGIN);
    graph.setPoints(edge, EMPTY_PATH);
  }

  /**
   * Removes bend points which coincide with their predecessor on the
   * path of an edge, for all edges.
   * @see #removeDuplicateBends(LayoutGraph, Edge)
   */
  public static void removeDuplicateBends(LayoutGraph graph) {
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      removeDuplicateBends(graph, ec.edge());
    }
  }

  /**
   * Removes bend points which coincide with their predecessor on the
   * path of the edge.
   * For the edge locations this means: if the path is
   * <code>S.B1.B2...Bn.T</code>
   * with the source and target coordinates <code>S</code>
   * and <code>T</code> respectively, and if <code>Bi</code>
   * and <code>Bi+1</code> (or <code>S</code> and <code>B1</code>)
   * are equal for any <code>i</code>,
   * <code>Bi+1</code> will be deleted from the path.
   */
  public static void removeDuplicateBends(LayoutGraph graph, Edge edge) {
    EdgeLayout el = graph.getEdgeLayout(edge);
    int     i = 0;
    boolean b = false;
    YPoint  p0 = graph.getSourcePointAbs(edge);

    if (el.pointCount() > 0) {
      for (i = 0; i < el.pointCount(); i++) {
        YPoint p = el.getPoint(i);
        if (p0.equals(p)) {
          b = true;
          break;
        } else {
          p0 = p;
        }
      }
      if (b || p0.equals(graph.getTargetPointAbs(edge))) {
        YList pList = graph.getPathList(edge);
        p0 = (YPoint)pList.firstCell().getInfo();
        for (ListCell lc = pList.firstCell().succ();
             lc != pList.lastCell();
             lc = lc.succ())
        {
          if (lc.getInfo().equals(p0)) {
            pList.removeCell(lc);
          }
          p0 = (YPoint)lc.getInfo();
        }
        graph.setPath(edge, pList);
      }
    }
  }

  /**
   * Translates bend points of an edge.
   */
  public static void moveEdge(LayoutGraph graph, Edge edge,
                              double dx, double dy) {
    EdgeLayout el = graph.getEdgeLayout(edge);
    YPoint p;
    for (int i = el.pointCount() - 1; i >= 0; i--) {
      p = el.getPoint(i);
      el.setPoint(i, p.x + dx, p.y + dy);
    }
  }

  /**
   * Translates bend points of a set of edges.
   */
  public static void moveEdges(LayoutGraph graph, EdgeCursor edgeCursor,
                               double dx, double dy) {
    EdgeLayout el;
    YPoint p;
    for (; edgeCursor.ok(); edgeCursor.next()) {
      el = graph.getEdgeLayout(edgeCursor.edge());
      for (int i = el.pointCount() - 1; i >= 0; i--) {
        p = el.getPoint(i);
        el.setPoint(i, p.x + dx, p.y + dy);
      }
    }
  }

  /**
   * Translates a node.
   */
  public static void moveNode(LayoutGraph graph, Node node,
                              double dx, double dy) {
    NodeLayout nl = graph.getNodeLayout(node);
    nl.setLocation(nl.getX() + dx, nl.getY() + dy);
  }

  /**
   * Translates a subset of nodes.
   */
  public static void moveNodes(LayoutGraph graph, NodeCursor nodeCursor,
                               double dx, double dy) {
    NodeLayout nl;

    for (; nodeCursor.ok(); nodeCursor.next()) {
      nl = graph.getNodeLayout(nodeCursor.node());
      nl.setLocation(nl.getX() + dx, nl.getY() + dy);
    }
  }

  /**
   * Translates a set of nodes and edges.
   */
  public static void moveSubgraph(LayoutGraph graph, EdgeCursor edgeCursor,
                                  double dx, double dy) {
    HashSet visitedNodes = new HashSet();
    Edge currentEdge;

    for (; edgeCursor.ok(); edgeCursor.next()) {
      currentEdge = edgeCursor.edge();
      visitedNodes.add(currentEdge.source());
      visitedNodes.add(currentEdge.target());
      moveEdge(graph, currentEdge, dx, dy);
    }
    for (Iterator i = visitedNodes.iterator(); i.hasNext();) {
      moveNode(graph, (Node)i.next(), dx, dy);
    }
  }

  /**
   * Translates a set of nodes and edges.
   */
  public static void moveSubgraph(LayoutGraph graph, NodeCursor nodeCursor,
                                  double dx, double dy) {
    HashSet visitedNodes = new HashSet();
    Edge currentEdge;
    for (; nodeCursor.ok(); nodeCursor.next()) {
      moveNode(graph, nodeCursor.node(), dx, dy);
      visitedNodes.add(nodeCursor.node());
    }
    EdgeCursor edgeCursor = graph.edges();
    for (; edgeCursor.ok(); edgeCursor.next()) {
      currentEdge = edgeCursor.edge();

      if (visitedNodes.contains(currentEdge.source()) &&
          visitedNodes.contains(currentEdge.target()))
      {
        moveEdge(graph, currentEdge, dx, dy);
      }
    }
  }

  /**
   * Returns the bounding box for a set of nodes and edges.
   */
  public static Rectangle2D getBoundingBox(LayoutGraph graph,
                                           NodeCursor nc, EdgeCursor ec) {
    Rectangle2D nodeRect = getBoundingBox(graph, nc);
    Rectangle2D edgeRect = getBoundingBox(graph, ec);
    if (nodeRect.getWidth() < 0) {
      return edgeRect;
    } else if (edgeRect.getWidth() < 0) {
      return nodeRect;
    }
    else {
      nodeRect.add(edgeRect);
      return nodeRect;
    }
  }

  /**
   * Returns the bounding box for a set of nodes.
   */
  public static Rectangle2D getBoundingBox(LayoutGraph graph, NodeCursor nc) {
    if (nc.ok()) {
      double xmin = Double.MAX_VALUE, ymin = Double.MAX_VALUE;
      double xmax = -Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
      NodeLayout nl;
      for (; nc.ok(); nc.next()) {
        nl = graph.getLayout(nc.node());
        xmin = Math.min(xmin, nl.getX());
        ymin = Math.min(ymin, nl.getY());
        xmax = Math.max(xmax, nl.getX() + nl.getWidth());
        ymax = Math.max(ymax, nl.getY() + nl.getHeight());
      }
      return new Rectangle2D.Double(xmin, ymin, xmax - xmin, ymax - ymin);
    } else {
      return new Rectangle2D.Double(0,0,-1,-1);
    }
  }

  /**
   * Returns the bounding box for a set of edges, including their bends
   * and their source and target points.
   */
  public static Rectangle2D getBoundingBox(LayoutGraph graph, EdgeCursor ec) {
    if (ec.ok()) {
      YPoint p = graph.getSourcePointAbs(ec.edge());
      EdgeLayout el;
      double xmin = p.x, ymin = p.y;
      double xmax = p.x, ymax = p.y;
      for (; ec.ok(); ec.next()) {
        Edge e = ec.edge();
        el = graph.getLayout(e);
        for (int i = el.pointCount() - 1; i >= 0; i--) {
          p = el.getPoint(i);
          xmin = Math.min(xmin,p.x);
          xmax = Math.max(xmax,p.x);
          ymin = Math.min(ymin,p.y);
          ymax = Math.max(ymax,p.y);
        }
        p = graph.getSourcePointAbs(e);
        xmin = Math.min(xmin,p.x);
        xmax = Math.max(xmax,p.x);
        ymin = Math.min(ymin,p.y);
        ymax = Math.max(ymax,p.y);
        p = graph.getTargetPointAbs(e);
        xmin = Math.min(xmin,p.x);
        xmax = Math.max(xmax,p.x);
        ymin = Math.min(ymin,p.y);
        ymax = Math.max(ymax,p.y);
      }
      return new Rectangle2D.Double(xmin, ymin, xmax - xmin, ymax - ymin);
    } else {
      return new Rectangle2D.Double(0,0,-1,-1);
    }
  }

  /**
   * Returns the bounding box for a set of nodes and edges.
   */
  public static Rectangle2D getBoundingBox(LayoutGraph graph,
                                           NodeCursor nodeCursor,
                                           EdgeCursor edgeCursor,
                                           boolean includeLabels) {
    Rectangle2D bb = getBoundingBox(graph, nodeCursor, edgeCursor);

    if (includeLabels) {
      YRectangle rect;
      YPoint position;
      //Collect the node labels and add their bounding box.

      nodeCursor.toFirst();
      while (nodeCursor.ok()) {
        NodeLabelLayout[] labels = graph.getNodeLabelLayout(nodeCursor.node());
        NodeLayout layout = graph.getLayout(nodeCursor.node());
        if (labels != null) {
          if (labels.length > 0) {
            for (int i = 0; i < labels.length; ++i) {
              NodeLabelModel model = labels[i].getLabelModel();
              rect = labels[i].getBox();
              position = model.getLabelPlacement(
                  rect, layout, labels[i].getModelParameter());
              bb.add(position.x, position.y);
              bb.add(position.x + rect.width, position.y + rect.height);
            }
          }
        }
        nodeCursor.next();
      }
      //Collect the edge labels and add their bounding box.
      edgeCursor.toFirst();
      while (edgeCursor.ok()) {
        EdgeLabelLayout[] labels = graph.getEdgeLabelLayout(edgeCursor.edge());
        EdgeLayout edgelayout = graph.getEdgeLayout(edgeCursor.edge());
        NodeLayout sourceNodeLayout =
            graph.getNodeLayout(edgeCursor.edge().source());
        NodeLayout targetNodeLayout =
            graph.getNodeLayout(edgeCursor.edge().target());
        if (labels != null) {
          if (labels.length > 0) {
            for (int i = 0; i < labels.length; ++i) {
              EdgeLabelModel model = labels[i].getLabelModel();
              rect = labels[i].getBox();
              position = model.getLabelPlacement(
                  rect, edgelayout, sourceNodeLayout, targetNodeLayout,
                  labels[i].getModelParameter());
              bb.add(position.x, position.y);
              bb.add(position.x + rect.width, position.y + rect.height);
            }
          }
        }
        edgeCursor.next();
      }
    }

    return bb;
  }

  /**
   * Removes all port assignments from the edges.
   */
  public static void resetPorts(LayoutGraph graph) {
    YPoint p0 = YPoint.ORIGIN;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      graph.setSourcePointRel(edge, p0);
      graph.setTargetPointRel(edge, p0);
    }
  }

  //////////////////////////////////////////////////////////////////////
  ////////// begin toolbox for clipping edges on bounding box //////////
  //////////////////////////////////////////////////////////////////////

  public static YPointPath getEdgeClippedOnBB(
      EdgeLayout edgeLayout,
      NodeLayout sourceNodeLayout,
      NodeLayout targetNodeLayout) {
    return getEdgeClippedOnBB(edgeLayout, sourceNodeLayout, targetNodeLayout,
        0d);
  }

  public static YPointPath getEdgeClippedOnBB(
      LayoutGraph graph,
      Edge e) {
    return getEdgeClippedOnBB(graph.getLayout(e),
        graph.getLayout(e.source()),
        graph.getLayout(e.target()));
  }

  public static YPointPath getEdgeClippedOnBB(
      EdgeLayout edgeLayout,
      NodeLayout sourceNodeLayout,
      NodeLayout targetNodeLayout,
      double wBorder) {
    // virtual node bounding boxes (bb for bounding box)
    YPoint sourceBbPos =
        new YPoint(sourceNodeLayout.getX() - wBorder,
        sourceNodeLayout.getY() - wBorder);
    YDimension sourceBbSize =
        new YDimension(sourceNodeLayout.getWidth() + 2 * wBorder,
        sourceNodeLayout.getHeight()+ 2 * wBorder);

    YPoint targetBbPos =
        new YPoint(targetNodeLayout.getX() - wBorder,
        targetNodeLayout.getY() - wBorder);
    YDimension targetBbSize =
        new YDimension(targetNodeLayout.getWidth() + 2 * wBorder,
        targetNodeLayout.getHeight()+ 2 * wBorder);

    YPoint sp;
    Vector pts = new Vector(edgeLayout.pointCount() + 2);
    sp = new YPoint(edgeLayout.getSourcePoint().getX() + sourceBbPos.getX() +
                    sourceBbSize.getWidth() / 2,
                    edgeLayout.getSourcePoint().getY() + sourceBbPos.getY() +
                    sourceBbSize.getHeight() / 2);
    pts.addElement(sp);
    for (int i = 0; i < edgeLayout.pointCount(); i++) {
      pts.addElement(edgeLayout.getPoint(i));
    }
    sp = new YPoint(edgeLayout.getTargetPoint().getX() + targetBbPos.getX() +
                    targetBbSize.getWidth() / 2,
                    edgeLayout.getTargetPoint().getY() + targetBbPos.getY() +
                    targetBbSize.getHeight() / 2);
    pts.addElement(sp);

    YPoint sourceP = (YPoint) pts.firstElement();
    YPoint targetP = (YPoint) pts.lastElement();

    Vector result = new Vector();

    int i = 0;
    while (isPointInRect(sourceBbPos, sourceBbSize, (YPoint) pts.elementAt(i))) {
      i++;
      if (i == pts.size()) {
        return new YPointPath(); // return empty edge
      }
    }
    if (i > 0) {
      result.addElement(
          getRectExitPoint(sourceBbPos, sourceBbSize, (YPoint) pts.elementAt(i - 1),
          (YPoint) pts.elementAt(i)));
    }


    while (!isPointInRect(targetBbPos, targetBbSize, (YPoint) pts.elementAt(i))) {
      result.addElement(pts.elementAt(i));
      i++;
      if (i == pts.size()) {
        return new YPointPath(result);
      }
    }
    if (i > 0) {
      result.addElement(
          getRectExitPoint(targetBbPos, targetBbSize, (YPoint) pts.elementAt(i),
          (YPoint) result.lastElement()));
    }
    else {
      result = pts;
    }

    return new YPointPath(result);
  }

  /**
   * Checks whether the path of an edge (including the source and target
   * anchor points) leaves the bounding boxes of both incident nodes.
   */
  public static boolean isEdgeOutsideNodes(LayoutGraph graph, Edge e) {
    return isEdgeOutsideNodes(graph.getLayout(e),
        graph.getLayout(e.source()),
        graph.getLayout(e.target()),
        0d);
  }

  /**
   * Checks whether the path of an edge (including the source and target
   * anchor points) leaves the bounding boxes of both incident nodes.
   * @param wBorder a padding for the bounding boxes to adjust the border
   * width.
   */
  public static boolean isEdgeOutsideNodes(
      EdgeLayout edgeLayout,
      NodeLayout sourceNodeLayout,
      NodeLayout targetNodeLayout,
      double wBorder) {
    // virtual node bounding boxes (bb for bounding box)
    YPoint sourceBbPos =
        new YPoint(sourceNodeLayout.getX() - wBorder,
        sourceNodeLayout.getY() - wBorder);
    YDimension sourceBbSize =
        new YDimension(sourceNodeLayout.getWidth() + 2 * wBorder,
        sourceNodeLayout.getHeight()+ 2 * wBorder);

    YPoint targetBbPos =
        new YPoint(targetNodeLayout.getX() - wBorder,
        targetNodeLayout.getY() - wBorder);
    YDimension targetBbSize =
        new YDimension(targetNodeLayout.getWidth() + 2 * wBorder,
        targetNodeLayout.getHeight()+ 2 * wBorder);

    YPoint sp;
    Vector pts = new Vector(edgeLayout.pointCount() + 2);
    sp = new YPoint(edgeLayout.getSourcePoint().getX() + sourceBbPos.getX() +
                    sourceBbSize.getWidth() / 2,
                    edgeLayout.getSourcePoint().getY() + sourceBbPos.getY() +
                    sourceBbSize.getHeight() / 2);
    pts.addElement(sp);
    for (int i = 0; i < edgeLayout.pointCount(); i++) {
      pts.addElement(edgeLayout.getPoint(i));
    }
    sp = new YPoint(edgeLayout.getTargetPoint().getX() + targetBbPos.getX() +
                    targetBbSize.getWidth() / 2,
                    edgeLayout.getTargetPoint().getY() + targetBbPos.getY() +
                    targetBbSize.getHeight() / 2);
    pts.addElement(sp);

    YPoint sourceP = (YPoint) pts.firstElement();
    YPoint targetP = (YPoint) pts.lastElement();

    if (!isPointInRect(sourceBbPos, sourceBbSize, sourceP)) {
      pts.insertElementAt(new YPoint(sourceBbPos.getX() + sourceBbSize.getWidth() / 2,
          sourceBbPos.getY() + sourceBbSize.getHeight() / 2), 0);
    }
    if (!isPointInRect(targetBbPos, targetBbSize, targetP)) {
      pts.addElement(new YPoint(targetBbPos.getX() + targetBbSize.getWidth() / 2,
          targetBbPos.getY() + targetBbSize.getHeight() / 2));
    }

    boolean sourceAlone = false, targetAlone = false;
    for (int i = 0; i < pts.size(); i++) {
      YPoint tmp = (YPoint) pts.elementAt(i);

      if (!isPointInRect(sourceBbPos, sourceBbSize, tmp)) {
        sourceAlone = true;
      }
      if (!isPointInRect(targetBbPos, targetBbSize, tmp)) {
        targetAlone = true;
      }
    }
    return targetAlone && sourceAlone;
  }

  public static void clipEdgesOnBB(LayoutGraph graph) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      clipEdgeOnBB(graph, ec.edge());
    }
  }

  public static void clipEdgeOnBB(LayoutGraph graph, Edge edge) {
    Vector pts = getEdgeClippedOnBB(graph, edge).toVector();
    if (pts.isEmpty()) {
      return;
    }
    // set the new bends including source and target anchor points
    graph.setSourcePointAbs(edge, (YPoint) pts.elementAt(0));
    graph.setTargetPointAbs(edge, (YPoint) pts.elementAt(pts.size() - 1));

    // remove source and target point and set the remaining bends
    pts.removeElementAt(pts.size() - 1);
    pts.removeElementAt(0);
    graph.setPoints(edge, new YPointPath(pts));
  }

  //////////////////////////////////////////////////////////////////////
  ///////////// end toolbox for clipping edges on bounding box /////////
  //////////////////////////////////////////////////////////////////////

  public static String edgeLayoutString(LayoutGraph graph, Edge edge) {
    StringBuffer result = new StringBuffer();
    for (YCursor pc = graph.getPoints(edge).cursor(); pc.ok(); pc.next()) {
      YPoint p = (YPoint) pc.current();
      result.append("X: " + p.getX() + " Y: " + p.getY() + "\n");
    }
    return result.toString();
  }

  public static void roundNodeLayout(LayoutGraph graph, Node node) {
    graph.setSize(node, roundDimension(graph.getSize(node)));
    graph.setLocation(node, roundPoint(graph.getLocation(node)));
  }

  public static void roundEdgeLayout(LayoutGraph graph, Edge edge) {
    Vector v = graph.getPoints(edge).toVector();
    Vector v2 = new Vector(v.size());
    for (int i = 0; i < v.size(); i++) {
      v2.addElement(roundPoint((YPoint) v.elementAt(i)));
    }
    graph.setPoints(edge, new YPointPath(v2));
    graph.setSourcePointRel(edge, roundPoint(graph.getSourcePointRel(edge)));
    graph.setTargetPointRel(edge, roundPoint(graph.getTargetPointRel(edge)));
  }

  public static void roundLayout(LayoutGraph graph) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      roundEdgeLayout(graph, ec.edge());
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      roundNodeLayout(graph, nc.node());
    }
  }

  //////////////////////////////////////////////////////////////////////
  ////////////  begin routeEdgesParallel ///////////////////////////////
  //////////////////////////////////////////////////////////////////////

  /**
   * Routes an edge parallel to a master edge with the given distance.
   */
  public static void routeEdgesParallel(LayoutGraph graph,
                                        Edge masterEdge,
                                        Edge shiftEdge,
                                        double delta) {
    routeEdgesParallel(graph, masterEdge, shiftEdge, delta, false, 0.0, 0.0);
  }

  /**
   * Routes an edge parallel to a master edge with the given distance.
   * If <code>labelnodes</code> is set, the shifted edge gets additional
   * bends at its ends and keeps the end points of the master edge.
   */
  public static void routeEdgesParallel(LayoutGraph graph,
                                        Edge masterEdge,
                                        Edge shiftEdge,
                                        double delta,
                                        boolean labelnodes,
                                        double labeldist_abs,
                                        double labeldist_rel) {
    // copy the master path without consecutive duplicate points
    YPoint[] path = new YPoint[graph.getPath(masterEdge).length()];
    int count = 0;
    for (YCursor pc = graph.getPath(masterEdge).cursor(); pc.ok(); pc.next()) {
      YPoint p = (YPoint) pc.current();
      if (count <= 0 || !p.equals(path[count - 1])) {
        path[count] = new YPoint(p.getX(), p.getY());
        count++;
      }
    }
    int n = count;
    if (n < 2) {
      return;
    }
    YList bends = new YList();
    YVector firstDir = new YVector(path[1], path[0]);
    YVector firstShift = YVector.orthoNormal(firstDir);
    firstShift.scale(delta);
    YVector.add(path[0], firstShift);
    YPoint sourcePoint;
    if (labelnodes) {
      YVector v = new YVector(firstDir);
      double length = v.length();
      v.scale((labeldist_rel * length + labeldist_abs) / length);
      v.add(firstShift);
      bends.add(YVector.add(path[0], v));
      sourcePoint = path[0];
    } else {
      sourcePoint = YVector.add(path[0], firstShift);
    }
    YPoint secondPoint = YVector.add(path[1], firstShift);
    AffineLine line = new AffineLine(sourcePoint, secondPoint);
    // each inner bend is the crossing of two consecutive shifted segments
    for (int i = 1; i < n - 1; i++) {
      AffineLine prevLine = line;
      YVector shift = YVector.orthoNormal(new YVector(path[i + 1], path[i]));
      shift.scale(delta);
      YPoint start = YVector.add(path[i], shift);
      YPoint end = YVector.add(path[i + 1], shift);
      line = new AffineLine(start, end);
      YPoint crossing = AffineLine.getCrossing(prevLine, line);
      if (crossing != null) {
        bends.add(crossing);
      }
    }
    YVector lastDir = new YVector(path[n - 1], path[n - 2]);
    YPoint targetPoint;
    if (labelnodes) {
      YVector v = new YVector(lastDir);
      YVector shift = YVector.orthoNormal(lastDir);
      shift.scale(delta);
      double length = v.length();
      v.scale((labeldist_rel * length + labeldist_abs) / -length);
      shift.add(v);
      bends.add(YVector.add(path[n - 1], shift));
      targetPoint = path[n - 1];
    } else {
      YVector shift = YVector.orthoNormal(lastDir);
      shift.scale(delta);
      targetPoint = YVector.add(path[n - 1], shift);
    }
    if (masterEdge.source().equals(shiftEdge.source())) {
      graph.setPoints(shiftEdge, bends);
      graph.setEndPointsAbs(shiftEdge, sourcePoint, targetPoint);
    } else {
      bends.reverse();
      graph.setPoints(shiftEdge, bends);
      graph.setEndPointsAbs(shiftEdge, targetPoint, sourcePoint);
    }
  }

  /**
   * This routing step routes a set of edges parallel to a certain
   * master edge, provided that this master edge and the edges to
   * be parallely routed have the same source or same target node
   * (they would then then be "parallel" edges because they have
   * one common endpoint).
   */
  public static void routeEdgesParallel(LayoutGraph graph,
                                        Edge masterEdge,
                                        EdgeList shiftEdges,
                                        double delta) {
    routeEdgesParallel(graph, masterEdge, shiftEdges, delta, false, false,
                       0.0, 0.0);
  }

  public static void routeEdgesParallel(LayoutGraph graph,
                                        Edge masterEdge,
                                        EdgeList shiftEdges,
                                        double delta,
                                        boolean centered,
                                        boolean labelnodes,
                                        double labeldist_abs,
                                        double labeldist_rel) {
    double current_delta = delta;
    double offset = 0.0;

    // if centered is true and the number of edges in shiftEdges is odd,
    // all edges including the master edge are shifted by half a distance
    if (centered && ((shiftEdges.size() % 2) == 1)) {
      offset -= delta*HALF;
    }
    for (EdgeCursor ec = shiftEdges.edges(); ec.ok(); ec.next()) {

      routeEdgesParallel(graph, masterEdge, ec.edge(),
          current_delta + offset,
          labelnodes, labeldist_abs, labeldist_rel);

      if (current_delta < 0) {
        current_delta -= delta;
      }
      current_delta = -current_delta;
    }

    if (centered && ((shiftEdges.size() % 2) == 1)) {
      routeEdgesParallel(graph, masterEdge, masterEdge,
          -delta*HALF,
          labelnodes, labeldist_abs, labeldist_rel);
    }

  }

  //////////////////////////////////////////////////////////////////////
  ///////////// end routeEdgesParallel /////////////////////////////////
  //////////////////////////////////////////////////////////////////////


  //////////////////////////////////////////////////////////////////////
  ///////////// begin routeSelfLoop ////////////////////////////////////
  //////////////////////////////////////////////////////////////////////

  public static void routeSelfLoop(LayoutGraph graph, Edge edge) {

    Vector v = new Vector(); // path of edge

    // get location and size of source node
    YPoint nodeLoc = graph.getLocation(edge.source());
    YDimension nodeSize = graph.getSize(edge.source());

    // start and end point of the loop inside the upper left quarter
    YPoint startEndPoint =
        new YPoint(nodeLoc.getX() + nodeSize.getWidth() / 4,
        nodeLoc.getY() + nodeSize.getHeight() / 4);

    v.addElement(
        new YPoint(
        nodeLoc.getX() + nodeSize.getWidth() / 4,
        nodeLoc.getY() - 20));
    v.addElement(
        new YPoint(
        nodeLoc.getX() - 20,
        nodeLoc.getY() - 20));
    v.addElement(
        new YPoint(
        nodeLoc.getX() - 20,
        nodeLoc.getY() + nodeSize.getHeight() / 4));

    // set path of edge and source / target points
    graph.setPoints(edge, new YPointPath(v));
    graph.setSourcePointAbs(edge, startEndPoint);
    graph.setTargetPointAbs(edge, startEndPoint);
  }

  //////////////////////////////////////////////////////////////////////
  ///////////// end routeSelfLoop //////////////////////////////////////
  //////////////////////////////////////////////////////////////////////

  /**
   * Assigns the reverse layout of original to the edge swapped.
   */
  public static void assignReverseLayout(
      LayoutGraph graph,
      Edge swapped, Edge original) {
    graph.setSourcePointAbs(swapped, graph.getTargetPointAbs(original));
    graph.setTargetPointAbs(swapped, graph.getSourcePointAbs(original));
    graph.setPoints(swapped, graph.getPoints(original).createReverse());
  }

  public static String getNodePositions(LayoutGraph graph) {
    StringBuffer result = new StringBuffer("Node Positions:\n");
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      result.append(nc.node() + " " + graph.getLocation(nc.node()) + "\n");
    }
    return result.toString();
  }

  /**
   * Sets all node locations to the origin and clears all
   * edge paths (bends and ports).
   */
  public static void initDiagram(LayoutGraph graph) {
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      graph.setLocation(nc.node(), new YPoint(0, 0));
      nc.next();
    }
    resetPaths(graph);
  }

  private static boolean isPointInRect(YPoint rectPos, YDimension rectSize, YPoint point) {
    return point.x >= rectPos.x &&
        point.y >= rectPos.y &&
        point.x <= rectPos.x + rectSize.getWidth() &&
        point.y <= rectPos.y + rectSize.getHeight();
  }

  private static YPoint getRectExitPoint(YPoint rectPos, YDimension rectSize, YPoint pI, YPoint pO) {
    Point2D.Double intersectionPoint = clipSegmentToRect(rectPos.x, rectPos.y,
        rectSize.getWidth(), rectSize.getHeight(), pI.x, pI.y,
        pO.x, pO.y, null);
    return new YPoint(intersectionPoint.x, intersectionPoint.y);
  }

  /**
   * Clips a line segment from (p0x, p0y) towards (p1x, p1y) to a rectangle
   * with the given upper left point (rx, ry), height h and width w.
   *
   * @param rx x coordinate of the upper left corner of the rectangle
   * @param ry y coordinate of the upper left corner of the rectangle
   * @param w  the width of the rectangle
   * @param h  the height of the rectangle
   * @param p0x x coordinate of the first point of the segment
   * @param p0y y coordinate of the first point of the segment
   * @param p1x x coordinate of the second point of the segment
   * @param p1y y coordinate of the second point of the segment
   * @param dest place for the result
   *
   * @return the point where the line from the first point towards the
   * second point leaves the rectangle if the first point lies inside the
   * rectangle, else the first point
   */
  private static Point2D.Double clipSegmentToRect(double rx, double ry,
                                                  double w, double h,
                                                  double p0x, double p0y,
                                                  double p1x, double p1y,
                                                  Point2D.Double dest) {
    double deltaX = 0.0;
    double deltaY = 0.0;
    double slope = 0.0;

    if (dest == null) {
      dest = new Point2D.Double();
    }

    // check if the first point is in the rectangle
    if (p0x >= rx && p0y >= ry && p0x <= rx + w && p0y <= ry + h) {
      deltaX = p1x - p0x;
      deltaY = p1y - p0y;

      if (deltaX == 0.0) // vertical line
      {
        if (deltaY < 0) // upwards
        {
          dest.x = p0x;
          dest.y = (double) ry;
        } else { // downwards
          dest.x = p0x;
          dest.y = (double) (ry + h);
        }
      } else if (deltaY == 0.0) // horizontal line
      {
        if (deltaX < 0) // to the left
        {
          dest.x = rx;
          dest.y = p0y;
        } else { // to the right
          dest.x = (double) (rx + w);
          dest.y = p0y;
        }
      } else {
        slope = deltaY / deltaX;

        if (deltaX > 0) { // to the right
          double eventualYIntersection = p0y + slope * (rx + w - p0x);

          if (eventualYIntersection < ry) // upper border hit first
          {
            dest.x = p0x + (ry - p0y) / slope;
            dest.y = (double) ry;
          } else if (eventualYIntersection <= ry + h) // right border hit first
          {
            dest.x = (double) (rx + w);
            dest.y = eventualYIntersection;
          } else // lower border hit first
          {
            dest.x = p0x + (ry + h - p0y) / slope;
            dest.y = (double) (ry + h);
          }
        }
        else { // to the left
          double eventualYIntersection = p0y + slope * (rx - p0x);

          if (eventualYIntersection < ry) // upper border hit first
          {
            dest.x = p0x + (ry - p0y) / slope;
            dest.y = (double) ry;
          } else if (eventualYIntersection <= ry + h) // left border hit first
          {
            dest.x = (double) rx;
            dest.y = eventualYIntersection;
          } else // lower border hit first
          {
            dest.x = p0x + (ry + h - p0y) / slope;
            dest.y = (double) (ry + h);
          }
        }
      }
    } else {
      // the first point is outside of the rectangle
      dest.x = p0x;
      dest.y = p0y;
      return dest;
    }
    return dest;
  }

  private static YPoint roundPoint(YPoint point) {
    return new YPoint(roundValue(point.getX()), roundValue(point.getY()));
  }

  private static YDimension roundDimension(YDimension dim) {
    return new YDimension(roundValue(dim.getWidth()), roundValue(dim.getHeight()));
  }

  private static double roundValue(double value) {
    return Math.floor(value + HALF);
  }

  /**
   * Arranges the specified rectangles in rows so that they fill an rectangular area with
   * the specified aspect ratio.
   * @param rects the array of Rectangle2D that have to be arranged
   * @param target a reference argument to put the resulting bounding box in
   * @param aspectRatio the desired aspect ratio of the target area
   * @return the number of rows
   */
  public final static int arrangeRectangleRows(
      Rectangle2D[] rects, Rectangle2D target, double aspectRatio) {
    return arrangeRectangleRows(rects, target, aspectRatio, LEADING);
  }

  /**
   * Computes a rectangle grid for the given rects.
   * @param rects an array of java.awt.geom.Rectangle2D
   * @param bounds the bounds of the grid layout
   * @param aspectRatio the aspectRatio of the grid layout
   * @param gridSize array with length two, first is row number, second the column
   * number
   */
   final static void computeRectangleGrid(
			Rectangle2D[] rects,
			Rectangle2D bounds,
			double aspectRatio,
			int[] gridSize)
	{
		if (rects == null || rects.length < 1 ) {
			if( bounds != null )
				bounds.setFrame(0.0,0.0,0.0,0.0);
			gridSize[1] = 0;
			gridSize[0] = 0;
			return;
		}

		//aspectRatio is width / height
		//maximal box

		double maxWidth = 0d;
		double maxHeight = 0d;

		for( int i = 0; i < rects.length; i++ ) {
			Rectangle2D a = rects[i];
			maxWidth = Math.max( maxWidth, a.getWidth() );
			maxHeight = Math.max( maxHeight, a.getHeight() );
		}

		//assume all boxes maximal are arranged in a rectangle, compute
		//dimensions of that rectangle
		double a = maxWidth * maxHeight * rects.length;
		double x = a / Math.sqrt( a / (double)aspectRatio );
		//number of columns
		int c = Math.max( 1, (int) Math.floor( x / maxWidth ) );
		//number of rows
		int r = (int) Math.ceil( rects.length / (double) c );
		int c2 = Math.max( 1, (int) Math.ceil( x / maxWidth ) );
		int r2 = (int) Math.ceil( rects.length / (double) c2 );
		//take the grid with fewer cells
		int columns;
		int rows;
		if( c * r < c2 * r2 ) {
			columns = c;
			rows = r;
		}
		else {
			columns = c2;
			rows = r2;
		}
		//now place boxes for computed columns and rows
		int row = 0;
		int col = 0;
		double width = 0d;
		double height = 0d;
		if( maxWidth > maxHeight ) {		
			//left to right, top to bottom
			for( int i = 0; i < rects.length; i++ ) {
				rects[i].setFrame(col*maxWidth,row*maxHeight,rects[i].getWidth(), rects[i].getHeight());
				width = Math.max( width, rects[i].getMaxX() );
				height = Math.max( height, rects[i].getMaxY() );
				col++;
				if( col >= columns ) {
					row++;
					col = 0;
				}
			}
		}
		else {
			//top to bottom, left to right
			for( int i = 0; i < rects.length; i++ ) {
				rects[i].setFrame(col*maxWidth,row*maxHeight,rects[i].getWidth(), rects[i].getHeight());
				width = Math.max( width, rects[i].getMaxX() );
				height = Math.max( height, rects[i].getMaxY() );
				row++;
				if( row >= rows ) {
					col++;
					row = 0;
				}
			}
		}
		
		if( bounds != null )
			bounds.setFrame(0d,0d,width,height);

		gridSize[0] = rows;
		gridSize[1] = columns;
	}
  /**
   * Arranges the specified rectangles in a grid so that they fill an rectangular area with
   * the specified aspect ratio.
   * @param rects an array of java.awt.geom.Rectangle2D
   * @param bounds a reference to put the size of the bounds rectangle in
   * @param aspectRatio the desired aspect ratio of the layout
   * @return the grid size with the number of rows as width and the number
   * of columns as height
   */
   public final static Dimension arrangeRectangleGrid( Rectangle2D[] rects,
              Rectangle2D bounds, double aspectRatio )
   {
	int[] gridSize = new int[2];
	computeRectangleGrid( rects, bounds, aspectRatio, gridSize );
	return new Dimension( gridSize[0], gridSize[1] );
   }

  /**
   * Arranges the specified rectangles in rows so that they fill an rectangular area with
   * the specified aspect ratio.
   * @param rects the array of Rectangle2D that have to be arranged
   * @param bounds a reference argument to put the resulting bounding box in
   * @param aspectRatio the desired aspect ratio of the target area
   * @param alignment LEADING, CENTER, TRAILING, or JUSTIFIED
   * @return the number of rows
   */
  public final static int arrangeRectangleRows(
      Rectangle2D[] rects, Rectangle2D bounds, double aspectRatio,
      int alignment) {
    if (rects == null || rects.length < 1) {
      if (bounds != null) {
        bounds.setFrame(0d, 0d, 0d, 0d);
      }
      return 0;
    }
    double minWidth = rects[0].getWidth();
    double maxWidth = rects[0].getWidth();
    double minHeight = rects[0].getHeight();
    double maxHeight = rects[0].getHeight();

    for (int i = 1; i < rects.length; i++) {
      double width = rects[i].getWidth();
      minWidth = Math.min(minWidth, width);
      maxWidth = Math.max(maxWidth, width);

      double height = rects[i].getHeight();
      minHeight = Math.min(minHeight, height);
      maxHeight = Math.max(maxHeight, height);
    }
    if (minHeight / maxHeight > 0.95 && minWidth / maxWidth > 0.95) {
			int[] gridSize = new int[2];
			computeRectangleGrid( rects, bounds, aspectRatio, gridSize );
			return gridSize[0];
    }
    
    //the rectangles differ noticeably in size
    
    YList sortedRects = new YList();
    double area = 0d;
    //put all rectangles into the list
    for (int i = 0; i < rects.length; i++) {
      Rectangle2D rect = rects[i];
      sortedRects.add(rects[i]);
      area += rect.getWidth() * rect.getHeight();
    }
    //order the rectangles from higher to lower
    sortedRects.sort(new Comparator() {
      public int compare(Object a, Object b) {
        Rectangle2D ra = (Rectangle2D) a;
        Rectangle2D rb = (Rectangle2D) b;
        int r = (int) rb.getHeight() - (int) ra.getHeight();
        if (r == 0) {
          r = (int) rb.getWidth() - (int) ra.getWidth();
        }
        return r;
      }
    });
    double rowWidthMax = 0;
    double rowHeightSum = 0;
    //aspect ratio is width / height
    double targetRowWidth = aspectRatio * Math.sqrt(area / aspectRatio);
    targetRowWidth = Math.max(minWidth, 0.9 * targetRowWidth);
    double deltaWidthSum = targetRowWidth;
    double bestRatioDeviation = Double.MAX_VALUE;
    YList bestRows = null;
    YList rows = new YList();
    boolean done;
    int rowCount;
    int iterations = 0;
    do {
      //arrange rectangles in rows
      iterations++;
      double minLargerWidthSum = Double.MAX_VALUE;
      YList currentList = new YList();
      rows.add(currentList);
      double widthMax = 0;
      double heightSum = 0;
      double currentRowWidth = 0;
      for (ListCell cell = sortedRects.firstCell(); cell != null; cell = cell.succ()) {
        Rectangle2D rect = (Rectangle2D) cell.getInfo();
        if (currentRowWidth + rect.getWidth() > deltaWidthSum && currentList.size() > 0) {
          //new row
          minLargerWidthSum = Math.min(currentRowWidth + rect.getWidth(), minLargerWidthSum);
          widthMax = Math.max(widthMax, currentRowWidth);
          currentList = new YList();
          currentList.add(rect);
          rows.add(currentList);
          currentRowWidth = rect.getWidth();
        } else {
          currentList.add(rect);
          currentRowWidth += rect.getWidth();
        }
        if (currentList.size() == 1) {
          Rectangle2D first = (Rectangle2D) currentList.first();
          heightSum += first.getHeight();
        }
        widthMax = Math.max(widthMax, currentRowWidth);
      }

      rowCount = rows.size();
      double deviation = widthMax / heightSum ;
      if( deviation > 0 ) {
        deviation = Math.max( deviation, aspectRatio ) / Math.min(deviation, aspectRatio );
        if( deviation < bestRatioDeviation ) {
          bestRatioDeviation = deviation;
          bestRows = rows;
          rows = new YList();
        }
      }
      
      done = true;
      if( aspectRatio * heightSum > widthMax && rowCount > 1 ) {
        //the arrangement is too high, retry with wider rows
        done = false;
        rows.clear();
        if (minLargerWidthSum < Double.MAX_VALUE) {
          deltaWidthSum = Math.max(1.1 * deltaWidthSum, minLargerWidthSum);
        } else {
          deltaWidthSum *= 1.1;
        }
      }
      if( iterations > 50 )
        done = true;
    } while (!done);

    if( bestRows != null ) {
      rows = bestRows;
    }
    //now we have a rows construct. now, unravel
    double y = 0;
    double x;
    Rectangle2D rect;
    YList currentList;
    //compute cell placements in rows
    for (YCursor rc = rows.cursor(); rc.ok(); rc.next()) {
      x = 0.0d;
      currentList = (YList) rc.current();
      for (YCursor cc = currentList.cursor(); cc.ok(); cc.next()) {
        rect = (Rectangle2D) cc.current();
        rect.setFrame(x, y, rect.getWidth(), rect.getHeight());
        x += rect.getWidth();
      }
      
      rowWidthMax = Math.max( rowWidthMax, x );
      y += getMaxHeight( currentList );
      rowHeightSum = Math.max( rowHeightSum, y );
    }
    //align cells within row
    switch( alignment ) {
      case TRAILING:
        for (YCursor rc = rows.cursor(); rc.ok(); rc.next()) {
          currentList = (YList) rc.current();
          double sw = rowWidthMax - getTotalWidth( currentList );
          for( ListCell cc = currentList.firstCell(); cc != null; cc = cc.succ() ) {
            rect = (Rectangle2D) cc.getInfo();
            rect.setFrame(rect.getX() + sw, rect.getY(), rect.getWidth(), rect.getHeight());
          }
        }
      break;
      case JUSTIFIED:
        double w;
        for (YCursor rc = rows.cursor(); rc.ok(); rc.next()) {
          x = 0;
          currentList = (YList) rc.current();
          if( currentList.size() > 1 ) {
            w = rowWidthMax - getTotalWidth( currentList );
            w /= (currentList.size()-1);
            for (ListCell cc = currentList.firstCell(); cc != null;
              cc = cc.succ()) {
              rect = (Rectangle2D) cc.getInfo();
              rect.setFrame(x, rect.getY(), rect.getWidth(),
                            rect.getHeight());
              x += rect.getWidth() + w;
            }
          }
        }
        break;
      case CENTER:
        for (YCursor rc = rows.cursor(); rc.ok(); rc.next()) {
          currentList = (YList) rc.current();
          double sw = (rowWidthMax - getTotalWidth( currentList )) / 2.0d;
          for( ListCell cc = currentList.firstCell(); cc != null; cc = cc.succ() ) {
            rect = (Rectangle2D) cc.getInfo();
            rect.setFrame(rect.getX() + sw, rect.getY(), rect.getWidth(), rect.getHeight());
          }
        }
      break;
    }

    if (bounds != null) {
      bounds.setFrame(0d, 0d, rowWidthMax, rowHeightSum);
    }
    return rows.size();
  }

  private static double getMaxHeight( YList currentList ) {
    double maxHeight = 0;
    for (ListCell cc = currentList.firstCell(); cc != null; cc = cc.succ()) {
      Rectangle2D rect = (Rectangle2D) cc.getInfo();
      maxHeight = Math.max( rect.getHeight(), maxHeight );
    }
    return maxHeight;
  }
  private static double getTotalWidth( YList currentList ) {
    double width = 0.0d;
    for (ListCell cc = currentList.firstCell(); cc != null; cc = cc.succ()) {
      Rectangle2D rect = (Rectangle2D) cc.getInfo();
      width += rect.getWidth();
    }
    return width;
  }
  /**
   * Returns true if a segment of the path of the given edge
   * intersects the given rectangle.
   * @param graph the graph containing the edge
   * @param e the edge
   * @param rect the rectangle
   * @return true if the path of the edge intersects with the
   * rectangle, false else
   */
  public static boolean pathIntersectsRect(
      LayoutGraph graph, Edge e, Rectangle2D rect) {
    YList list = graph.getPathList(e);
    YPoint a = (YPoint) list.pop(), b;

    while (!list.isEmpty()) {
      b = (YPoint) list.pop();
      if (rect.intersectsLine(a.x, a.y, b.x, b.y)) {
        return true;
      }
      a = b;
    }

    return false;
  }
  
  public static void applyGraphLayout( LayoutGraph original, GraphLayout gl ) {
		for( NodeCursor nc = original.nodes(); nc.ok(); nc.next() ) {
			Node n = nc.node();
			NodeLayout nl = gl.getNodeLayout( n );
			if( nl != null ) {
				original.setSize( n, nl.getWidth(), nl.getHeight() );
				original.setLocation( n, nl.getX(), nl.getY() );
			}
			NodeLabelLayout[] nll = gl.getNodeLabelLayout( n );
			NodeLabelLayout[] origNll = original.getNodeLabelLayout( n );
			if( nll != null && origNll != null ) {
				for( int i = 0; i < nll.length && i < origNll.length; i++ ) {
					origNll[i].setModelParameter( nll[i].getModelParameter() );
				}
			}
		}
		for( EdgeCursor ec = original.edges(); ec.ok(); ec.next() ) {
			Edge e = ec.edge();
			EdgeLayout el = gl.getEdgeLayout( e );
			if( el != null ) {
				EdgeLayout origEl = original.getEdgeLayout( e );
				origEl.setSourcePoint( el.getSourcePoint() );
				origEl.setTargetPoint( el.getTargetPoint() );
				if( origEl.pointCount() != el.pointCount() ) {
					origEl.clearPoints();
					for( int i = 0; i < el.pointCount(); i++ ) {
						YPoint p = el.getPoint(i);
						origEl.addPoint( p.getX(), p.getY() );
					}
				}
				else {
					for( int i = 0; i < el.pointCount(); i++ ) {
						YPoint p = el.getPoint(i);
						origEl.setPoint( i, p.getX(), p.getY() );
					}
				}
			}
			EdgeLabelLayout[] nll = gl.getEdgeLabelLayout( e );
			EdgeLabelLayout[] origNll = original.getEdgeLabelLayout( e );
			if( nll != null && origNll != null ) {
				for( int i = 0; i < nll.length && i < origNll.length; i++ ) {
					origNll[i].setModelParameter( nll[i].getModelParameter() );
				}
			}
		}
	}
}
