package y.layout.router;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import y.base.ListCell;
import y.base.YList;
import y.geom.YPoint;

/**
 * ChannelRouter distributes the segments routed through a channel onto
 * sub-channels. Parameters are the bounding coordinates of the channel
 * and a byte that specifies whether the channel is horizontal or vertical.
 * <br> For each segment inside the channel a rank is computed that specifies
 * the distance of the segment to the lower side of the channel.
 */

public class ChannelRouter {
  private byte orientation;
  private Map segmentByKey;
  private List segments; //of Segments

  private double minCoord;
  private double midCoord;
  private double maxCoord;

  private int maxRank;

  // maps a group key to its chain of segments
  // represented by a YList containing Segment instances
  private Map groupByKey = new HashMap();

  private List groupChains = new ArrayList(); // of YLists containing Segments

  // maps a segment key to the chain representing its group
  private Map groupOfKey = new HashMap();

  // contains segment keys
  private Set keys = new HashSet();

  private boolean epsilonIgnored = true;
  private double epsilon = .5d;

  public static final byte ROUTE_VERTICAL = 0;
  public static final byte ROUTE_HORIZONTAL = 1;

  public ChannelRouter(final double minCoord, final double maxCoord, final byte orientation) {
    segmentByKey = new HashMap(11);
    segments = new ArrayList(62);

    setChannel(minCoord, maxCoord, orientation);
  }

  public ChannelRouter(final double minCoord, final double maxCoord) {
    this(minCoord, maxCoord, ROUTE_HORIZONTAL);
  }

  public void setChannel(final double minCoord, final double maxCoord, final byte orientation) {
    keys.clear();
    groupOfKey.clear();
    groupChains.clear();
    groupByKey.clear();

    this.minCoord = Math.min(minCoord, maxCoord);
    this.maxCoord = Math.max(minCoord, maxCoord);
    midCoord = (minCoord + maxCoord) / 2;
    this.orientation = orientation;
    segmentByKey.clear();
    segments.clear();
    maxRank = -1;
  }

  public void addSegment(final Object key, YPoint start, YPoint end) {
    if (orientation == ROUTE_VERTICAL) { // swap x and y coordinate
      start = YPoint.swap(start);
      end = YPoint.swap(end);
    }
    final Segment segment;
    if (start.x > end.x) {
      segment = new Segment(key, end, start);
    }else {
      segment = new Segment(key, start, end);
    }
    segmentByKey.put(key, segment);
    segments.add(segment);
    keys.add(key);
  }

  public void addGroupSegment(final Object key, final Object groupKey, YPoint start, YPoint end) {
    if (orientation == ROUTE_VERTICAL) { // swap x and y coordinate
      start = YPoint.swap(start);
      end = YPoint.swap(end);
    }
    YList chain = (YList)groupByKey.get(groupKey);
    if (chain == null) {
      chain = new YList();
      groupByKey.put(groupKey, chain);
      groupChains.add(chain);
    }
    if (start.x > end.x) {
      chain.add(new Segment(key, end, start));
    }else {
      chain.add(new Segment(key, start, end));
    }
    groupOfKey.put(key, chain);
  }

  public Iterator segmentKeys() {
    return keys.iterator();
  }

  public boolean containsKey(final Object key) {
    return keys.contains(key);
  }

  public boolean containsGroupKey(final Object groupKey) {
    final Object groupAnchorKey = groupByKey.get(groupKey);
    return groupAnchorKey != null && segmentByKey.containsKey(groupAnchorKey);
  }

  public void route() {
    if (groupByKey.size() > 0) buildGroupSegments();
    final Segment[] s = new Segment[segments.size()];

    double maxX = -Double.MAX_VALUE;
    double minX = Double.MAX_VALUE;
    for (int i = segments.size() - 1; i >= 0; i--) {
      s[i] = (Segment)segments.get(i);
      maxX = Math.max(maxX, s[i].end.x);
      minX = Math.min(minX, s[i].start.x);
    }

    Arrays.sort(s, new SegmentComparator());
    final YList breakPoints = new YList();
    // the sentinel;
    breakPoints.addFirst(new Breakpoint(this, minX, -1));
    breakPoints.addLast(new Breakpoint(this, maxX, -1));

    for (int i = 0; i < s.length; ++i) assignRank(breakPoints, s[i]);
  }

