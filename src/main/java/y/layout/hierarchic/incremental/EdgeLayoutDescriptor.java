package y.layout.hierarchic.incremental;

/**
 * Layout settings of one edge, given by {@link HierarchicLayouter#EDGE_LAYOUT_DESCRIPTOR_DPKEY}.
 */
public class EdgeLayoutDescriptor {
  private boolean sourcePortOptimizationEnabled;
  private boolean targetPortOptimizationEnabled;

  /**
   * Returns whether the source port may lie on any side; otherwise an unconstrained source port lies
   * on the side that faces the target's layer. Default <code>false</code>.
   */
  public boolean isSourcePortOptimizationEnabled() {
    return sourcePortOptimizationEnabled;
  }

  /**
   * Sets whether the source port may lie on any side.
   */
  public void setSourcePortOptimizationEnabled(boolean enabled) {
    this.sourcePortOptimizationEnabled = enabled;
  }

  /**
   * Returns whether the target port may lie on any side; otherwise an unconstrained target port lies
   * on the side that faces the source's layer. Default <code>false</code>.
   */
  public boolean isTargetPortOptimizationEnabled() {
    return targetPortOptimizationEnabled;
  }

  /**
   * Sets whether the target port may lie on any side.
   */
  public void setTargetPortOptimizationEnabled(boolean enabled) {
    this.targetPortOptimizationEnabled = enabled;
  }
}
