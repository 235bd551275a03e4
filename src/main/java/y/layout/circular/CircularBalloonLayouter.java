package y.layout.circular;

import java.util.Comparator;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.tree.BalloonLayouter;

class CircularBalloonLayouter extends BalloonLayouter
{
  NodeMap nodeDataMap;
  EdgeMap edgeAngles;
  EdgeMap sortKeys;

  public EdgeMap getSortKeys()
  {
    return sortKeys;
  }

  public void setSortKeys(EdgeMap sortKeys)
  {
    this.sortKeys = sortKeys;
  }

  boolean hasAngleData = false;
  double wedgeTolerance = 90.0;
  private boolean sortingDisabled = false;

  public boolean isSortingDisabled()
  {
    return sortingDisabled;
  }

  protected void sortChildNodes(Node node)
  {
    if (sortingDisabled) {
      return;
    }
    if (isFromSketchModeEnabled()) {
      node.sortOutEdges(new Comparator() {
        public int compare(Object o1, Object o2)
        {
          double k1 = sortKeys.getDouble(o1), k2 = sortKeys.getDouble(o2);
          return k1 > k2 ? 1 : k1 < k2 ? -1 : 0;
        }
      });
    } else {
      super.sortChildNodes(node);
    }
  }

  public void setSortingDisabled(boolean sortingDisabled)
  {
    this.sortingDisabled = sortingDisabled;
  }

  void setWedgeTolerance(double tol)
  {
    wedgeTolerance = tol;
  }


  double getWedgeTolerance()
  {
    return wedgeTolerance;
  }

  /**
   @param eAngles the edge map (with edge keys) of the angular positions between parent (!) and child nodes. Needs to be scaled from 0 to 360 degrees.
   @param nDataMap the node map (with node keys) of additional node data.
   */
  void setAngleData(EdgeMap eAngles, NodeMap nDataMap)
  {
    nodeDataMap = nDataMap;
    edgeAngles = eAngles;
    hasAngleData = true;
  }

  /*
   * The algorithm works as follows:
   *
   * 1. The children are placed one after another inside the preferred child wedge,
   *    each as close as possible to the angle of its edge. Where possible, a gap
   *    is left before a child.
   * 2. If a child would overlap its predecessors, it is shifted back and the
   *    needed room is taken from the gaps left before earlier children.
   * 3. After this treatment, it is checked if the distance of the error to
   *    all the "real" edges does not exceed a certain value.
   * 4. If the distance is too large, the original layout is more or less preserved
   *    by stretching the children further outwards.
   *
   */
  protected void calcChildArrangement(Node node)
  {
    if (!hasChildAngles(node)) {
      super.calcChildArrangement(node);
      return;
    }
    double compFactor = this.getCompactnessFactor();
    double preferredChildWedge = getPreferredChildWedge(node);
    double wedgeTol = wedgeTolerance;
    EdgeList eList;
    eList = new EdgeList(node.outEdges());
    do {
      double childWedgeSum = 0;
      double rightBorder = childWedgeSum + (360.0 - preferredChildWedge) / 2 + preferredChildWedge;
      double leftBorder = rightBorder - preferredChildWedge;
      calcAngles(node);

      childWedgeSum = (360.0 - preferredChildWedge) / 2;
      ListCell lastOverlap = null;
      BalloonLayouter.NodeInfo lastGapFiller = null;
      for (ListCell cell = eList.firstCell(); cell != null; cell = cell.succ()) {
        Edge e = (Edge)cell.getInfo();
        Node child = e.target();
        NodeInfo ninfo = getInfo(child);
        double edgeAngle = edgeAngles.getDouble(e);
        double lowerError = (edgeAngle - (childWedgeSum + ninfo.lowerAngle));
        if (lowerError >= 0 && edgeAngle + ninfo.upperAngle >= rightBorder) {
          if (childWedgeSum + ninfo.getAngleSum() <= rightBorder) {
            lowerError = rightBorder - childWedgeSum - ninfo.getAngleSum();
          } else {
            lowerError = 2 * (rightBorder - (edgeAngle + ninfo.upperAngle));
          }
        }
        ninfo.gapAngle = 0;
        if (lowerError >= 0) { //leave a gap before the child
          ninfo.gapAngle = lowerError;
          lastOverlap = cell;
          lastGapFiller = ninfo;
        } else {
          double mid;
          if (-lowerError > (ninfo.upperAngle + ninfo.lowerAngle)) {
            mid = (ninfo.upperAngle + ninfo.lowerAngle) / 2;
          } else {
            mid = -(lowerError) / 2;
          }
          childWedgeSum -= mid;
          //does the child cross the right border?
          if (childWedgeSum <= rightBorder &&
              childWedgeSum + ninfo.getAngleSum() > rightBorder) {
            double start = childWedgeSum + mid;
            mid = start + ninfo.getAngleSum() - rightBorder;
            childWedgeSum = start - mid;
          }
          //take the needed room from the gaps left before earlier children
          while (lastOverlap != null && mid > lastGapFiller.gapAngle) {
            mid -= lastGapFiller.gapAngle;
            lastGapFiller.gapAngle = 0;
            lastOverlap = lastOverlap.pred();
            if (lastOverlap == null) {
              lastGapFiller = null;
              break;
            }
            e = (Edge)lastOverlap.getInfo();
            child = e.target();
            lastGapFiller = getInfo(child);
          }
          if (lastOverlap != null) {
            lastGapFiller.gapAngle -= mid;
          } else {
            childWedgeSum += mid;
          }
        }
        childWedgeSum += ninfo.getAngleSum();
      }
      if (childWedgeSum <= rightBorder) { //check edges
        double maxError = 0;
        childWedgeSum = (360.0 - preferredChildWedge) / 2;
        for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          Node child = e.target();
          double optAngle = edgeAngles.getDouble(e);
          NodeInfo ninfo = getInfo(child);
          double angle = (double)(childWedgeSum + ninfo.gapAngle + ninfo.lowerAngle);
          if (maxError < (Math.abs(angle - optAngle))) {
            maxError = Math.abs(angle - optAngle);
          }
          childWedgeSum += ninfo.getAngleSum();
        }
        if (maxError <= wedgeTol) {
          //we have a good angular positions for all the nodes.
          return;
        }
      }
      boolean dueToInfinity = false;
      for (NodeCursor nc = node.successors(); nc.ok(); nc.next()) {
        Node child = nc.node();
        NodeInfo info = getInfo(child);
        double triedDist = info.dist * (1 + compFactor);
        if (Double.isInfinite(triedDist)) {
          triedDist = getMinimalEdgeLength(); //start with the minimal edge length
          dueToInfinity = true;
        }
        getInfo(child).dist = triedDist;
      }
      if (dueToInfinity) {
        wedgeTol += 10; //increase tolerance
      }
    } while (true);
  }

  protected double getPreferredChildWedge(Node node)
  {
    if (!hasChildAngles(node)) {
      return super.getPreferredChildWedge(node);
    } else if (node.inDegree() == 0) {
      return getPreferredRootWedge();
    } else {
      return getPreferredChildWedge();
    }
  }

  boolean hasChildAngles(Node node)
  {
    if (!hasAngleData || node.outDegree() == 0) {
      return false;
    } else {
      return edgeAngles.get(node.firstOutEdge()) != null;
    }
  }
}