  private void buildGroupSegments() {
    for (int i = groupChains.size() - 1; i >= 0; --i) {
      double minX = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE;
      double minY = minX;
      double maxY = maxX;
      boolean leftBelow = true;
      boolean rightBelow = true;
      final YList chain = (YList)groupChains.get(i);
      for (ListCell c = chain.firstCell(); c != null; c = c.succ()) {
        Segment s = (Segment)c.getInfo();
        if (s.start.y < minY) {
          minY = s.start.y;
        }
        if (s.end.y < minY) {
          minY = s.end.y;
        }
        if (s.start.y > maxY) {
          maxY = s.start.y;
        }
        if (s.end.y > maxY) {
          maxY = s.end.y;
        }
        if (s.start.x < minX) {
          minX = s.start.x;
          final byte z = s.zoneAt(midCoord);
          leftBelow = z == Segment.START_BELOW || z == Segment.BOTH_BELOW;
        }
        if (s.end.x > maxX) {
          maxX = s.end.x;
          final byte z = s.zoneAt(midCoord);
          rightBelow = z == Segment.END_BELOW || z == Segment.BOTH_BELOW;
        }
        keys.add(s.key);
      }
      final YPoint start = new YPoint(minX, leftBelow ? minY : maxY);
      final YPoint end = new YPoint(maxX, rightBelow ? minY : maxY);
      final Segment s = new Segment(chain, start, end);
      segmentByKey.put(chain, s);
      segments.add(s);
    }
  }

  /**
   * Returns the absolute (local) coordinate for the specified
   * segment or connected group according to the associated segment.
   */
  public double getCoord(final Object key) {
    if (maxRank == 0) {
      return (minCoord + maxCoord) * .5f;
    }else {
      return minCoord + ((double)getSubChannelRank(key)) / maxRank * (maxCoord - minCoord);
    }
  }

  public int getSubChannelCount() {
    return maxRank + 1;
  }

  public int getSubChannelRank(final Object segmentKey) {
    return findSegment(segmentKey).rank;
  }

  public int getGroupSubChannelRank(final Object groupKey) {
    return getSubChannelRank(groupByKey.get(groupKey));
  }

  private void assignRank(final YList breakPoints, final Segment s) {
    if (epsilonIgnored && Math.abs(s.start.x - s.end.x) < epsilon) {
      // ignore and prevent further calculations
      s.rank = 0;
      return;
    }
    final byte z = s.zoneAt(midCoord);
    final Breakpoint startBreakPoint = new Breakpoint(this, s.start.getX(), s.start.getY(),
        z == Segment.BOTH_BELOW || z == Segment.START_BELOW);
    final Breakpoint endBreakPoint = new Breakpoint(this, s.end.getX(), s.end.getY(),
        z == Segment.BOTH_BELOW || z == Segment.END_BELOW);
    ListCell c = breakPoints.firstCell();
    Breakpoint next = (Breakpoint)c.getInfo();
    double rank = next.getY();

    // find position for start breakpoint
    while (startBreakPoint.getX() > next.getX()) {
      rank = next.getY();
      c = c.succ();
      next = (Breakpoint)c.getInfo();
    }

    double yFrontier = rank;
    // insert first breakpoint
    final ListCell startCell = breakPoints.insertBefore(startBreakPoint, c);
    // remove all bp's covered by the segment
    while (endBreakPoint.getX() >= next.getX()) {
      yFrontier = next.getY();
      rank = Math.max(yFrontier, rank);
      breakPoints.removeCell(c);
      c = c.succ();
      if (c == null) {
        break;
      }
      next = (Breakpoint)c.getInfo();
    }
    // see if we got a different breakpoint just left to given bp
    if (startCell.pred() != null) {
      final Breakpoint left = (Breakpoint)startCell.pred().getInfo();
      // if j/j - neighbourhood: first omitted bp raises beyond segment
      if (left.getX() + 5 > startBreakPoint.getX()
          && left.upper != startBreakPoint.upper
          && startCell.pred().pred() != null) {
        final Breakpoint leftLeft= (Breakpoint)startCell.pred().pred().getInfo();
        rank = Math.max(rank, leftLeft.getY());
      }
    }
    // see if we got a different breakpoint just right of given bp
    if (startCell.succ() != null) {
      final Breakpoint right = (Breakpoint)startCell.succ().getInfo();
      // if j/j - neighbourhood: last omitted bp raises beyond segment
      if (right.getX() - 5 < endBreakPoint.getX()
          && right.upper != endBreakPoint.upper) {
        rank = Math.max(rank, right.getY());
      }
    }

    // the segment is placed one level above the highest covered breakpoint
    startCell.setInfo(new Breakpoint(this, s.start.getX(), rank + 1));
    breakPoints.insertAfter(new Breakpoint(this, s.end.getX(), yFrontier), startCell);
    s.rank = (int)Math.round(rank + 1);
    maxRank = Math.max(maxRank, s.rank);
  }

  private Segment findSegment(final Object segmentKey) {
    Segment s = (Segment)segmentByKey.get(segmentKey);
    if (s == null) {
      final Object groupKey = groupOfKey.get(segmentKey);
      if (groupKey == null) {
        throw new IllegalArgumentException("No such key registered!");
      }
      s = (Segment)segmentByKey.get(groupKey);
    }
    return s;
  }

