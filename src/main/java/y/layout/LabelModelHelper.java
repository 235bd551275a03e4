package y.layout;

import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;

/**
 * Helpers for label models.
 */
class LabelModelHelper
{
  private LabelModelHelper()
  {
  }

  /**
   * Returns the candidate of the list whose upper left corner lies nearest to
   * the given point, or <code>null</code> if the list is empty.
   */
  static LabelCandidate findNearestCandidate(YList candidates, YPoint p)
  {
    LabelCandidate best = null;
    double bestDist = Double.MAX_VALUE;
    for (YCursor cur = candidates.cursor(); cur.ok(); cur.next()) {
      LabelCandidate lc = (LabelCandidate) cur.current();
      double dist = lc.getBoundingBox().getLocation().distanceTo(p);
      if (dist < bestDist) {
        best = lc;
        bestDist = dist;
      }
    }
    return best;
  }
}
