package y.layout.orthogonal.e;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.planar.PlanarInformation;

/**
 * Removes what the orthogonal layout added to the graph: joins the parts of
 * every edge that was split at dummy nodes (crossings and bends) again, the
 * centres of the dummy nodes becoming its bends, and removes the dummy nodes
 * and the reverse edges.
 */
public class GraphRestorer {
  /** Restores the graph of the given representation. */
  public void restoreGraph(y.layout.orthogonal.c.OrthogonalRepresentation og) {
    LayoutGraph graph = (LayoutGraph) og.getGraph();
    PlanarInformation planar = og.getPlanarInformation();
    EdgeList split = new EdgeList();
    YList paths = new YList();
    YList targets = new YList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (planar.isReverse(e) || planar.isDummy(e.source()) || !planar.isDummy(e.target())) {
        continue;
      }
      YList points = new YList();
      points.add(graph.getSourcePointAbs(e));
      Edge cur = e;
      while (planar.isDummy(cur.target())) {
        Node d = cur.target();
        points.add(graph.getCenter(d));
        Edge next = planar.cyclicNextEdge(planar.getReverse(cur));
        cur = d.outDegree() == 4 ? planar.cyclicNextEdge(next) : next;
      }
      points.add(graph.getTargetPointAbs(cur));
      split.add(e);
      paths.add(points);
      targets.add(cur.target());
    }
    EdgeCursor ec = split.edges();
    for (int k = 0; ec.ok(); ec.next(), k++) {
      Edge e = ec.edge();
      YList points = straighten((YList) paths.elementAt(k));
      YPoint source = (YPoint) points.pop();
      YPoint target = (YPoint) points.popLast();
      graph.changeEdge(e, e.source(), (Node) targets.elementAt(k));
      graph.setPoints(e, points);
      graph.setSourcePointAbs(e, source);
      graph.setTargetPointAbs(e, target);
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (planar.isDummy(nc.node())) {
        graph.removeNode(nc.node());
      }
    }
    for (EdgeCursor rc = graph.edges(); rc.ok(); rc.next()) {
      if (planar.isReverse(rc.edge())) {
        graph.removeEdge(rc.edge());
      }
    }
  }

  /** Leaves out points equal to their predecessor or on a line with their neighbours. */
  private static YList straighten(YList points) {
    YList result = new YList();
    YPoint[] a = (YPoint[]) points.toArray(new YPoint[points.size()]);
    YPoint last = null;
    for (int k = 0; k < a.length; k++) {
      if (last != null && last.equals(a[k])) {
        continue;
      }
      if (k + 1 < a.length && last != null
          && ((last.x == a[k].x && a[k].x == a[k + 1].x) || (last.y == a[k].y && a[k].y == a[k + 1].y))) {
        continue;
      }
      result.add(a[k]);
      last = a[k];
    }
    return result;
  }
}
