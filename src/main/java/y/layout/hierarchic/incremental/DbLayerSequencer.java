package y.layout.hierarchic.incremental;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;

/**
 * Handles self loops: they are hidden during the layout, reserve port slots at the upper right corner of
 * their node (the source end on the top side, the target end on the right side) and are routed around that
 * corner at the end, the loops nearest the corner innermost.
 */
class DbLayerSequencer implements PortSlotProvider {
  /** Distance between the node and its innermost loop, and between neighbouring loops. */
  static final double LOOP_DISTANCE = 10;

  private final EdgeList selfLoops = new EdgeList();
  private final Map ports = new HashMap();

  /** Hides the self loops of the graph. */
  void removeSelfLoops(LayoutGraph graph) {
    for (EdgeCursor ec = new EdgeList(graph.edges()).edges(); ec.ok(); ec.next()) {
      if (ec.edge().isSelfLoop()) {
        addSelfLoop(graph, ec.edge());
      }
    }
  }

  /** Hides the self loop and adds it to the loops of this instance. */
  void addSelfLoop(LayoutGraph graph, Edge edge) {
    graph.hide(edge);
    selfLoops.add(edge);
  }

  /** Shows the self loops again. */
  void restoreSelfLoops(LayoutGraph graph) {
    for (EdgeCursor ec = selfLoops.edges(); ec.ok(); ec.next()) {
      if (!graph.contains(ec.edge())) {
        graph.unhide(ec.edge());
      }
    }
  }

  /**
   * Reserves the port slots of the self loops at their nodes and widens the right border line of each such
   * node by the space of its loops.
   */
  void prepareSelfLoops(LayoutGraph graph, LayoutDataProvider ldp) {
    ports.clear();
    for (EdgeCursor ec = selfLoops.edges(); ec.ok(); ec.next()) {
      Node v = ec.edge().source();
      PortSlots slots = (PortSlots) ports.get(v);
      if (slots == null) {
        ports.put(v, slots = new PortSlots(graph.getNodeLayout(v)));
      }
      slots.getSecondGroup(0).addLast(ec.edge());
      slots.getFirstGroup(1).addLast(ec.edge());
      NodeLayout nl = graph.getNodeLayout(v);
      ldp.getNodeData(v).createBorderLine(1, nl).setMaxValue(0, nl.getHeight(), nl.getWidth() + loopSpace(v));
    }
  }

  public boolean hasPortSlots(Node node) {
    return ports.containsKey(node);
  }

  public PortSlots getPortSlots(LayoutGraph graph, Node node) {
    return (PortSlots) ports.get(node);
  }

  /** Returns the space the loops of the node take above and to the right of it. */
  double loopSpace(Node node) {
    PortSlots slots = (PortSlots) ports.get(node);
    return slots == null ? 0 : LOOP_DISTANCE * slots.getSecondGroup(0).getEdgeCount();
  }

  /** Sets the ends of the self loops to the slots that the port allocator left for them. */
  void placeSelfLoops(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
    for (EdgeCursor ec = selfLoops.edges(); ec.ok(); ec.next()) {
      PortSlots slots = (PortSlots) ports.get(ec.edge().source());
      PortSlotGroup top = slots.getSecondGroup(0);
      PortSlotGroup right = slots.getFirstGroup(1);
      graph.setSourcePointRel(ec.edge(), top.calcPoint(top.nextPosition(), 0));
      graph.setTargetPointRel(ec.edge(), right.calcPoint(right.nextPosition(), 0));
    }
  }

  /** Routes every self loop around the upper right corner of its node. */
  void routeSelfLoops(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
    Map count = new HashMap();
    for (EdgeCursor ec = selfLoops.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node v = e.source();
      Integer k = (Integer) count.get(v);
      count.put(v, k = new Integer(k == null ? 1 : k.intValue() + 1));
      double d = LOOP_DISTANCE * k.intValue();
      NodeLayout nl = graph.getNodeLayout(v);
      YPoint sp = graph.getSourcePointAbs(e);
      YPoint tp = graph.getTargetPointAbs(e);
      EdgeLayout el = graph.getEdgeLayout(e);
      el.clearPoints();
      el.addPoint(sp.x, nl.getY() - d);
      el.addPoint(nl.getX() + nl.getWidth() + d, nl.getY() - d);
      el.addPoint(nl.getX() + nl.getWidth() + d, tp.y);
    }
    selfLoops.clear();
  }
}
