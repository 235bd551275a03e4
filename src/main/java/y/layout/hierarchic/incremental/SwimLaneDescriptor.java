package y.layout.hierarchic.incremental;

/**
 * Describes a swim lane, a column of the drawing, given for the nodes by
 * {@link HierarchicLayouter#SWIMLANE_DESCRIPTOR_DPKEY}. Lanes are ordered from left to right by their
 * client objects; after the layout the computed index, position and width of each lane can be read.
 */
public class SwimLaneDescriptor implements Comparable {
  private final Comparable clientObject;
  private double leftLaneInset;
  private double rightLaneInset;
  private double minimumLaneWidth;
  private double laneTightness;
  private boolean indexFixed = true;
  private int computedLaneIndex = -1;
  private double computedLanePosition;
  private double computedLaneWidth;

  /**
   * Creates a descriptor whose lane is ordered by the given client object.
   */
  public SwimLaneDescriptor(Comparable clientObject) {
    this.clientObject = clientObject;
  }

  /**
   * Compares the client objects of two descriptors.
   */
  public int compareTo(Object o) {
    return o == this ? 0 : clientObject.compareTo(((SwimLaneDescriptor) o).clientObject);
  }

  /**
   * Returns the free space between the left border of the lane and its nodes.
   */
  public double getLeftLaneInset() {
    return leftLaneInset;
  }

  /**
   * Sets the free space between the left border of the lane and its nodes.
   */
  public void setLeftLaneInset(double leftLaneInset) {
    this.leftLaneInset = leftLaneInset;
  }

  /**
   * Returns the free space between the nodes of the lane and its right border.
   */
  public double getRightLaneInset() {
    return rightLaneInset;
  }

  /**
   * Sets the free space between the nodes of the lane and its right border.
   */
  public void setRightLaneInset(double rightLaneInset) {
    this.rightLaneInset = rightLaneInset;
  }

  /**
   * Returns the least width of the lane.
   */
  public double getMinimumLaneWidth() {
    return minimumLaneWidth;
  }

  /**
   * Sets the least width of the lane.
   */
  public void setMinimumLaneWidth(double minimumLaneWidth) {
    this.minimumLaneWidth = minimumLaneWidth;
  }

  /**
   * Returns how strongly the lane is kept narrow, from 0 to 1.
   */
  public double getLaneTightness() {
    return laneTightness;
  }

  /**
   * Sets how strongly the lane is kept narrow, from 0 to 1.
   */
  public void setLaneTightness(double laneTightness) {
    this.laneTightness = laneTightness;
  }

  /**
   * Returns whether the lane keeps the place its client object gives it.
   */
  public boolean isIndexFixed() {
    return indexFixed;
  }

  /**
   * Sets whether the lane keeps the place its client object gives it; the layout orders all lanes by their
   * client objects.
   */
  public void setIndexFixed(boolean indexFixed) {
    this.indexFixed = indexFixed;
  }

  /**
   * Returns the index of the lane from the left in the last layout, -1 if it was not used.
   */
  public int getComputedLaneIndex() {
    return computedLaneIndex;
  }

  /**
   * Returns the x-coordinate of the left border of the lane in the last layout.
   */
  public double getComputedLanePosition() {
    return computedLanePosition;
  }

  /**
   * Returns the width of the lane in the last layout.
   */
  public double getComputedLaneWidth() {
    return computedLaneWidth;
  }

  void setComputedLaneIndex(int index) {
    this.computedLaneIndex = index;
  }

  void setComputedLaneWidth(double width) {
    this.computedLaneWidth = width;
  }

  void setComputedLanePosition(double position) {
    this.computedLanePosition = position;
  }
}
