package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.base.EdgeList;
import y.geom.YPoint;
import y.layout.hierarchic.EdgeRouter;

/**
 * One group of port slots on a node side, a view of an {@link EdgeRouter.PortsInfo}.
 */
final class PortSlotGroup {
  private final EdgeRouter.PortsInfo info;

  PortSlotGroup(EdgeRouter.PortsInfo info) {
    this.info = info;
  }

  /** Adds the edge at the end of the group. */
  void addLast(Edge edge) {
    info.edges.addLast(edge);
  }

  /** Adds the edge at the front of the group. */
  void addFirst(Edge edge) {
    info.edges.addFirst(edge);
  }

  /** Returns the number of edges of the group. */
  int getEdgeCount() {
    return info.edges.size();
  }

  /** Returns the edges of the group in slot order. */
  EdgeList getEdges() {
    return info.edges;
  }

  /** Sets the distance between two slots. */
  void setDeltaPosition(double delta) {
    info.setDeltaPosition(delta);
  }

  /** Lets the slots start at the given position along the side. */
  void resetFirstPosition(double position) {
    info.resetFirstPosition(position);
  }

  /** Returns the position after the last slot, where a following group starts. */
  double nextFirstPosition() {
    return info.nextFirstPosition();
  }

  /** Returns the position of the next slot. */
  double nextPosition() {
    return info.nextPosition();
  }

  /** Returns the point at the given position along the side and distance outwards, relative to the node center. */
  YPoint calcPoint(double position, double rank) {
    return info.calcPoint(position, rank);
  }
}
