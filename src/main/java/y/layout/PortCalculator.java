package y.layout;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;

/**
 * A stage that, after its core has run, moves the end points of the edges onto
 * the outlines of their nodes. The outlines are given by the
 * {@link IntersectionCalculator}s registered per edge under
 * {@link IntersectionCalculator#SOURCE_INTERSECTION_CALCULATOR_DPKEY} and
 * {@link IntersectionCalculator#TARGET_INTERSECTION_CALCULATOR_DPKEY}; ends
 * without calculator stay.
 */
public class PortCalculator extends AbstractLayoutStage
{
  public boolean canLayout(LayoutGraph graph)
  {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph)
  {
    doLayoutCore(graph);
    DataProvider sourceDp = graph.getDataProvider(IntersectionCalculator.SOURCE_INTERSECTION_CALCULATOR_DPKEY);
    DataProvider targetDp = graph.getDataProvider(IntersectionCalculator.TARGET_INTERSECTION_CALCULATOR_DPKEY);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      YList path = graph.getPathList(e);
      YPoint p = calculate(graph, e.source(), sourceDp, e, (YPoint) path.first(), (YPoint) path.elementAt(1));
      if (p != null) {
        graph.setSourcePointRel(e, p);
      }
      p = calculate(graph, e.target(), targetDp, e, (YPoint) path.last(), (YPoint) path.elementAt(path.size() - 2));
      if (p != null) {
        graph.setTargetPointRel(e, p);
      }
    }
  }

  /**
   * Returns the new end point relative to the node center, or <code>null</code>.
   */
  private static YPoint calculate(LayoutGraph graph, Node node, DataProvider dp, Edge e, YPoint port, YPoint next)
  {
    IntersectionCalculator calculator = dp == null ? null : (IntersectionCalculator) dp.get(e);
    double dx = port.x - next.x;
    double dy = port.y - next.y;
    double length = Math.sqrt(dx * dx + dy * dy);
    if (calculator == null || length == 0) {
      return null;
    }
    YPoint center = graph.getCenter(node);
    return calculator.calculateIntersectionPoint(graph.getLayout(node), next.x - center.x, next.y - center.y,
                                                 dx / length, dy / length);
  }
}
