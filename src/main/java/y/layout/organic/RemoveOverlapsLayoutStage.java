/*
 * Removes node overlaps after an optional core layouter has run. It caches node centers and sizes,
 * padded by minimalDistance, in parallel arrays. It runs ShuffleLayouter, then checks how far the
 * nodes moved compared with the drawing's area. While they moved a lot, it spreads the cached
 * positions out from their mean and shuffles again. The helper methods and OverlapHandler all read
 * and write the same arrays. OverlapHandler turns each overlapping pair into an edge whose weight
 * is the scale that would separate the pair. scaleOverlappingComponents reads such weights and
 * enlarges each connected chain of overlaps around its center.
 */
package y.layout.organic;

import java.util.ArrayList;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeMap;
import y.base.YList;
import y.geom.IntersectionAlgorithm;
import y.geom.PlaneObject;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.util.BoundedQueue;
import y.util.YRandom;

public class RemoveOverlapsLayoutStage implements LayoutStage {
  private Layouter layouter;
  protected LayoutGraph graph;


  /**
   * Used only to jitter coincident nodes; never null after construction.
   */
  protected YRandom random;

  /** Holds diverse node center coordinates. */
  protected double[] x;
  /**
   * Each array has one slot per node, at the node's position in nodes; w and h hold widths and
   * heights padded by minimalDistance when it is positive.
   */
  protected double[] yCoords;
  protected double[] w;
  protected double[] h;
  protected Node[] nodes;

  //work graph and ordered nodes for traversal
  private Graph edgeGraph;
  private Node[] orderedNodes;

  /**
   * A node counts as visited when its mark equals visitStamp, so raising the stamp clears every
   * mark without touching the array.
   */
  private int[] visitMarks;
  private int visitStamp = 0;
  private BoundedQueue queue;

  private Node[] auxNodes;
  private double[] auxValues;
  //minimal distance kept between nodes, 0 determines default behavior
  private double minimalDistance;
  
  private static final boolean flagOn = true;
  private static final boolean flagOff = false;


  public RemoveOverlapsLayoutStage(double minimalDistance) {
    // The fixed seed makes repeated runs draw the same random sequence.
    this(new YRandom(42), minimalDistance);
  }

  public RemoveOverlapsLayoutStage(YRandom random, double minimalDistance) {
    // A null generator is replaced by a fresh, unseeded one.
    if (random == null) {
      random = new YRandom();
    }
    this.random = random;
    this.minimalDistance = minimalDistance;
  }


  public boolean canLayout(LayoutGraph graph) {
    return layouter == null || layouter.canLayout(graph);
  }

