package y.layout.hierarchic.incremental;

import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

/**
 * Handles the edges between nodes of the same layer: they are hidden while the layers are sequenced,
 * registered at their nodes for the port assignment and the node placement, and shown again after the routing.
 * Same layer edges between neighbouring nodes are connected directly from side to side unless the algorithm
 * property <code>"HierarchicLayouter.directSameLayerEdges"</code> is {@link Boolean#FALSE}.
 */
class KLayoutHelper implements PortBuffer {
  private final LayoutDataProvider ldp;
  private final ItemFactory factory;
  private final EdgeList sameLayerEdges = new EdgeList();
  private Map properties;
  private LayoutGraph graph;
  private boolean registered;

  KLayoutHelper(LayoutDataProvider ldp, ItemFactory factory) {
    this.ldp = ldp;
    this.factory = factory;
  }

  void setAlgorithmProperties(Map properties) {
    this.properties = properties;
  }

  /** Returns the hidden same layer edges. */
  EdgeList getSameLayerEdges() {
    return sameLayerEdges;
  }

  /**
   * Moves the ends of the same layer edges that have no strong port constraint to the node centers,
   * so that the port allocator places them anew.
   */
  public void resetPorts() {
    for (EdgeCursor ec = sameLayerEdges.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeData ed = ldp.getEdgeData(e);
      if (ed.getSPC() == null || !ed.getSPC().isStrong()) {
        graph.setSourcePointRel(e, YPoint.ORIGIN);
      }
      if (ed.getTPC() == null || !ed.getTPC().isStrong()) {
        graph.setTargetPointRel(e, YPoint.ORIGIN);
      }
    }
  }

  /** Hides the edges whose ends lie in the same layer. */
  void prepareSameLayerEdges(LayoutGraph graph) {
    this.graph = graph;
    for (EdgeCursor ec = new EdgeList(graph.edges()).edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (!e.isSelfLoop() && ldp.getNodeData(e.source()).getLayer() == ldp.getNodeData(e.target()).getLayer()) {
        addSameLayerEdge(graph, e);
      }
    }
  }

  /** Hides the same layer edge; once the same layer edges are registered it is registered at once. */
  void addSameLayerEdge(LayoutGraph graph, Edge edge) {
    this.graph = graph;
    graph.hide(edge);
    sameLayerEdges.add(edge);
    if (registered) {
      factory.registerSameLayerEdge(edge);
    }
  }

  /** Registers the same layer edges at their nodes and layers. */
  void insertSameLayerEdges(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory factory) {
    for (EdgeCursor ec = sameLayerEdges.edges(); ec.ok(); ec.next()) {
      factory.registerSameLayerEdge(ec.edge());
    }
    registered = true;
  }

  /**
   * Marks the same layer edges between neighbouring nodes without port constraints as directly connected,
   * from the facing sides of their nodes.
   */
  void createSameLayerProxies(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory factory) {
    if (properties != null && Boolean.FALSE.equals(properties.get("HierarchicLayouter.directSameLayerEdges"))) {
      return;
    }
    for (EdgeCursor ec = sameLayerEdges.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeData ed = ldp.getEdgeData(e);
      int delta = ldp.getNodeData(e.target()).getPosition() - ldp.getNodeData(e.source()).getPosition();
      if (Math.abs(delta) == 1 && isFree(ed.getSPC()) && isFree(ed.getTPC())) {
        factory.setTemporaryPortConstraint(e, true, PortConstraint.create(delta > 0 ? PortConstraint.EAST : PortConstraint.WEST));
        factory.setTemporaryPortConstraint(e, false, PortConstraint.create(delta > 0 ? PortConstraint.WEST : PortConstraint.EAST));
        factory.setDirectlyConnectSameLayerEdge(e);
      }
    }
  }

  private static boolean isFree(PortConstraint pc) {
    return pc == null || pc.isAtAnySide();
  }

  /** Shows the same layer edges again. */
  void restoreSameLayerEdges(LayoutGraph graph) {
    for (EdgeCursor ec = sameLayerEdges.edges(); ec.ok(); ec.next()) {
      graph.unhide(ec.edge());
    }
    sameLayerEdges.clear();
    registered = false;
  }
}
