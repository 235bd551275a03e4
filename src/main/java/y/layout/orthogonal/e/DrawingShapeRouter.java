package y.layout.orthogonal.e;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;

/**
 * Computes the shapes of an orthogonal representation that keep a given
 * drawing: the angles between the edges at each node are, as far as they
 * can, those of the directions in which the edges leave the node in the
 * drawing, and the first edge keeps its direction.
 */
public class DrawingShapeRouter implements y.layout.orthogonal.c.ShapeRouter {
  private y.layout.orthogonal.c.OrthogonalRepresentation og;
  private DataProvider drawn;
  private int angleCost = 100;
  private int bendCost = 20;

  /** Sets the map that holds for every edge the direction (0 up, 1 right, 2 down, 3 left) it leaves its source in the drawing. */
  public void setDrawnDirections(EdgeMap drawnDirections) {
    this.drawn = drawnDirections;
  }

  /** Sets the cost of changing an angle of the drawing by a right angle. */
  public void setAngleCost(int angleCost) {
    this.angleCost = angleCost;
  }

  /** Sets the cost of a bend. */
  public void setBendCost(int bendCost) {
    this.bendCost = bendCost;
  }

  public void setRepresentation(y.layout.orthogonal.c.OrthogonalRepresentation graph) {
    this.og = graph;
  }

  public void computeShapes() {
    Graph graph = og.getGraph();
    if (graph.E() == 0) {
      return;
    }
    NodeMap angles = graph.createNodeMap();
    EdgeMap costs = graph.createEdgeMap();
    EdgeMap shapes = graph.createEdgeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      int[] a = new int[v.outDegree()];
      int j = 0;
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge(), j++) {
        int diff = (dir(og.getPlanarInformation().cyclicNextEdge(e)) - dir(e) + 4) % 4;
        a[j] = diff > 0 ? diff : (v.outDegree() == 1 ? 4 : 1);
      }
      angles.set(v, a);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      costs.setInt(ec.edge(), bendCost);
    }
    ShapeFlow flow = new ShapeFlow();
    flow.setRepresentation(og);
    flow.setBendCosts(costs);
    flow.setAngles(angles);
    flow.setOptions(new DefaultShapeFlowOptions(angleCost));
    flow.setShapeMap(shapes);
    flow.computeShapes();
    Edge hook = graph.firstEdge();
    og.setRelativeShapes(shapes, hook, y.layout.orthogonal.c.Direction.valueOf(dir(hook)));
    og.checkShapes();
    og.splitAtBends();
    graph.disposeNodeMap(angles);
    graph.disposeEdgeMap(costs);
    graph.disposeEdgeMap(shapes);
  }

  private int dir(Edge e) {
    return drawn != null ? drawn.getInt(e) : 0;
  }
}
