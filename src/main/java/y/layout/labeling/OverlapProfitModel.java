package y.layout.labeling;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.Node;
import y.geom.LineSegment;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YRectangle;
import y.layout.LabelCandidate;
import y.layout.LabelLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.ProfitModel;

/**
 * Rates label candidates by the overlaps found for them with nodes and edges and by
 * their distance to the labelled element. The profit is a weighted mean of terms
 * between 0 and 1: a constant part (balanced weight), the share of the box free of
 * nodes, the share free of edges, fewness of edges crossed, nearness to the owner,
 * and not covering the own node (none weight).
 */
class OverlapProfitModel implements ProfitModel {
  private final LayoutGraph graph;
  /** Per candidate: double[]{node overlap area, edge length inside, edges crossed}. */
  private final Map overlaps = new HashMap();
  private double balancedWeight = 1;
  private double nodeOverlapWeight = 1;
  private double edgeOverlapWeight = 1;
  private double noneWeight = 1;
  private double distanceWeight = 1;
  private double crossingWeight = 1;

  OverlapProfitModel(LabelItem[] items, LayoutGraph graph) {
    this.graph = graph;
    for (int i = 0; i < items.length; i++) {
      if (items[i].getCandidates() != null) {
        for (int j = 0; j < items[i].getCandidates().size(); j++) {
          overlaps.put(items[i].getCandidates().get(j), new double[3]);
        }
      }
    }
  }

  void setBalancedWeight(double w) {
    balancedWeight = w;
  }

  void setNodeOverlapWeight(double w) {
    nodeOverlapWeight = w;
  }

  void setEdgeOverlapWeight(double w) {
    edgeOverlapWeight = w;
  }

  void setNoneWeight(double w) {
    noneWeight = w;
  }

  void setDistanceWeight(double w) {
    distanceWeight = w;
  }

  void setCrossingWeight(double w) {
    crossingWeight = w;
  }

  /** Records that the candidate overlaps the node in the given rectangle. */
  void addNodeOverlap(LabelCandidate candidate, Node node, YRectangle nodeRect) {
    double area = OverlapArea.computeOverlap(candidate.getBoundingBox(), nodeRect);
    if (area > 0) {
      record(candidate)[0] += area;
      candidate.setOverlapPenalty(candidate.getOverlapPenalty() + nodeOverlapWeight * area / area(candidate));
    }
  }

  /** Records that the candidate overlaps the given segment of an edge. */
  void addEdgeOverlap(LabelCandidate candidate, Edge edge, LineSegment segment) {
    double inside = lengthInside(segment, candidate.getBoundingBox());
    if (inside > 0) {
      double[] r = record(candidate);
      r[1] += inside;
      r[2]++;
      candidate.setOverlapPenalty(candidate.getOverlapPenalty() + edgeOverlapWeight * inside / diagonal(candidate));
    }
  }

  public double getProfit(LabelCandidate candidate) {
    double[] r = record(candidate);
    YRectangle box = candidate.getBoundingBox();
    double nodeFree = 1 - Math.min(1, r[0] / area(candidate));
    double edgeFree = 1 - Math.min(1, r[1] / diagonal(candidate));
    double fewCrossings = 1 / (1 + r[2]);
    double near = 1 / (1 + ownerDistance(candidate.getOwner(), box) / diagonal(candidate));
    double outside = candidate.isInternal() ? 0 : 1;
    double sum = balancedWeight + nodeOverlapWeight + edgeOverlapWeight + crossingWeight + distanceWeight + noneWeight;
    return (balancedWeight + nodeOverlapWeight * nodeFree + edgeOverlapWeight * edgeFree
        + crossingWeight * fewCrossings + distanceWeight * near + noneWeight * outside) / sum;
  }

  private double[] record(LabelCandidate candidate) {
    double[] r = (double[]) overlaps.get(candidate);
    if (r == null) {
      overlaps.put(candidate, r = new double[3]);
    }
    return r;
  }

  /** The distance of the box to the node or the edge path that owns the label. */
  private double ownerDistance(LabelLayout owner, YRectangle box) {
    if (owner instanceof NodeLabelLayout) {
      return RectangleGeometry.distance(graph.getRectangle(graph.getFeature((NodeLabelLayout) owner)), box);
    }
    Edge e = graph.getFeature((y.layout.EdgeLabelLayout) owner);
    double best = Double.MAX_VALUE;
    YPoint center = new YPoint(box.x + box.width / 2, box.y + box.height / 2);
    YPoint last = null;
    for (YPointCursor pc = graph.getPath(e).points(); pc.ok(); pc.next()) {
      YPoint p = pc.point();
      if (last != null) {
        best = Math.min(best, pointToSegment(center, last, p));
      }
      last = p;
    }
    return Math.max(0, best - Math.max(box.width, box.height) / 2);
  }

  private static double pointToSegment(YPoint p, YPoint a, YPoint b) {
    double dx = b.x - a.x;
    double dy = b.y - a.y;
    double len2 = dx * dx + dy * dy;
    double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2));
    return YPoint.distance(p.x, p.y, a.x + t * dx, a.y + t * dy);
  }

  /** The length of the part of the segment that lies in the box (clipped by the box's slabs). */
  private static double lengthInside(LineSegment s, YRectangle box) {
    YPoint a = s.getFirstEndPoint();
    YPoint b = s.getSecondEndPoint();
    double t0 = 0;
    double t1 = 1;
    double[] d = {b.x - a.x, b.y - a.y};
    double[] p = {a.x, a.y};
    double[] min = {box.x, box.y};
    double[] max = {box.x + box.width, box.y + box.height};
    for (int k = 0; k < 2; k++) {
      if (d[k] == 0) {
        if (p[k] < min[k] || p[k] > max[k]) {
          return 0;
        }
      } else {
        double u0 = (min[k] - p[k]) / d[k];
        double u1 = (max[k] - p[k]) / d[k];
        t0 = Math.max(t0, Math.min(u0, u1));
        t1 = Math.min(t1, Math.max(u0, u1));
      }
    }
    return t1 > t0 ? (t1 - t0) * s.length() : 0;
  }

  private static double area(LabelCandidate c) {
    return Math.max(1, c.getBoundingBox().width * c.getBoundingBox().height);
  }

  private static double diagonal(LabelCandidate c) {
    YRectangle box = c.getBoundingBox();
    return Math.max(1, Math.sqrt(box.width * box.width + box.height * box.height));
  }
}