  /**
   * Performs the layout.
   */
  public void doLayout(LayoutGraph graph) {
    if (layouter != null) {
      layouter.doLayout(graph);
    }

    // An empty graph is still handed to the core layouter first, but the overlap stage returns
    // without work.
    if (graph.N() < 1) return;
    this.graph = graph;
    this.nodes = graph.getNodeArray();
    x = new double[nodes.length];
    yCoords = new double[nodes.length];
    w = new double[nodes.length];
    h = new double[nodes.length];


    double xMean = 0.0;
    double yMean = 0.0;

    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;


    double minDistTwice = minimalDistance*2.0;
    for (int i = nodes.length - 1; i >= 0; i--) {
      NodeLayout layout = graph.getNodeLayout(nodes[i]);
      // A zero or negative minimalDistance leaves the sizes unpadded.
      if (minimalDistance > 0) {
        w[i] = layout.getWidth() + minimalDistance;
        h[i] = layout.getHeight() + minimalDistance;
      } else {
        w[i] = layout.getWidth();
        h[i] = layout.getHeight();
      }

      double x = layout.getX() + layout.getWidth() / 2.0;
      double y = layout.getY() + layout.getHeight() / 2.0;

      this.x[i] = x;
      xMean += x;
      this.yCoords[i] = y;
      yMean += y;

      // The bounding box uses the unpadded sizes, so padding does not enlarge the area used for
      // the threshold.
      double hw = 0.5*layout.getWidth();
      double hh = 0.5*layout.getHeight();
      if (x + hw> maxX) maxX = x + hw;
      if (y + hh> maxY) maxY = y + hh;
      if (x - hw < minX) minX = x - hw;
      if (y - hh < minY) minY = y - hh;

    }

    // The area is floored at 1, so a single point-sized node still gives a nonzero divisor when
    // the ratio is computed.
    double area = Math.max(((maxX-minX)*(maxY-minY)), 1.0);

    //for the initial layout we use shuffleLayouter
    ShuffleLayouter sl = new ShuffleLayouter();
    sl.setMinimalNodeDistance(minimalDistance);
    sl.setSimpleModeActive(flagOff);
    sl.setBarycenterModeActive(flagOn);
    sl.setHorizontalOverlapCriterium((byte)2);
    boolean doAgain;
    int iters = 10;
    do {
      sl.doLayout(graph);

      //shuffleLayouter will do a reasonably good job resolving overlaps w.r.t. minimalDistance
      //depending on the density of the layout, it might be necessary to run ShuffleLayouter again
      //in order to provide sufficient distance, so it is repeated a limited number of times.
      //how far is a node moved by the layouter?
      double mDispl = 0.0;
      double averageDisplacement = 0.0;
      for (int i = nodes.length - 1; i >=0; i--) {
        // Displacement is measured against the cached centers, which hold either the input
        // positions or the last scaled ones, not the previous shuffle result.
        double dx = x[i]-graph.getCenterX(nodes[i]);
        double dy = yCoords[i]-graph.getCenterY(nodes[i]);
        averageDisplacement += (dx*dx)+(dy*dy);
        mDispl = Math.max(mDispl, (dx*dx)+(dy*dy));
      }
      double sqrtAreaTimesFactor = 0.025*Math.sqrt(area); //arbitrary threshold
      // The ratio is the root-mean-square displacement over 2.5% of sqrt(area). For example, area
      // 10000 gives a threshold of 2.5, and an RMS displacement of 5 gives a ratio of 2.
      double displacementRatio = Math.sqrt(averageDisplacement/nodes.length)/(sqrtAreaTimesFactor);
      // iters is decremented only when the ratio test passes, so at most 10 repeats follow the
      // first run. No repeat happens if even the largest move is shorter than minimalDistance.
      doAgain = ((displacementRatio > 1.01) && (iters-- > 0)) && (Math.sqrt(mDispl)>=minimalDistance);
      if (doAgain) {
        // The scaling center is the mean of the cached centers, which is kept up to date as they
        // are rescaled below.
        double xCenter = xMean/(double)nodes.length;
        double yCenter = yMean/(double)nodes.length;

        xMean = 0.0;
        yMean = 0.0;
        //iteratively scaling to enforce minimal distances
        double multi = Math.min(2.0,1.05+(Math.sqrt(displacementRatio)*0.05)); //arbitrary scale-factor
        // The area grows with the square of the linear scale, so the threshold in the next round
        // matches the enlarged drawing.
        area *= multi*multi;
        for (int i = nodes.length - 1; i >=0; i--) {
          // Scaling starts from the cached positions, not from ShuffleLayouter's output; setCenter
          // overwrites that output, so each retry reshuffles a spread-out copy of the earlier
          // input.
          x[i] = xCenter + (x[i]-xCenter)*multi;
          xMean += x[i];
          yCoords[i] = yCenter + (yCoords[i]-yCenter)*multi;
          yMean += yCoords[i];
          graph.setCenter(nodes[i],x[i],yCoords[i]);
        }
      }
    }
    while (doAgain);

  }

