package y.layout.hierarchic.incremental;

/**
 * Layout settings of one node, given by {@link HierarchicLayouter#NODE_LAYOUT_DESCRIPTOR_DPKEY}.
 */
public class NodeLayoutDescriptor {
  private double layerAlignment = 0.5;
  private double minimumLayerHeight;
  private double portBorderGapRatio = 0.5;

  /**
   * Returns where the node lies within its layer: 0 at the top, 1 at the bottom; default 0.5.
   */
  public double getLayerAlignment() {
    return layerAlignment;
  }

  /**
   * Sets where the node lies within its layer: 0 at the top, 1 at the bottom.
   */
  public void setLayerAlignment(double layerAlignment) {
    this.layerAlignment = layerAlignment;
  }

  /**
   * Returns the least height of the layer of the node; default 0.
   */
  public double getMinimumLayerHeight() {
    return minimumLayerHeight;
  }

  /**
   * Sets the least height of the layer of the node.
   */
  public void setMinimumLayerHeight(double minimumLayerHeight) {
    this.minimumLayerHeight = minimumLayerHeight;
  }

  /**
   * Returns the ratio of the gap at the ends of a node side to the distance between two ports there;
   * the same for all sides; default 0.5.
   */
  public double getPortBorderGapRatio(int side) {
    return portBorderGapRatio;
  }

  /**
   * Sets the ratio of the gap at the ends of a node side to the distance between two ports there;
   * <code>Double.POSITIVE_INFINITY</code> puts all ports in the middle of the side.
   */
  public void setPortBorderGapRatios(double portBorderGapRatio) {
    this.portBorderGapRatio = portBorderGapRatio;
  }
}
