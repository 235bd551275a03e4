/*
 * Arranges all nodes of a graph on one circle while keeping each node near where it already sits.
 * doLayout derives a radius and generates candidate points on the circle by repeatedly halving its
 * angles. Each point then claims the not-yet-placed node that is closest to it under an
 * angle-weighted distance. The claiming order is recorded in orderedNodes and, optionally, in
 * markedNodes. Unless dryRun is set, nodes are then moved to their points, sorted by angle and
 * handed to a SingleCycleLayouter with the radius fixed.
 */
package y.layout.circular;

import java.util.Comparator;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.Layouter;

class CircularNodeLayouter implements Layouter
{
  private YPoint center = new YPoint();
  /**
   * When true, doLayout takes the radius from the node center farthest from center; when false, it
   * uses fixedRadius.
   */
  boolean automaticRadius = true;
  /**
   * In a dry run, doLayout only fills orderedNodes and markedNodes and leaves node coordinates
   * unchanged.
   */
  boolean dryRun = false;

  /**
   * Added to the radius only for the candidate points; the radius passed to SingleCycleLayouter
   * excludes it.
   */
  double spacing = 0;

  //field for fixed radius
  private double fixedRadius;

  //field for computed (or fixed) radius
  double radius;

  /**
   * Null until doLayout first runs; rebuilt on every call.
   */
  private NodeList orderedNodes;

  public YPoint getCenter() {
    return center;
  }

  public void setCenter(YPoint center) {
    this.center = center;
  }

  boolean isAutomaticRadius() {
    return automaticRadius;
  }

  void setAutomaticRadius(boolean automaticRadius) {
    this.automaticRadius = automaticRadius;
  }

  public double getSpacing() {
    return spacing;
  }

  public void setRadius(double spacing) {
    this.spacing = spacing;
  }

  void setFixedRadius(double fixedRadius) {
    this.fixedRadius = fixedRadius;
  }

  /**
   * Returns an NodeList which records the order of nodes consistent
   * with this circular layout.
   * @return NodeList the order of the nodes in this layout
   */
  public NodeList getCycleNodes() {
    return orderedNodes;
  }

  /**
   * Yields one point at angle 0, then, for each power of two n below twice the node count, the odd
   * multiples m of pi/n, so each round bisects the gaps left by the previous rounds. With 3 nodes,
   * n runs 1, 2, 4 and gives 0, pi, pi/2, 3pi/2, pi/4, 3pi/4, 5pi/4, 7pi/4. No angle repeats,
   * because m/n with m odd is already in lowest terms.
   */
  private YList generateCandidatePositions(LayoutGraph graph, double radius,
                                           double xc, double yc) {
    YList candidates = new YList();
    //add the point at angle 0
    candidates.add(pointOnCircle(xc, yc, radius, 0, 0));
    Node[] nodeArray = graph.getNodeArray();

    //initially, nodes A and B must be visually as far apart as possible
    //another node C will be as far away as possible from A and B
    //and so forth
    //so we start with the halves of the whole circle
    for (int n = 1; n < 2 * nodeArray.length; n = n << 1) {
      //then the quarters
      for (int m = 1; m < 2 * n; m = m + 2) {
        candidates.add(pointOnCircle(xc, yc, radius, m, n));
      }
    }
    return candidates;
  }

  /**
   * Returns the angle in radians, from 0 to pi, at (centerX, centerY) between the rays to the two
   * points, or 0 when either point coincides with that vertex.
   */
  private double angleBetween(double centerX, double centerY, double x1, double y1,
                              double x2, double y2) {
    double ex = x1 - centerX;
    double ey = y1 - centerY;
    double fx = x2 - centerX;
    double fy = y2 - centerY;

    double scalarProd = ex * fx + ey * fy;
    double length = Math.sqrt(ex * ex + ey * ey) * Math.sqrt(fx * fx + fy * fy);
    return length == 0 ? 0 : Math.acos(scalarProd / length);
  }

  private Node pickNearestNode(YPoint point, LayoutGraph graph, Node[] nodeArray,
                               NodeMap temporary, double xc, double yc) {
    Node nearestNode = null;

    double minDist = Double.MAX_VALUE;
    double minAng = Double.MAX_VALUE;
    // Scans every node, placed ones included; doLayout discards the pick if it is already placed,
    // so a candidate nearest to a placed node claims nothing.
    for (int i = 0; i < nodeArray.length; i++) {
      Node n = nodeArray[i];
      double x = graph.getCenterX(n);
      double y = graph.getCenterY(n);

      // The vertex is the candidate point, so this is the angle between the node and the circle
      // center as seen from there: 0 when the node lies straight inward.
      double angle = angleBetween(point.x, point.y, x, y, xc, yc);
      double currentDistance = penalizedDistance(point.x, point.y, x, y, angle);

      if (currentDistance < minAng) {
        minAng = currentDistance;
        nearestNode = n;
      }
    }
    return nearestNode;
  }

  private double distanceToCenter(LayoutGraph graph, Node n, YPoint center) {
    return center.distanceTo(graph.getCenterX(n), graph.getCenterY(n));
  }

  /**
   * Multiplies the Euclidean distance by 1 + (4*angle/pi)^8: an angle of pi/4 doubles it and pi/2
   * multiplies it by 257, so nodes away from the inward direction are strongly avoided. A zero
   * distance stays zero.
   */
  double penalizedDistance(double x, double y, double px, double py, double angle) {
    double dist = YPoint.distance(x, y, px, py);
    return (dist == 0) ? dist : dist * (1 + Math.pow(4d * angle / Math.PI, 8d));
  }

