package y.layout.orthogonal.c;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

import y.algo.GraphConnectivity;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.orthogonal.e.CoordinateWriter;
import y.layout.orthogonal.e.GraphRestorer;
import y.layout.planar.Embedder;
import y.layout.planar.PlanarInformation;
import y.util.GraphHider;

/**
 * Runs an orthogonal layout on each connected component: the embedder makes
 * the graph planar, the router gives the edges their shapes, the writer puts
 * everything on the grid and the removal step takes out what was added. The
 * components are then placed side by side, self-loops are routed round a
 * corner of their node and, if asked for, edge labels are put on the edges.
 * The nodes and edges keep their order.
 */
public class OrthogonalPipelineLayouter extends CanonicMultiStageLayouter {
  /** The room kept round a node for its self-loops. */
  private static final double LOOP = 20;

  private int grid = 25;
  private Embedder embedder;
  private ShapeRouter router;
  private CoordinateWriter writer;
  private GraphRestorer removal;
  private boolean labels;

  /** Sets the grid spacing. */
  public void setGridSpacing(int grid) {
    this.grid = grid;
  }

  /** Sets the embedder. */
  public void setEmbedder(Embedder embedder) {
    this.embedder = embedder;
  }

  /** Sets the router that computes the shapes. */
  public void setShapeRouter(ShapeRouter router) {
    this.router = router;
  }

  /** Sets the writer of the coordinates. */
  public void setCoordinateWriter(CoordinateWriter writer) {
    this.writer = writer;
  }

  /** Sets the removal step. */
  public void setGraphRestorer(GraphRestorer removal) {
    this.removal = removal;
  }

  /**
   * Specifies whether the edge labels given under
   * LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY are placed on the middle of the
   * longest segment of their edge.
   */
  public void setEdgeLabelPlacementEnabled(boolean labels) {
    this.labels = labels;
  }

  public boolean canLayoutCore(LayoutGraph graph) {
    return embedder != null && router != null && writer != null && removal != null;
  }

  public void doLayoutCore(LayoutGraph graph) {
    // hiding changes the order of nodes and edges; it is restored at the end
    final NodeMap nodeOrder = graph.createNodeMap();
    final EdgeMap edgeOrder = graph.createEdgeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      nodeOrder.setInt(nc.node(), nc.node().index());
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      edgeOrder.setInt(ec.edge(), ec.edge().index());
    }
    // self-loops are left out; their nodes get room for them
    EdgeList loops = new EdgeList();
    NodeList loopNodes = new NodeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Node v = ec.edge().source();
      if (ec.edge().isSelfLoop()) {
        loops.add(ec.edge());
        graph.hide(ec.edge());
        if (!loopNodes.contains(v)) {
          loopNodes.add(v);
          resize(graph, v, LOOP);
        }
      }
    }
    NodeList[] components = GraphConnectivity.connectedComponents(graph);
    GraphHider hider = new GraphHider(graph);
    double top = 0;
    double right = 0;
    for (int k = 0; k < components.length; k++) {
      for (int j = 0; j < components.length && components.length > 1; j++) {
        if (j != k) {
          hider.hide(components[j]);
        }
      }
      layout(graph);
      Rectangle2D box = LayoutTool.getBoundingBox(graph, graph.nodes(), graph.edges());
      if (k == 0) {
        top = box.getY();
      } else {
        double dx = Math.ceil((right + 2 * grid - box.getX()) / grid) * grid;
        double dy = Math.round((top - box.getY()) / grid) * grid;
        LayoutTool.moveSubgraph(graph, graph.nodes(), dx, dy);
        box.setRect(box.getX() + dx, box.getY(), box.getWidth(), box.getHeight());
      }
      right = box.getMaxX();
      hider.unhideAll();
    }
    for (NodeCursor nc = loopNodes.nodes(); nc.ok(); nc.next()) {
      resize(graph, nc.node(), -LOOP);
    }
    for (EdgeCursor ec = loops.edges(); ec.ok(); ec.next()) {
      graph.unhide(ec.edge());
      LayoutTool.routeSelfLoop(graph, ec.edge());
    }
    if (labels) {
      placeLabels(graph);
    }
    graph.sortNodes(new Comparator() {
      public int compare(Object a, Object b) {
        return nodeOrder.getInt(a) - nodeOrder.getInt(b);
      }
    });
    graph.sortEdges(new Comparator() {
      public int compare(Object a, Object b) {
        return edgeOrder.getInt(a) - edgeOrder.getInt(b);
      }
    });
    graph.disposeNodeMap(nodeOrder);
    graph.disposeEdgeMap(edgeOrder);
  }

  /**
   * Grows (or shrinks) v by d on each side, keeping its centre; the ends of its
   * edges are moved along their first segment onto its border.
   */
  private static void resize(LayoutGraph graph, Node v, double d) {
    YPoint center = graph.getCenter(v);
    graph.setSize(v, graph.getWidth(v) + 2 * d, graph.getHeight(v) + 2 * d);
    graph.setCenter(v, center);
    YRectangle box = graph.getRectangle(v);
    for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      YPoint p = e.source() == v ? graph.getSourcePointAbs(e) : graph.getTargetPointAbs(e);
      p = new YPoint(Math.max(box.x, Math.min(box.x + box.width, p.x)),
          Math.max(box.y, Math.min(box.y + box.height, p.y)));
      if (e.source() == v) {
        graph.setSourcePointAbs(e, p);
      } else {
        graph.setTargetPointAbs(e, p);
      }
    }
  }

  private void layout(LayoutGraph graph) {
    if (graph.E() == 0) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        graph.setCenter(nc.node(), 0, 0);
      }
      return;
    }
    PlanarInformation planar = new PlanarInformation(graph);
    embedder.embed(planar);
    OrthogonalRepresentation og = new OrthogonalRepresentation(planar);
    router.setRepresentation(og);
    router.computeShapes();
    writer.writeCoordinates(og);
    removal.restoreGraph(og);
    og.dispose();
    planar.dispose();
  }

  private void placeLabels(LayoutGraph graph) {
    DataProvider data = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Object[] labels = (Object[]) data.get(e);
      if (labels == null || labels.length == 0) {
        continue;
      }
      Object[] path = graph.getPathList(e).toArray();
      YPoint a = (YPoint) path[0];
      YPoint b = (YPoint) path[1];
      for (int k = 2; k < path.length; k++) {
        YPoint c = (YPoint) path[k - 1];
        YPoint d = (YPoint) path[k];
        if (YPoint.distance(c, d) > YPoint.distance(a, b)) {
          a = c;
          b = d;
        }
      }
      YPoint source = graph.getCenter(e.source());
      double y = (a.y + b.y) / 2;
      for (int k = 0; k < labels.length; k++) {
        LabelLayoutData label = (LabelLayoutData) labels[k];
        YRectangle box = label.getBounds();
        label.setLocation((a.x + b.x - box.getWidth()) / 2 - source.x, y - source.y);
        y += box.getHeight();
      }
    }
  }
}
