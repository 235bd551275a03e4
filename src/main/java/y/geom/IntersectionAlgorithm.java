package y.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Finds the pairs of plane objects whose bounding boxes meet, by a sweep over x.
 */
public class IntersectionAlgorithm {
  /** Receives the pairs found by {@link IntersectionAlgorithm#intersect}. */
  public interface IntersectionHandler {
    /** Called once for each pair of objects whose bounding boxes meet. */
    void checkIntersection(Object o1, Object o2);
  }

  /**
   * Reports each pair of the given {@link PlaneObject}s whose bounding boxes overlap or touch to
   * the handler, the object with the smaller left border first.
   */
  public static void intersect(List objects, IntersectionHandler handler) {
    PlaneObject[] sorted = (PlaneObject[]) objects.toArray(new PlaneObject[objects.size()]);
    final YRectangle[] boxes = new YRectangle[sorted.length];
    Integer[] order = new Integer[sorted.length];
    for (int i = 0; i < sorted.length; i++) {
      boxes[i] = sorted[i].getBoundingBox();
      order[i] = Integer.valueOf(i);
    }
    Arrays.sort(order, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(boxes[((Integer) o1).intValue()].x, boxes[((Integer) o2).intValue()].x);
      }
    });
    List active = new ArrayList();
    for (int k = 0; k < order.length; k++) {
      int i = order[k].intValue();
      YRectangle r = boxes[i];
      for (Iterator it = active.iterator(); it.hasNext();) {
        int j = ((Integer) it.next()).intValue();
        YRectangle s = boxes[j];
        if (s.x + s.width < r.x) {
          it.remove(); // left of the sweep line for good
        } else if (s.y <= r.y + r.height && r.y <= s.y + s.height) {
          handler.checkIntersection(sorted[j], sorted[i]);
        }
      }
      active.add(order[k]);
    }
  }
}
