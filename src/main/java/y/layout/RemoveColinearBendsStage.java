package y.layout;

import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.YList;
import y.geom.YPoint;

/**
 * A stage that, after its core has run, removes the bends of every edge that
 * lie on the straight line between their neighbours on the path and that do
 * not turn the path back.
 */
public class RemoveColinearBendsStage extends AbstractLayoutStage
{
  public boolean canLayout(LayoutGraph graph)
  {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph)
  {
    doLayoutCore(graph);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      YList path = graph.getPathList(ec.edge());
      YList bends = new YList();
      YPoint prev = (YPoint) path.first();
      for (ListCell cell = path.firstCell().succ(); cell != path.lastCell(); cell = cell.succ()) {
        YPoint p = (YPoint) cell.getInfo();
        YPoint next = (YPoint) cell.succ().getInfo();
        double ax = p.x - prev.x, ay = p.y - prev.y, bx = next.x - p.x, by = next.y - p.y;
        boolean straight = Math.abs(ax * by - ay * bx) <= 1e-6 * (Math.abs(ax) + Math.abs(ay)) * (Math.abs(bx) + Math.abs(by))
                           && ax * bx + ay * by >= 0;
        if (!straight) {
          bends.add(p);
          prev = p;
        }
      }
      if (bends.size() != path.size() - 2) {
        graph.setPoints(ec.edge(), bends);
      }
    }
  }
}
