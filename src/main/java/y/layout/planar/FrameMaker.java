package y.layout.planar;

import java.util.HashMap;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YCursor;
import y.base.YList;
import y.geom.Geom;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.layout.LayoutGraph;

/**
 * This class creates and deletes the frame that can be used by a planarization
 * algorithm. It is not necessary to use this class for computing the planar
 * embedding, it is only a helper class.
 * The frame consists of a closed cycle of small nodes around the graph; every
 * node on the convex hull of the graph is connected to one frame node.
 */
public class FrameMaker {
  private NodeList frameNodes;

  /**
   * Creates the frame for the given graph.
   * @param graph This graphs connectivity is the basis of the frame
   */
  public void createFrame(LayoutGraph graph) {
    HashMap info = new HashMap();
    YList allPoints = new YList();
    frameNodes = new NodeList();

    /*
     * collect all points that have to be inside the frame: corners of nodes and edge points
     */
    NodeCursor nc = graph.nodes();
    Node node;
    double minX, maxX, minY, maxY;
    while (nc.ok()) {
      node = nc.node();
      minX = graph.getX(node);
      maxX = graph.getX(node) + graph.getWidth(node);
      minY = graph.getY(node);
      maxY = graph.getY(node) + graph.getHeight(node);

      YPoint point;
      point = new YPoint(minX, minY);
      allPoints.add(point);
      info.put(point, node);
      point =  new YPoint(minX, maxY);
      allPoints.add(point);
      info.put(point, node);
      point = new YPoint(maxX, minY);
      allPoints.add(point);
      info.put(point, node);
      point = new YPoint(maxX, maxY);
      allPoints.add(point);
      info.put(point, node);

      nc.next();
    }

    EdgeCursor ec = graph.edges();
    YPointCursor pc;
    while (ec.ok()) {
      pc = graph.getPoints(ec.edge()).points();

      while (pc.ok()) {
        allPoints.add(pc.point());
        pc.next();
      }

      ec.next();
    }
    YList cpts = Geom.calcConvexHull(allPoints);

    /*
     * now calculate the bounding box that also contains the convex hull
     */
    double offset = 50;      //space between bounding box of the hull and frame
    double unit = 1;         //size of a frame node

    double maxXB = -Double.MAX_VALUE;
    double minXB = Double.MAX_VALUE;
    double maxYB = -Double.MAX_VALUE;
    double minYB = Double.MAX_VALUE;

    YCursor ci = cpts.cursor();
    YPoint current;
    while (ci.ok()) {
      current = (YPoint)ci.current();

      if (current.getX() < minXB) {
        minXB = current.getX();
      }
      if (current.getX() > maxXB) {
        maxXB = current.getX();
      }
      if (current.getY() < minYB) {
        minYB = current.getY();
      }
      if (current.getY() > maxYB) {
        maxYB = current.getY();
      }

      ci.next();
    }

    /*
     * create the frame: one frame node for every node on the convex hull,
     * assigned to one of the four sides of the frame
     */
    int side = 0;
    int direction = 0;
    NodeList[] sides = new NodeList[4];
    for (int i = 0; i < 4; i++) {
      sides[i] = new NodeList();
    }

    boolean[] handledConnection = new boolean[graph.nodeCount()]; //nodes already connected to the frame
    Node in, out;
    double xBefore = minXB - 1;
    double yBefore = minYB - 1;
    ListCell cell = cpts.firstCell();
    YPoint temp;
    NodeList special = new NodeList();
    while (cell != null) {
      temp = (YPoint)cpts.getInfo(cell);
      in = (Node)info.get(temp);
      if ((in != null)) {
        int i = in.index();

        //track the direction in which the hull is traversed and
        //choose the nearest side of the bounding box

        if ((direction == 0) && (temp.getX() - xBefore < 0)) {
          direction = 2;
        }
        if ((direction == 0) && (temp.getY() - yBefore < 0)) {
          direction = 1;
        }
        if ((direction == 1) && (temp.getY() - yBefore > 0)) {
          direction = 3;
        }
        if ((direction == 1) && (temp.getX() - xBefore < 0)) {
          direction = 2;
        }
        if ((direction == 2) && (temp.getY() - yBefore > 0)) {
          direction = 3;
        }
        if (direction == 0) {
          if (temp.getX() - minXB < maxYB - temp.getY()) {
            side = 0;
          } else {
            side = 1;
          }
        }
        if (direction == 1) {
          if (maxXB - temp.getX() < maxYB - temp.getY()) {
            side = 2;
          } else {
            side = 1;
          }
        }
        if (direction == 2) {
          if (maxXB - temp.getX() < temp.getY() - minYB) {
            side = 2;
          } else {
            side = 3;
          }
        }
        if (direction == 3) {
          if (temp.getX() - minXB < temp.getY() - minYB) {
            side = 0;
          } else {
            side = 3;
          }
        }

        if (!handledConnection[i]) {
          handledConnection[i] = true;
          out = graph.createNode();
          frameNodes.add(out);
          graph.setSize(out, unit, unit);

          //nodes found before the traversal changed direction are collected separately
          if ((direction == 0) && (side == 0)) {
            special.add(out);
          } else {
            sides[side].addLast(out);
          }

          if (side == 0) {
            graph.setCenter(out, minXB - offset, temp.getY());
          }
          if (side == 1) {
            graph.setCenter(out, temp.getX(), maxYB + offset);
          }
          if (side == 2) {
            graph.setCenter(out, maxXB + offset, temp.getY());
          }
          if (side == 3) {
            graph.setCenter(out, temp.getX(), minYB - offset);
          }

          Edge e = graph.createEdge(out, in);
          graph.setTargetPointAbs(e, temp);
        } else {

          //node is already connected to the frame -> delete this entry
          cpts.removeCell(cell);
        }
      } else {

        //point does not belong to a node -> delete this entry
        cpts.removeCell(cell);
      }

      xBefore = temp.getX();
      yBefore = temp.getY();

      cell = cpts.succCell(cell);
    }

    //append the separately collected nodes to the first side
    ci = special.cursor();
    while (ci.ok()) {
      sides[0].add(ci.current());
      ci.next();
    }

    //connect the former sides to a cycle
    Node lastOut;
    for (int i = 0; i < 4; i++) {
      lastOut = graph.createNode();
      frameNodes.add(lastOut);
      graph.setSize(lastOut, unit, unit);
      sides[i].addLast(lastOut);
      sides[(i + 1) % 4].addFirst(lastOut);

      if (i == 0) {
        graph.setCenter(lastOut, minXB - offset, maxYB + offset);
      }

      if (i == 1) {
        graph.setCenter(lastOut, maxXB + offset, maxYB + offset);
      }

      if (i == 2) {
        graph.setCenter(lastOut, maxXB + offset, minYB - offset);
      }

      if (i == 3) {
        graph.setCenter(lastOut, minXB - offset, minYB - offset);
      }
    }

    for (int i = 0; i < 4; i++) {
      NodeCursor sideEdges = sides[i].nodes();
      Node predecessor = sideEdges.node();
      sideEdges.next();
      while (sideEdges.ok()) {
        Node successor = sideEdges.node();
        graph.createEdge(predecessor, successor);
        predecessor = successor;
        sideEdges.next();
      }
    }
  }


  /**
   * This method deletes the frame that has been created by
   * {@link FrameMaker#createFrame(LayoutGraph)}.
   * @param subgraph The graph from which the frame should be deleted
   */
  public void deleteFrame(LayoutGraph subgraph) {
    NodeCursor frameNode = frameNodes.nodes();
    Node node;
    while (frameNode.ok()) {
      node = frameNode.node();
      subgraph.removeNode(node);

      frameNode.next();
    }
  }
}
