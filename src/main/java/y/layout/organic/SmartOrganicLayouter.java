package y.layout.organic;

import java.awt.geom.Rectangle2D;

import y.base.Node;
import y.base.NodeList;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.grouping.GroupBoundsCalculator;
import y.layout.grouping.MinimumSizeGroupBoundsCalculator;
import y.util.YRandom;

/**
 * An organic layouter configured by a few high-level settings. It runs an {@link OrganicLayouter}
 * set up from them and, if node sizes count, then removes the remaining node overlaps with a
 * {@link RemoveOverlapsLayoutStage} that keeps the minimal node distance.
 */
public class SmartOrganicLayouter extends CanonicMultiStageLayouter {
  private double compactness = 0.5;
  private boolean deterministic;
  private boolean nodeSizeAware = true;
  private double qualityTimeRatio = 0.6;
  private double preferredEdgeLength = 40;
  private double minimalNodeDistance = 10;

  /**
   * Sets how compact the drawing is, between 0 (loose) and 1 (compact): it scales the pull towards
   * the center and the compactness of group nodes. Default is 0.5.
   */
  public void setCompactness(double compactness) {
    this.compactness = compactness;
  }

  /** Sets whether equal input gives equal output. Default is false. */
  public void setDeterministic(boolean deterministic) {
    this.deterministic = deterministic;
  }

  /** Sets whether node sizes count: nodes then keep the minimal distance. Default is true. */
  public void setNodeSizeAware(boolean nodeSizeAware) {
    this.nodeSizeAware = nodeSizeAware;
  }

  /**
   * Sets the balance between quality (1) and speed (0): more iterations, a lower final temperature
   * and more time. Default is 0.6.
   */
  public void setQualityTimeRatio(double qualityTimeRatio) {
    this.qualityTimeRatio = qualityTimeRatio;
  }

  /** Sets the preferred edge length. Default is 40. */
  public void setPreferredEdgeLength(double preferredEdgeLength) {
    this.preferredEdgeLength = preferredEdgeLength;
  }

  /** Sets the distance to keep between the borders of nodes. Default is 10. */
  public void setMinimalNodeDistance(double minimalNodeDistance) {
    this.minimalNodeDistance = minimalNodeDistance;
  }

  public boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }

  public void doLayoutCore(LayoutGraph graph) {
    OrganicLayouter organic = new OrganicLayouter();
    organic.setPreferredEdgeLength((int) Math.round(preferredEdgeLength));
    organic.setObeyNodeSize(nodeSizeAware);
    organic.setActivateDeterministicMode(deterministic);
    organic.setGravityFactor(compactness);
    organic.setGroupNodeCompactness(compactness);
    organic.setIterationFactor(1 + 4 * qualityTimeRatio);
    organic.setFinalTemperature(1.0 - 0.8 * qualityTimeRatio);
    organic.setMaximumDuration(1000 + (long) (60000 * qualityTimeRatio));
    organic.doLayout(graph);
    if (nodeSizeAware) {
      YRandom random = deterministic ? new YRandom(42) : new YRandom();
      new RemoveOverlapsLayoutStage(random, minimalNodeDistance).doLayout(graph);
    }
  }

  /**
   * Computes group bounds with the given calculator, or with a {@link MinimumSizeGroupBoundsCalculator}
   * if none is given.
   */
  public static class GroupBoundsWrapper implements GroupBoundsCalculator {
    private final GroupBoundsCalculator calculator;

    public GroupBoundsWrapper(GroupBoundsCalculator calculator) {
      this.calculator = calculator != null ? calculator : new MinimumSizeGroupBoundsCalculator();
    }

    public Rectangle2D calculateBounds(LayoutGraph graph, Node groupNode, NodeList children) {
      return calculator.calculateBounds(graph, groupNode, children);
    }
  }
}