  /**
   * Reads x and yCoords by Node.index(), so node indices must match positions in the cached
   * arrays. It expects dw to hold overlap scale factors, and visitMarks, queue and orderedNodes
   * must be set up first.
   */
  private void scaleOverlappingComponents(EdgeMap dw) {
    //identify overlapping components (chains of overlaps) and enlarge them around their center,
    //relative to the maximum weight set amongst their edges

    //new visit stamp:
    visitStamp++;
    Node n;
    for (int j = orderedNodes.length - 1; j >= 0; j--) {
      n = orderedNodes[j];
      int index = n.index();
      // Already visited nodes and nodes without edges are skipped, so each component with at least
      // one edge is handled once.
      if (visitMarks[index] == visitStamp
        || n.degree() == 0
        || n.degree() == 0) continue;

      // Breadth-first search over in-edges and out-edges. It collects the component's center
      // bounding box and the largest edge weight.
      queue.append(n);
      visitMarks[index] = visitStamp; //nodes are marked when queued

      double minX, maxX, minY, maxY;
      minX = maxX = x[index];
      minY = maxY = yCoords[index];
      // Starting at 1 means a component whose edge weights are all 1 or less is never scaled.
      double maxW = 1.0;

      while (!queue.isEmpty()) {
        Node parentNode = (Node)queue.pop();
        double xx = x[parentNode.index()];
        double yy = yCoords[parentNode.index()];

        if (xx > maxX) {
          maxX = xx;
        } else if (xx < minX) {
          minX = xx;
        }
        if (yy > maxY) {
          maxY = yy;
        } else if (yy < minY) {
          minY = yy;
        }

        Edge edge = parentNode.firstInEdge();
        for (; edge != null; edge = edge.nextInEdge()) {
          Node nextNode = edge.source();
          int targetIndex = nextNode.index();
          if (visitMarks[targetIndex] == visitStamp) continue;
          visitMarks[targetIndex] = visitStamp;
          queue.append(nextNode);
          double edgeDistance = dw.getDouble(edge);
          if (edgeDistance > maxW) {
            maxW = edgeDistance;
          }
        }


        edge = parentNode.firstOutEdge();
        for (; edge != null; edge = edge.nextOutEdge()) {
          Node nextNode = edge.target();
          final int targetIndex = nextNode.index();
          if (visitMarks[targetIndex] == visitStamp) continue;
          visitMarks[targetIndex] = visitStamp;
          queue.append(nextNode);
          double edgeDistance = dw.getDouble(edge);
          if (edgeDistance > maxW) {
            maxW = edgeDistance;
          }
        }
      }

      if (maxW > 1) {
        //do scaling now
        //first get the rectangle:
        if (maxX-minX < 5.0) {
          maxX += 0.25;
          minX -= 0.25;
        }
        if (maxY-minY < 5.0) {
          maxY += 0.25;
          minY -= 0.25;
        }

        //this is the distance from the center of the rectangle to the corners
        double radius = Math.sqrt(((maxX-minX)*(maxX-minX))+((maxY-minY)*(maxY-minY)))*0.5;

        // The aspect ratio is clamped to [0.2, 5]. Dividing dy by it below makes the scaled region
        // an ellipse that follows the component's shape.
        double ratio = Math.max((maxY-minY)/(maxX-minX),0.2);
        ratio = Math.min(5.0,ratio);
        double maxRadius = Math.min(radius*1.5, radius*1.05+radius+20.0+(2.0*minimalDistance));

        // The extra 1% scales slightly beyond the weight.
        maxW *= 1.01;
        double xCenter = (maxX+minX)*0.5;
        double yCenter = (maxY+minY)*0.5;
        //scale all nodes within radius, and nodes within radius..maxRadius towards xCenter,yCenter:

        System.out.println("scaling "+xCenter+" "+yCenter+" "+maxW);

        //nodes within radius..maxRadius are moved along a parable that joins the
        //linear enlargement inside radius with the unscaled outer area
        double middle = (maxRadius+radius)*0.5;
        double middleY = (maxW-1.0)*middle;
        // f is chosen so that the slope of maxW*r - f*(r-radius)^2 falls from maxW at radius to
        // exactly 1 at maxRadius. That is where the enlarged inner area meets the unscaled outer
        // one.
        double f = (maxW-1.0)/(2.0*(maxRadius-radius));

        double sqrD = Math.sqrt(middleY/f);
        double middle2;

        double f2;
        double slopeY = middleY/sqrD;
        // If the second parabola would rise faster than a slope of about 0.025 at its start, its
        // width and curvature are recomputed from that fixed slope.
        if ((slopeY)>0.025000000000000022) {
          //parable too steep, limit its slope
          double reduFactY = 0.025000000000000022;
          double reduFactX = reduFactY/(2.0*f);
          double newXD = 2.0*(middleY-(f*reduFactX))/reduFactY;
          middle = maxRadius+reduFactX;
          middle2 = middle+newXD;
          f2 = reduFactY/(2.0*newXD);
        } else {
          middle2 = maxRadius+sqrD;
          middle = maxRadius+sqrD/2.0;
          f2 = f;
        }
        // plus is the value of the inner parabola at middle, so the second piece continues from it
        // without a jump.
        double plus = maxW*(middle)-(f*(middle-radius)*(middle-radius)); //center y

        // Every node is moved according to its distance from the component's center, including
        // nodes outside the component that lie within middle2.
        for (int i = x.length-1; i >= 0; i--) {
          double xx = x[i];
          double yy = yCoords[i];
          double dx = xx-xCenter;
          double dy = (yy-yCenter)/ratio; //to reduce the y component if ratio > 1
          double r = Math.sqrt(dx*dx + dy*dy);
          // Skipping r == 0 also avoids dividing by zero below.
          if (r==0) continue; //no scale for node exactly at [xCenter,yCenter]
          double yScaleTo = 0;

          if (r < radius) {
            //enlarge nodes within radius:
            yScaleTo = (maxW)*(r);

          } else if (r < middle) {
            yScaleTo = (maxW)*(r) - (f*((r-radius)*(r-radius)));

          } else if (r < middle2) {
            yScaleTo = plus+(.975*(r-middle))+(f2*((r-middle)*(r-middle)));


          } else {
            //no scale for outer nodes
            continue;
          }

          // The direction from the center is kept and the distance becomes yScaleTo. Multiplying
          // by ratio undoes the earlier division of dy.
          x[i] = xCenter+(dx*yScaleTo/r);
          yCoords[i] = yCenter+(dy*ratio*yScaleTo/r);
        }
      }


    }
  }

