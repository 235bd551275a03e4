package y.layout.organic;

import java.util.Arrays;
import java.util.Comparator;

import y.base.Node;
import y.layout.LayoutGraph;
import y.layout.Layouter;

/**
 * Removes node overlaps while keeping the drawing as it is otherwise: in rounds, every pair of
 * nodes whose boxes (grown by the minimal node distance) overlap is pushed apart along one axis,
 * until no overlap is left.
 */
public class ShuffleLayouter implements Layouter {
  private double minimalNodeDistance;
  private boolean simpleModeActive;
  private boolean barycenterModeActive = true;
  private byte horizontalOverlapCriterium = 2;

  /** Sets the distance to keep between the borders of nodes. Default is 0. */
  public void setMinimalNodeDistance(double minimalNodeDistance) {
    this.minimalNodeDistance = minimalNodeDistance;
  }

  /** Sets whether only one round is run, which is fast but may leave overlaps. Default is false. */
  public void setSimpleModeActive(boolean simpleModeActive) {
    this.simpleModeActive = simpleModeActive;
  }

  /**
   * Sets whether both nodes of an overlapping pair move, each by half, so that their barycenter
   * stays; otherwise the node further right moves alone. Default is true.
   */
  public void setBarycenterModeActive(boolean barycenterModeActive) {
    this.barycenterModeActive = barycenterModeActive;
  }

  /**
   * Sets when an overlap is removed horizontally: 0 always, 1 when the centers lie further apart
   * horizontally than vertically (relative to the node sizes), 2 (the default) when the horizontal
   * overlap is the smaller one.
   */
  public void setHorizontalOverlapCriterium(byte horizontalOverlapCriterium) {
    this.horizontalOverlapCriterium = horizontalOverlapCriterium;
  }

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  public void doLayout(LayoutGraph graph) {
    Node[] nodes = graph.getNodeArray();
    final double[] x = new double[nodes.length];
    double[] y = new double[nodes.length];
    final double[] w = new double[nodes.length];
    double[] h = new double[nodes.length];
    Integer[] order = new Integer[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      x[i] = graph.getCenterX(nodes[i]);
      y[i] = graph.getCenterY(nodes[i]);
      w[i] = graph.getWidth(nodes[i]) + minimalNodeDistance;
      h[i] = graph.getHeight(nodes[i]) + minimalNodeDistance;
      order[i] = new Integer(i);
    }
    Comparator byLeft = new Comparator() {
      public int compare(Object o1, Object o2) {
        int i = ((Integer) o1).intValue();
        int j = ((Integer) o2).intValue();
        return Double.compare(x[i] - w[i] / 2, x[j] - w[j] / 2);
      }
    };

    int rounds = simpleModeActive ? 1 : 100 + 2 * nodes.length;
    boolean moved = true;
    for (int round = 0; moved && round < rounds; round++) {
      moved = false;
      Arrays.sort(order, byLeft);
      for (int k = 0; k < order.length; k++) {
        int i = order[k].intValue();
        for (int l = k + 1; l < order.length; l++) {
          int j = order[l].intValue();
          if (x[j] - w[j] / 2 >= x[i] + w[i] / 2) {
            break;
          }
          moved |= separate(i, j, x, y, w, h);
        }
      }
    }
    for (int i = 0; i < nodes.length; i++) {
      graph.setCenter(nodes[i], x[i], y[i]);
    }
  }

  /**
   * Pushes nodes i and j apart along one axis if their boxes overlap.
   * @return whether they overlapped
   */
  private boolean separate(int i, int j, double[] x, double[] y, double[] w, double[] h) {
    double dx = x[j] - x[i];
    double dy = y[j] - y[i];
    double overlapX = (w[i] + w[j]) / 2 - Math.abs(dx);
    double overlapY = (h[i] + h[j]) / 2 - Math.abs(dy);
    if (overlapX <= 1e-6 || overlapY <= 1e-6) {
      return false;
    }
    boolean horizontal;
    switch (horizontalOverlapCriterium) {
      case 0:
        horizontal = true;
        break;
      case 1:
        horizontal = Math.abs(dx) / (w[i] + w[j]) >= Math.abs(dy) / (h[i] + h[j]);
        break;
      default:
        horizontal = overlapX <= overlapY;
        break;
    }
    double[] coords = horizontal ? x : y;
    double push = (horizontal ? overlapX : overlapY) * ((horizontal ? dx : dy) < 0 ? -1 : 1);
    if (barycenterModeActive) {
      coords[i] -= push / 2;
      coords[j] += push / 2;
    } else {
      coords[j] += push;
    }
    return true;
  }
}
