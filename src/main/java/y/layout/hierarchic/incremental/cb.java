package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.base.EdgeList;
import y.geom.YPoint;
import y.layout.hierarchic.EdgeRouter;

/**
 * One group of port slots on a node side, a view of an {@link EdgeRouter.PortsInfo}.
 */
final class cb {
  private final EdgeRouter.PortsInfo info;

  cb(EdgeRouter.PortsInfo info) {
    this.info = info;
  }

  /** Adds the edge at the end of the group. */
  void b(Edge edge) {
    info.edges.addLast(edge);
  }

  /** Adds the edge at the front of the group. */
  void c(Edge edge) {
    info.edges.addFirst(edge);
  }

  /** Returns the number of edges of the group. */
  int g() {
    return info.edges.size();
  }

  /** Returns the edges of the group in slot order. */
  EdgeList f() {
    return info.edges;
  }

  /** Sets the distance between two slots. */
  void f(double delta) {
    info.setDeltaPosition(delta);
  }

  /** Lets the slots start at the given position along the side. */
  void b(double position) {
    info.resetFirstPosition(position);
  }

  /** Returns the position after the last slot, where a following group starts. */
  double d() {
    return info.nextFirstPosition();
  }

  /** Returns the position of the next slot. */
  double i() {
    return info.nextPosition();
  }

  /** Returns the point at the given position along the side and distance outwards, relative to the node center. */
  YPoint b(double position, double rank) {
    return info.calcPoint(position, rank);
  }
}