  /**
   * Refreshes the cached centers from the graph, for example after a layouter has moved the nodes.
   */
  protected void updatePos() {
    for (int i = nodes.length - 1; i >= 0; i--) {
      x[i] = graph.getCenterX(nodes[i]);
      yCoords[i] = graph.getCenterY(nodes[i]);
    }
  }

  //moves coincident nodes randomly until no two nodes share a center
  private void resolveCoincidentNodes() {
    // Compares all pairs, so each pass costs quadratic time. Of each coincident pair, only the
    // node at the higher position is jittered, so one of the two stays put.
    ArrayList coincNodes = new ArrayList(nodes.length/8+10);
    do {
      coincNodes.clear();
      nodes: for (int i = nodes.length - 1; i >= 0; i--) {
        for (int j = i-1; j >= 0; j--) {
          double dx = x[i]-x[j];
          double dy = yCoords[i]-yCoords[j];
          if (Math.sqrt((dx*dx)+(dy*dy)) <= 0.0) {
            coincNodes.add(nodes[i]);
            continue nodes;
          }
        }
      }
      for (int i = coincNodes.size()-1; i >= 0; i--) {
        int index = ((Node)coincNodes.get(i)).index();
        // Each offset is drawn from YRandom.nextDouble(-1.0, 1.0). The outer loop repeats until a
        // pass finds no pair with exactly equal centers.
        x[index] += random.nextDouble(-1.0,1.0);
        yCoords[index] += random.nextDouble(-1.0,1.0);
      }
    } while (!coincNodes.isEmpty());
  }


  public Layouter getCoreLayouter() {
    return layouter;
  }


  public void setCoreLayouter(Layouter layouter) {
    this.layouter = layouter;
  }

  /**
   * Pairs a rectangle with its node's array position, so intersection callbacks can find the
   * node's cached data.
   */
  static class IndexedBox implements PlaneObject {
    int index;
    YRectangle box;

    IndexedBox(int index, YRectangle box) {
      this.index = index;
      this.box = box;
    }

    public YRectangle getBoundingBox() {
      return box;
    }
  }

  /**
   * Collects pairwise overlaps of the cached padded boxes. Each overlap becomes an edge in
   * overlapGraph weighted by the scale that separates the pair, and each node's weight is the
   * largest such scale it takes part in.
   */
  class OverlapHandler implements IntersectionAlgorithm.IntersectionHandler {
    Graph overlapGraph;
    Node[] overlapNodes;
    YList boxes = new YList();
    NodeMap weights;
    EdgeMap distances;
    double maxDistance;

