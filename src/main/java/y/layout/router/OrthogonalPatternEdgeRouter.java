package y.layout.router;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.NodeLayout;
import y.layout.PortConstraint;

/**
 * Routes each edge with the cheapest of a few orthogonal patterns: a straight segment, one bend
 * or two bends. A pattern pays for its length, its bends, each node it passes through, each
 * crossing with another edge and each end on a node side that its port constraint forbids.
 * <p>
 * The data provider registered under the affected edges key chooses the routed edges; without
 * one all edges are routed. The core layouter, if any, runs first.
 * </p>
 */
public class OrthogonalPatternEdgeRouter extends AbstractLayoutStage
{
  private static final double BEND_COST = 30;
  private static final double NODE_CROSSING_COST = 1000;
  private static final double EDGE_CROSSING_COST = 20;
  private static final double SIDE_COST = 500;
  private static final double EPS = 1e-6;

  private Object affectedEdgesDPKey;

  public boolean canLayout(LayoutGraph graph)
  {
    return canLayoutCore(graph);
  }

  /**
   * Runs the core layouter, then routes the affected edges one after another.
   */
  public void doLayout(LayoutGraph graph)
  {
    doLayoutCore(graph);
    DataProvider affected = affectedEdgesDPKey == null ? null : graph.getDataProvider(affectedEdgesDPKey);
    EdgeList routed = new EdgeList();
    List segments = new ArrayList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (affected != null && !affected.getBool(e)) {
        addSegments(graph.getPathList(e), segments);
      } else if (e.isSelfLoop()) {
        LayoutTool.routeSelfLoop(graph, e);
      } else {
        routed.add(e);
      }
    }
    for (EdgeCursor ec = routed.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      YList best = null;
      double bestCost = Double.POSITIVE_INFINITY;
      for (int k = 0; k < 6; k++) {
        YList path = pattern(graph, e, k);
        if (path != null) {
          path = OrthogonalEdgeRouter.simplify(path);
          double cost = cost(graph, e, path, segments);
          if (cost < bestCost) {
            bestCost = cost;
            best = path;
          }
        }
      }
      graph.setPath(e, best);
      addSegments(best, segments);
    }
  }

  /**
   * Returns pattern k from source border to target border: 0 and 1 straight horizontal and
   * vertical (only where the nodes face each other), 2 and 3 one bend, 4 and 5 two bends.
   */
  private YList pattern(LayoutGraph graph, Edge e, int k)
  {
    NodeLayout s = graph.getLayout(e.source()), t = graph.getLayout(e.target());
    double sx = s.getX() + s.getWidth() / 2, sy = s.getY() + s.getHeight() / 2;
    double tx = t.getX() + t.getWidth() / 2, ty = t.getY() + t.getHeight() / 2;
    boolean horizontal = k % 2 == 0;
    YList path = new YList();
    if (k < 2) {
      double lo = horizontal ? Math.max(s.getY(), t.getY()) : Math.max(s.getX(), t.getX());
      double hi = horizontal ? Math.min(s.getY() + s.getHeight(), t.getY() + t.getHeight())
          : Math.min(s.getX() + s.getWidth(), t.getX() + t.getWidth());
      if (lo > hi) {
        return null;
      }
      path.add(exit(s, horizontal, horizontal ? tx : ty, (lo + hi) / 2));
      path.add(exit(t, horizontal, horizontal ? sx : sy, (lo + hi) / 2));
    } else if (k < 4) {
      path.add(exit(s, horizontal, horizontal ? tx : ty, horizontal ? sy : sx));
      path.add(horizontal ? new YPoint(tx, sy) : new YPoint(sx, ty));
      path.add(exit(t, !horizontal, horizontal ? sy : sx, horizontal ? tx : ty));
    } else {
      YPoint first = exit(s, horizontal, horizontal ? tx : ty, horizontal ? sy : sx);
      YPoint last = exit(t, horizontal, horizontal ? sx : sy, horizontal ? ty : tx);
      double m = horizontal ? (first.x + last.x) / 2 : (first.y + last.y) / 2;
      path.add(first);
      path.add(horizontal ? new YPoint(m, sy) : new YPoint(sx, m));
      path.add(horizontal ? new YPoint(m, ty) : new YPoint(tx, m));
      path.add(last);
    }
    return path;
  }

  /**
   * Returns the point of the node side that faces the given coordinate, on the given line.
   */
  private static YPoint exit(NodeLayout n, boolean horizontal, double toward, double line)
  {
    if (horizontal) {
      return new YPoint(toward >= n.getX() + n.getWidth() / 2 ? n.getX() + n.getWidth() : n.getX(), line);
    }
    return new YPoint(line, toward >= n.getY() + n.getHeight() / 2 ? n.getY() + n.getHeight() : n.getY());
  }

  private double cost(LayoutGraph graph, Edge e, YList path, List segments)
  {
    double cost = BEND_COST * (path.size() - 2);
    YPoint[] p = (YPoint[]) path.toArray(new YPoint[path.size()]);
    for (int k = 0; k + 1 < p.length; k++) {
      cost += Math.abs(p[k + 1].x - p[k].x) + Math.abs(p[k + 1].y - p[k].y);
      for (int m = 0; m < segments.size(); m++) {
        double[] seg = (double[]) segments.get(m);
        if (Line2D.linesIntersect(p[k].x, p[k].y, p[k + 1].x, p[k + 1].y, seg[0], seg[1], seg[2], seg[3])) {
          cost += EDGE_CROSSING_COST;
        }
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      NodeLayout n = graph.getLayout(nc.node());
      for (int k = 0; k + 1 < p.length; k++) {
        if (Math.max(p[k].x, p[k + 1].x) > n.getX() + EPS && Math.min(p[k].x, p[k + 1].x) < n.getX() + n.getWidth() - EPS
            && Math.max(p[k].y, p[k + 1].y) > n.getY() + EPS && Math.min(p[k].y, p[k + 1].y) < n.getY() + n.getHeight() - EPS) {
          cost += NODE_CROSSING_COST;
          break;
        }
      }
    }
    PortConstraint spc = PortConstraint.getSPC(graph, e), tpc = PortConstraint.getTPC(graph, e);
    if (spc != null && !spc.isAtAnySide() && spc.getSide() != side(p[1], p[0])) {
      cost += SIDE_COST;
    }
    if (tpc != null && !tpc.isAtAnySide() && tpc.getSide() != side(p[p.length - 2], p[p.length - 1])) {
      cost += SIDE_COST;
    }
    return cost;
  }

  /**
   * Returns the side of the node at <code>end</code> that a segment from <code>away</code> meets.
   */
  private static byte side(YPoint away, YPoint end)
  {
    if (Math.abs(away.x - end.x) > Math.abs(away.y - end.y)) {
      return away.x > end.x ? PortConstraint.EAST : PortConstraint.WEST;
    }
    return away.y > end.y ? PortConstraint.SOUTH : PortConstraint.NORTH;
  }

  private static void addSegments(YList path, List segments)
  {
    YPoint a = null;
    for (YCursor c = path.cursor(); c.ok(); c.next()) {
      YPoint b = (YPoint) c.current();
      if (a != null) {
        segments.add(new double[]{a.x, a.y, b.x, b.y});
      }
      a = b;
    }
  }

  /**
   * Sets the key of the data provider that marks the edges to route.
   */
  public void setAffectedEdgesDPKey(Object affectedEdgesDPKey)
  {
    this.affectedEdgesDPKey = affectedEdgesDPKey;
  }
}