  //n parts of half circles and m parts of half circles will be either
  //opposite or nearby
  private YPoint pointOnCircle(double xc, double yc, double radius, int m, int n) {
    // m == 0 gives angle 0; otherwise the angle is pi*m/n, for example m=3, n=4 gives 3pi/4.
    double angle = (m == 0 ? 0 : (Math.PI * m / (double) n));

    double cosphi = Math.cos(angle);
    double sinphi = Math.sin(angle);
    return new YPoint(xc + cosphi * radius, yc + sinphi * radius);
  }

  public boolean canLayout(LayoutGraph graph)
  {
    return true;
  }

  public double getRadius() {
    return radius;
  }

  public boolean isDryRun() {
    return dryRun;
  }

  public void setSketchMode(boolean dryRun) {
    this.dryRun = dryRun;
  }

  public void doLayout(LayoutGraph graph)
  {
    double xc = center.getX();
    double yc = center.getY();
    if (automaticRadius) {
      // The circle passes through the node center farthest from center, so no node starts outside
      // it.
      radius = maxDistanceFrom(graph, xc, yc);
    } else {
      radius = fixedRadius;
    }

    YList candidatePositions = generateCandidatePositions(graph, radius + spacing, xc, yc);

    NodeMap processedNodes = graph.createNodeMap();
    final NodeMap position = graph.createNodeMap();

    Node[] nodeArray = graph.getNodeArray();
    int count = 0;

    orderedNodes = new NodeList();

    YCursor cursor = candidatePositions.cursor();
    //for each position, choose one adjacent node
    while (cursor.ok() && count <= nodeArray.length) {
      YPoint point = (YPoint) cursor.current();
      Node nextNode = pickNearestNode(point, graph, nodeArray, processedNodes, xc, yc);
      if (nextNode != null && !processedNodes.getBool(nextNode)) {
        //store computed position
        position.set(nextNode, point);
        orderedNodes.add(nextNode);
        // Marks are only ever set to true here, never cleared.
        if (markedNodes != null) {
          markedNodes.setBool(nextNode, true);
        }
        //and mark this node as processed
        count++;
        processedNodes.setBool(nextNode, true);
      }
      cursor.next();
    }

    if (!dryRun) {
      //now we need to place the nodes as close as possible to their computed
      //positions
      //we have to do this in order of their position starting from the positive x axis
      NodeCursor nodeCursor = graph.nodes();
      while (nodeCursor.ok()) {
        Node node = nodeCursor.node();
        YPoint p = (YPoint) position.get(node);
        // Nodes without a claimed point keep their current center.
        if (p != null) {
          graph.setCenter(node, p);
        }

        nodeCursor.next();
      }

      // Orders nodes by atan2 of the point coordinates relative to center, ascending from -pi to
      // pi, which measures the angle about the circle center.
      orderedNodes.sort(new Comparator() {
        public int compare(Object o1, Object o2) {
          YPoint p1 = (YPoint) position.get(o1);
          YPoint p2 = (YPoint) position.get(o2);
          double angle1 = Math.atan2(p1.y - center.getY(), p1.x - center.getX());
          double angle2 = Math.atan2(p2.y - center.getY(), p2.x - center.getX());
          return angle1 > angle2? 1 : angle1 < angle2? - 1 : 0;
        }
      });

      //do not need to recompute anything
      //so let SingleCycleLayouter do the job

      SingleCycleLayouter layouter = new SingleCycleLayouter();
      layouter.setAutomaticRadius(false);
      layouter.setFixedRadius(radius);

      Node firstNode = orderedNodes.firstNode();
      if (firstNode != null) {
        // The starting angle comes from the first node's center relative to the circle center,
        // which at this point has already been moved to its claimed point.
        double initialAngle = Math.atan2(graph.getCenterY(firstNode) - yc,
                                         graph.getCenterX(firstNode) - xc);
        layouter.setInitialAngle(initialAngle);
        layouter.placeNodesFixed(orderedNodes.nodes(), initialAngle);
      }
    }

    // Both maps are released in dry runs as well; orderedNodes stays with this instance for
    // getCycleNodes.
    graph.disposeNodeMap(position);
    graph.disposeNodeMap(processedNodes);
  }

  private double computeMaxRadius(LayoutGraph graph) {
    double radius = 0;
    Node[] nodeArray = graph.getNodeArray();
    for (int i = 0; i < nodeArray.length; i++) {
      Node n = nodeArray[i];
      YPoint p = graph.getCenter(n);
      for (int j = i + 1; j < nodeArray.length; j++) {
        Node next = nodeArray[j];
        radius = Math.max(radius, distanceToCenter(graph, next, p));
      }
    }
    return radius / 2.0;
  }

  /**
   * Largest distance from (xc, yc) to any node center; 0 for an empty graph.
   */
  private double maxDistanceFrom(LayoutGraph graph, double xc, double yc) {
    double distance = 0;
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node node = nc.node();
      double nodeDistance = graph.getCenter(node).distanceTo(xc, yc);
      distance = Math.max(distance, nodeDistance);
      nc.next();
    }
    return distance;
  }

  /**
   * Optional; when set, doLayout marks each node it places with true.
   */
  private NodeMap markedNodes;

  public void setFixedNodes(NodeMap markedNodes) {
    this.markedNodes = markedNodes;
  }
}
