package y.layout.hierarchic.incremental;

import java.util.HashSet;
import java.util.Set;

import y.base.Edge;
import y.base.EdgeList;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;

/**
 * Splits the edges that span more than one layer into chains of bend nodes, one per layer in between,
 * and joins the chains back into edges with bends after the routing.
 */
class DLayoutHelper {
  private final Set hiddenEdges = new HashSet();
  private Layers layers;

  /**
   * Splits every edge whose end nodes lie more than one layer apart; edges must point downwards.
   */
  void splitLongEdges(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory factory) {
    for (ListCell cell = new EdgeList(graph.edges()).firstCell(); cell != null; cell = cell.succ()) {
      Edge e = (Edge) cell.getInfo();
      if (ldp.getNodeData(e.target()).getLayer() - ldp.getNodeData(e.source()).getLayer() > 1) {
        splitEdge(graph, e, layers, ldp, factory, false);
      }
    }
  }

  /**
   * Replaces the edge by a chain of dummy edges through new bend nodes in the layers between its ends and
   * hides it; returns the dummy edges from source to target. If <code>sequenced</code> is set, each bend node
   * is moved to the position in its layer that lies between the positions of the edge's ends.
   */
  EdgeList splitEdge(LayoutGraph graph, Edge edge, Layers layers, LayoutDataProvider ldp, ItemFactory factory,
                     boolean sequenced) {
    this.layers = layers;
    NodeData sourceData = ldp.getNodeData(edge.source());
    NodeData targetData = ldp.getNodeData(edge.target());
    int from = sourceData.getLayer();
    int to = targetData.getLayer();
    EdgeList chain = new EdgeList();
    Node previous = edge.source();
    for (int i = from + 1; i <= to; i++) {
      Node next = edge.target();
      if (i < to) {
        Layer layer = layers.getLayer(i);
        next = factory.createBendNode(layer, edge);
        if (sequenced) {
          double ratio = (double) (i - from) / (to - from);
          double at = sourceData.getPosition() + ratio * (targetData.getPosition() - sourceData.getPosition());
          YList order = new YList(layer.getList());
          order.remove(next);
          order.add(Math.min(order.size(), (int) Math.round(at)), next);
          layer.setNodeOrder(order);
        }
      }
      chain.add(factory.createDummyEdge(previous, next, edge, previous == edge.source(), next == edge.target()));
      previous = next;
    }
    graph.hide(edge);
    hiddenEdges.add(edge);
    return chain;
  }

  /**
   * Joins every chain of bend nodes back into its edge: the bends of the dummy edges and the points where
   * the route passes the bend nodes become the bends of the edge, and the bend nodes are removed.
   */
  void joinLongEdges(LayoutGraph graph, LayoutDataProvider ldp) {
    YList edges = new YList();
    Set seen = new HashSet();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      NodeData nd = ldp.getNodeData(nc.node());
      if (nd.getType() == 1 && seen.add(nd.getAssociatedEdge())) {
        edges.add(nd.getAssociatedEdge());
      }
    }
    for (ListCell cell = edges.firstCell(); cell != null; cell = cell.succ()) {
      joinChain(graph, ldp, (Edge) cell.getInfo());
    }
  }

  private void joinChain(LayoutGraph graph, LayoutDataProvider ldp, Edge edge) {
    Edge dummy = edge.source().firstOutEdge();
    while (ldp.getEdgeData(dummy).getAssociatedEdge() != edge) {
      dummy = dummy.nextOutEdge();
    }
    YPoint sourcePoint = graph.getSourcePointRel(dummy);
    YList points = new YList();
    NodeList bends = new NodeList();
    while (true) {
      points.splice(graph.getPointList(dummy));
      Node next = dummy.target();
      if (next == edge.target()) {
        break;
      }
      bends.add(next);
      addPassage(graph, points, dummy, next.firstOutEdge());
      dummy = next.firstOutEdge();
    }
    YPoint targetPoint = graph.getTargetPointRel(dummy);
    if (hiddenEdges.remove(edge)) {
      graph.unhide(edge);
    } else {
      graph.reInsertEdge(edge);
    }
    graph.setPoints(edge, points);
    graph.setSourcePointRel(edge, sourcePoint);
    graph.setTargetPointRel(edge, targetPoint);
    for (NodeCursor nc = bends.nodes(); nc.ok(); nc.next()) {
      NodeData nd = ldp.getNodeData(nc.node());
      if (layers != null && nd.getLayer() >= 0) {
        layers.getLayer(nd.getLayer()).remove(nc.node());
      }
      graph.removeNode(nc.node());
    }
  }

  // adds where the route passes a bend node: the end of the edge into it and the start of the edge out of it,
  // which differ for a bend node that was a label node
  private static void addPassage(LayoutGraph graph, YList points, Edge in, Edge out) {
    YPoint end = graph.getTargetPointAbs(in);
    YPoint start = graph.getSourcePointAbs(out);
    points.add(end);
    if (!end.equals(start)) {
      points.add(start);
    }
  }

  /**
   * Removes a bend node whose layer is being removed, joining its in-edge and out-edge into one edge.
   */
  void removeBendNode(LayoutGraph graph, Layers layers, Node node, LayoutDataProvider ldp, ItemFactory factory) {
    Edge in = node.firstInEdge();
    Edge out = node.firstOutEdge();
    Edge edge = ldp.getNodeData(node).getAssociatedEdge();
    Node source = in.source();
    Node target = out.target();
    YList points = graph.getPointList(in);
    addPassage(graph, points, in, out);
    points.splice(graph.getPointList(out));
    Edge joined;
    if (source == edge.source() && target == edge.target()) {
      joined = edge;
      if (hiddenEdges.remove(edge)) {
        graph.unhide(edge);
      } else {
        graph.reInsertEdge(edge);
      }
    } else {
      joined = factory.createDummyEdge(source, target, edge, source == edge.source(), target == edge.target());
    }
    graph.setSourcePointRel(joined, graph.getSourcePointRel(in));
    graph.setTargetPointRel(joined, graph.getTargetPointRel(out));
    graph.setPoints(joined, points);
    graph.removeNode(node);
  }
}