    OverlapHandler(Graph g, Node[] overlapNodes, NodeMap weights, EdgeMap distances) {
      this.distances = distances;
      // The loop runs downward and prepends, so the list ends up in ascending index order;
      // updateBoxes depends on that order.
      for (int i = x.length - 1; i >= 0; i--) {
        YRectangle r = new YRectangle(x[i]-w[i]/2.0, yCoords[i]-h[i]/2.0,
                                      w[i], h[i]);
        boxes.addFirst(new IndexedBox(i, r));
      }
      this.overlapNodes = overlapNodes;
      this.weights = weights;
      this.overlapGraph = g;
    }

    /**
     * Reuses the IndexedBox objects and rebuilds only their rectangles from the current cached
     * centers. The counter works because list order equals index order.
     */
    public void updateBoxes() {
      int i = 0;
      for (ListCell it = boxes.firstCell(); it != null; it = it.succ()) {
        YRectangle r = new YRectangle(x[i]-w[i]/2.0, yCoords[i]-h[i]/2.0,
                                      w[i], h[i]);
        IndexedBox b = (IndexedBox)it.getInfo();
        b.box = r;
        i++;
      }
    }

    /**
     * Clears the overlap edges and resets all weights and the maximum to 1 before the intersection
     * pass. Pairs that no longer overlap therefore leave no stale edge or weight.
     */
    public void computeOverlaps() {
      maxDistance = 1.0;
      //reset manually
      if (overlapGraph.E() > 0) {
        for (EdgeCursor edgeIt = overlapGraph.edges(); edgeIt.ok(); edgeIt.next()) {
          overlapGraph.removeEdge(edgeIt.edge());
        }
      }

      for (int i = overlapNodes.length - 1; i >= 0; i--) {
        weights.setDouble(overlapNodes[i], 1.0);
      }
      IntersectionAlgorithm.intersect(boxes, this);
    }

    public double getMaxDistance() {
      return maxDistance;
    }

    /**
     * Called by IntersectionAlgorithm for each pair of intersecting boxes. dd is the factor by
     * which the center distance must grow for the boxes to just touch along the line joining their
     * centers.
     */
    public void checkIntersection(Object o1, Object o2) {
      IndexedBox box1 = (IndexedBox)o1;
      IndexedBox box2 = (IndexedBox)o2;
      Edge edge = overlapGraph.createEdge(overlapNodes[box1.index],
                                          overlapNodes[box2.index]);

      //--------------begin scaling

      //compute the minimal scale that resolves the overlap of both boxes
      final int index1 = box1.index;
      final int index2 = box2.index;

      final double xa = x[index1];
      final double ya = yCoords[index1];
      final double xb = x[index2];
      final double yb = yCoords[index2];

      final double dx = xb - xa;
      final double dy = yb - ya;

      final double wa = w[index1];
      final double ha = h[index1];
      final double wb = w[index2];
      final double hb = h[index2];
      final double length = Math.sqrt((dx*dx)+(dy*dy));
      double dd;
      if (dx == 0.0) {
        // For centers that are vertically aligned, the required distance is half the summed
        // heights. For example, heights 20 and 30 with centers 10 apart give dd = 25/10 = 2.5.
        dd = (ha+hb)/(2.0*length);
      } else if (dy == 0.0) {
        dd = (wa+wb)/(2.0*length);
      } else {
        double slope = (dy)/(dx);
        // dX is the horizontal offset at which the boxes touch along the line: the smaller of the
        // offset needed vertically and the one needed horizontally. The hypotenuse over that
        // offset, divided by length, gives the factor.
        double dX = Math.min(Math.abs((ha+hb)/(slope*2.0)),(wa+wb)*0.5);
        dd = Math.sqrt((dX*dX)+(dX*dX*slope*slope))/length;
      }
      // Each node keeps the largest factor of any overlap it is part of, and the edge stores the
      // factor of this pair.
      if (weights.getDouble(overlapNodes[index1]) < dd) weights.setDouble(overlapNodes[index1], dd);
      if (weights.getDouble(overlapNodes[index2]) < dd) weights.setDouble(overlapNodes[index2], dd);
      if (dd > maxDistance) maxDistance = dd;
      distances.setDouble(edge, dd);
      //--------------end scaling
    }
  }
}