  public boolean isEpsilonChannelIgnored() {
    return epsilonIgnored;
  }

  public void setEpsilonChannelIgnored(final boolean epsilonIgnored) {
    this.epsilonIgnored = epsilonIgnored;
  }

  public double getEpsilon() {
    return epsilon;
  }

  public void setEpsilon(final double epsilon) {
    this.epsilon = epsilon;
  }

  static class Segment {
    static final byte BOTH_BELOW = 0x00;
    static final byte START_BELOW = 0x01;
    static final byte END_BELOW = 0x02;
    static final byte BOTH_ABOVE = 0x03;

    Object key;

    YPoint start;
    YPoint end;
    int rank;

    Segment(final Object key, final YPoint start, final YPoint end) {
      this.key = key;
      this.start = start;
      this.end = end;
    }

    byte zoneAt(final double y) {
      if (start.y < y) {
        if (end.y < y) {
          return BOTH_BELOW;
        }else {
          return START_BELOW;
        }
      }else {
        if (end.y < y) {
          return END_BELOW;
        }else {
          return BOTH_ABOVE;
        }
      }
    }
  }

  private class SegmentComparator implements Comparator {
    public int compare(final Object o1, final Object o2) {
      final Segment s1 = (Segment)o1;
      final Segment s2 = (Segment)o2;
      final byte z1 = s1.zoneAt(midCoord);
      final byte z2 = s2.zoneAt(midCoord);
      double diff;

      if (z1 != z2) {
        return z1 - z2;
      }

      switch (z1) {
      case Segment.BOTH_BELOW:
        if (s1.start.x > s2.start.x && s1.end.x < s2.end.x) {
          return -1; // s1 nested in s2
        }
        if (s2.start.x > s1.start.x && s2.end.x < s1.end.x) {
          return 1; // s2 nested in s1
        }
        if (s1.end.x < s2.start.x) {
          return -1; // s1 on the left side
        }
        if (s2.end.x < s1.start.x) {
          return 1; // s2 on the left side
        }
        break;
      case Segment.START_BELOW:
        if (s1.start.x > s2.start.x && s1.end.x > s2.end.x) {
          return -1;
        }
        if (s2.start.x > s1.start.x && s2.end.x > s1.end.x) {
          return 1;
        }
        if (s1.start.x == s2.start.x) {
          return s1.end.x > s2.end.x ? -1 : (s1.end.x < s2.end.x ? 1 : 0); // larger first
        }
        if (s1.end.x == s2.end.x) {
          return s1.start.x > s2.start.x ? -1 : 1; // larger first
        }
        return s1.start.x <= s2.start.x ? -1 : 1;
      case Segment.END_BELOW:
        if (s1.start.x < s2.start.x && s1.end.x < s2.end.x) {
          return -1; // s1 will be first
        }
        if (s2.start.x < s1.start.x && s2.end.x < s1.end.x) {
          return 1;
        }
        if (s1.start.x == s2.start.x) {
          return s1.end.x < s2.end.x ? -1 : (s1.end.x > s2.end.x ? 1 : 0); // smaller first
        }
        if (s1.end.x == s2.end.x) {
          return s1.start.x < s2.start.x ? -1 : 1; // smaller first
        }
        return s1.start.x >= s2.start.x ? -1 : 1; // larger at front
      case Segment.BOTH_ABOVE:
        if (s1.start.x < s2.start.x && s1.end.x > s2.end.x) {
          return -1; // s2 nested in s1
        }
        if (s2.start.x < s1.start.x && s2.end.x > s1.end.x) {
          return 1; // s1 nested in s2
        }
        if (s1.end.x < s2.start.x) {
          return -1; // s1 on the left side
        }
        if (s2.end.x < s1.start.x) {
          return 1; // s2 on the left side
        }
        break;
      }

      // general comparison
      diff = s1.start.x - s2.start.x;
      if (diff == 0) {
        diff = s1.end.x - s2.end.x;
        if (diff == 0) {
          diff = s1.start.x - s2.start.x;
          return diff > 0 ? -1 : (diff < 0 ? 1 : 0);
        }else {
          return diff > 0 ? 1 : -1;
        }
      }else {
        return diff > 0 ? 1 : -1;
      }
    }
  }

  private static class Breakpoint extends Point2D.Double {
    boolean upper;
    private final ChannelRouter owner;

    Breakpoint(final ChannelRouter owner, final double x, final double y) {
      this(owner,x,y,true);
    }

    Breakpoint(final ChannelRouter owner, final double x, final double y, final boolean upper) {
      super(x,y);
      this.owner = owner;
      this.upper = upper;
    }
  }
}
