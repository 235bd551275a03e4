package y.geom;

import java.util.Arrays;

/**
 * A piecewise constant function over an interval of an axis, used as the contour of a shape:
 * for example the bottom border of a subtree, giving for each x the largest y of the subtree.
 * The line is a sorted sequence of segments, each an interval of the axis with one value.
 * Where no segment lies the line is undefined; merging fills such gaps from the other line.
 * Segments that only touch at an end do not overlap.
 */
public class BorderLine {
  private static final int SET = 0;
  private static final int MIN = 1;
  private static final int MAX = 2;

  /** An interval of the axis on which the line has one value. */
  public static final class Segment {
    double min;
    double max;
    double value;
    Segment next;

    Segment(double min, double max, double value) {
      this.min = min;
      this.max = max;
      this.value = value;
    }
  }

  private Segment first;
  /** Added to the ends of all segments. */
  private double offset;
  /** Added to the values of all segments. */
  private double valueOffset;

  /** A line with the given value over the whole axis. */
  public BorderLine(double value) {
    this(-Double.MAX_VALUE, Double.MAX_VALUE, value);
  }

  /** A line with the given value from min to max. */
  public BorderLine(double min, double max, double value) {
    first = new Segment(Math.min(min, max), Math.max(min, max), value);
  }

  public Segment firstSegment() {
    return first;
  }

  public Segment lastSegment() {
    Segment s = first;
    while (s.next != null) {
      s = s.next;
    }
    return s;
  }

  /** The segment after s, or null if s is the last one. */
  public Segment next(Segment s) {
    return s.next;
  }

  /** Where segment s starts. */
  public double getMin(Segment s) {
    return s.min + offset;
  }

  /** Where segment s ends. */
  public double getMax(Segment s) {
    return s.max + offset;
  }

  /** The value of the line on segment s. */
  public double getValue(Segment s) {
    return s.value + valueOffset;
  }

  /** The largest value of the line. */
  public double getMaxValue() {
    double v = -Double.MAX_VALUE;
    for (Segment s = first; s != null; s = s.next) {
      v = Math.max(v, getValue(s));
    }
    return v;
  }

  /** Moves the line by d along the axis. */
  public void addOffset(double d) {
    offset += d;
  }

  /** Adds d to all values. */
  public void addValueOffset(double d) {
    valueOffset += d;
  }

  /** Sets the value from min to max to v. */
  public void setValue(double min, double max, double v) {
    merge(new BorderLine(min, max, v), SET);
  }

  /** Lowers the value from min to max to at most v; where the line was undefined it becomes v. */
  public void setMinValue(double min, double max, double v) {
    merge(new BorderLine(min, max, v), MIN);
  }

  /** Raises the value from min to max to at least v; where the line was undefined it becomes v. */
  public void setMaxValue(double min, double max, double v) {
    merge(new BorderLine(min, max, v), MAX);
  }

  /** Makes this line the pointwise minimum of both lines, over the union of their intervals. */
  public void mergeWithMin(BorderLine other) {
    merge(other, MIN);
  }

  /** Makes this line the pointwise maximum of both lines, over the union of their intervals. */
  public void mergeWithMax(BorderLine other) {
    merge(other, MAX);
  }

  /**
   * The smallest difference other(x) - this(x) over all x where both lines are defined, that is
   * how far this line can move towards greater values before it meets other.
   * Returns Double.MAX_VALUE if the lines do not overlap.
   */
  public double getDistanceTo(BorderLine other) {
    double d = Double.MAX_VALUE;
    Segment s = first;
    Segment t = other.first;
    while (s != null && t != null) {
      if (Math.max(getMin(s), other.getMin(t)) < Math.min(getMax(s), other.getMax(t))) {
        d = Math.min(d, other.getValue(t) - getValue(s));
      }
      if (getMax(s) < other.getMax(t)) {
        s = s.next;
      } else {
        t = t.next;
      }
    }
    return d;
  }

  /** Replaces this line by the combination of both lines, interval by interval. */
  private void merge(BorderLine other, int mode) {
    int n = count() + other.count();
    double[] cuts = new double[2 * n];
    int k = 0;
    for (Segment s = first; s != null; s = s.next) {
      cuts[k++] = getMin(s);
      cuts[k++] = getMax(s);
    }
    for (Segment t = other.first; t != null; t = t.next) {
      cuts[k++] = other.getMin(t);
      cuts[k++] = other.getMax(t);
    }
    Arrays.sort(cuts);
    Segment head = null;
    Segment last = null;
    Segment s = first;
    Segment t = other.first;
    for (int i = 0; i + 1 < cuts.length; i++) {
      double lo = cuts[i];
      double hi = cuts[i + 1];
      if (lo == hi) {
        continue;
      }
      while (s != null && getMax(s) <= lo) {
        s = s.next;
      }
      while (t != null && other.getMax(t) <= lo) {
        t = t.next;
      }
      boolean inS = s != null && getMin(s) <= lo;
      boolean inT = t != null && other.getMin(t) <= lo;
      if (!inS && !inT) {
        continue;
      }
      double v;
      if (!inT) {
        v = getValue(s);
      } else if (!inS || mode == SET) {
        v = other.getValue(t);
      } else {
        v = mode == MIN ? Math.min(getValue(s), other.getValue(t)) : Math.max(getValue(s), other.getValue(t));
      }
      if (last != null && last.max == lo && last.value == v) {
        last.max = hi;
      } else {
        Segment seg = new Segment(lo, hi, v);
        if (last == null) {
          head = seg;
        } else {
          last.next = seg;
        }
        last = seg;
      }
    }
    if (head != null) { // else both lines were single points: keep this one
      first = head;
      offset = 0;
      valueOffset = 0;
    }
  }

  private int count() {
    int n = 0;
    for (Segment s = first; s != null; s = s.next) {
      n++;
    }
    return n;
  }
}
