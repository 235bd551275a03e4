package y.view;

/**
 * Keeps orthogonally routed edges orthogonal while their bends or end nodes
 * are moved by {@link MoveSelectionMode}.
 */
class OrthogonalEdges
{
  private OrthogonalEdges()
  {
  }

  /**
   * Moves bend <code>index</code> of the edge to (x, y). The neighbouring
   * bends follow along the segments that join them to the moved bend, so that
   * horizontal segments stay horizontal and vertical ones vertical.
   */
  static void moveBend(EdgeRealizer er, int index, double x, double y)
  {
    Bend bend = er.getBend(index);
    double ox = bend.getX();
    double oy = bend.getY();
    if (index > 0) {
      follow(er.getBend(index - 1), ox, oy, x, y);
    }
    if (index < er.bendCount() - 1) {
      follow(er.getBend(index + 1), ox, oy, x, y);
    }
    bend.setLocation(x, y);
  }

  /**
   * Moves <code>neighbour</code> so that its segment to a bend moved from
   * (ox, oy) to (x, y) keeps its direction.
   */
  private static void follow(Bend neighbour, double ox, double oy, double x, double y)
  {
    if (neighbour.getY() == oy) {
      neighbour.setLocation(neighbour.getX(), y);
    } else if (neighbour.getX() == ox) {
      neighbour.setLocation(x, neighbour.getY());
    }
  }

  /**
   * Makes the first segment (<code>atSource</code>) or the last segment of the
   * edge orthogonal again after its end node moved: the bend at that end is
   * moved onto the port's horizontal or vertical line, whichever keeps the
   * next segment's direction. An edge without bends whose ends are no longer
   * aligned gets two bends on the middle line (snapped to the view's grid).
   */
  static void makeEndSegmentOrthogonal(Graph2DView view, EdgeRealizer er, boolean atSource)
  {
    Port sp = er.getSourcePort();
    Port tp = er.getTargetPort();
    double px = sp.getX(er.getSourceRealizer());
    double py = sp.getY(er.getSourceRealizer());
    double qx = tp.getX(er.getTargetRealizer());
    double qy = tp.getY(er.getTargetRealizer());
    int n = er.bendCount();
    if (n == 0) {
      if (px != qx && py != qy) {
        double mx = (px + qx) / 2;
        if (view.getGridMode()) {
          double res = view.getGridResolution();
          mx = Math.floor(mx / res + 0.5) * res;
        }
        er.appendBend(mx, py);
        er.appendBend(mx, qy);
      }
      return;
    }
    double ex = atSource ? px : qx;
    double ey = atSource ? py : qy;
    double ox = atSource ? qx : px;
    double oy = atSource ? qy : py;
    Bend end = er.getBend(atSource ? 0 : n - 1);
    if (n > 1) {
      Bend next = er.getBend(atSource ? 1 : n - 2);
      ox = next.getX();
      oy = next.getY();
    }
    if (end.getX() == ox) {
      end.setLocation(end.getX(), ey);
    } else if (end.getY() == oy) {
      end.setLocation(ex, end.getY());
    }
  }
}
