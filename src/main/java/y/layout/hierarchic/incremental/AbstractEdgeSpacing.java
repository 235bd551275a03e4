/*
 * Keeps an ordered list of edges and assigns them two evenly spaced coordinate sequences: one
 * starts at leftMargin plus innerOffset and steps by spacing, the other starts at topMargin plus
 * bundleWidth and steps by groupSpacing. The coordinate getters return the position of the last
 * edge in each sequence, and the extent getters add lastOffset or rightPadding to it. nextTop and
 * nextBottom hand out the same positions one call at a time. Every setter calls resetCursors, so
 * the cursors restart after any change of geometry.
 */
package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.base.EdgeList;
import y.geom.YPoint;

abstract class AbstractEdgeSpacing implements EdgeSpacing {
  protected double topMargin;
  protected double groupSpacing;
  protected double bundleWidth;
  protected double leftMargin;
  protected double spacing;
  protected double innerOffset;
  protected double lastOffset;
  protected double rightPadding;
  private double cursorTop;
  private double cursorBottom;
  private EdgeList edges;

  /**
   * lastOffset and rightPadding keep Java's default of zero. resetCursors runs last because it
   * reads the margins set above.
   */
  public AbstractEdgeSpacing() {
    this.topMargin = 0;
    this.groupSpacing = 10;
    this.bundleWidth = 20;
    this.leftMargin = 0;
    this.spacing = 10;
    this.innerOffset = 0;
    resetCursors();
  }

  public double getMinCoordinate() {
    final int ecnt = getEdgeCount();
    if (ecnt < 1) {
      return leftMargin;
    }
    // With the defaults and three edges this gives 0 + 0 + 2 * 10 = 20, which is the value the
    // third nextTop call returns.
    return leftMargin + innerOffset + (ecnt - 1) * spacing;
  }

  public double getMaxCoordinate() {
    final int ecnt = getEdgeCount();
    if (ecnt < 1) {
      return topMargin;
    }
    // With the defaults and three edges this gives 0 + 20 + 2 * 10 = 40, which matches the third
    // nextBottom result.
    return topMargin + bundleWidth + (ecnt - 1) * groupSpacing;
  }

  public double getMinExtent() {
    final int ecnt = getEdgeCount();
    if (ecnt < 1) {
      return leftMargin;
    }
    return leftMargin + innerOffset + (ecnt - 1) * spacing + lastOffset;
  }

  public double getMaxExtent() {
    final int ecnt = getEdgeCount();
    if (ecnt < 1) {
      return topMargin;
    }
    return topMargin + bundleWidth + (ecnt - 1) * groupSpacing + rightPadding;
  }

  /**
   * Call this before each new pass of nextTop and nextBottom calls. The edge list is left
   * unchanged.
   */
  public void resetCursors() {
    this.cursorTop = leftMargin + innerOffset;
    this.cursorBottom = topMargin + bundleWidth;
  }

  /**
   * Returns the current top cursor position and advances it by the spacing.
   */
  public double nextTop() {
    double result = cursorTop;
    this.cursorTop += spacing;
    return result;
  }

  /**
   * Returns the current bottom cursor position and advances it by the group spacing.
   */
  public double nextBottom() {
    double result = cursorBottom;
    this.cursorBottom += groupSpacing;
    return result;
  }

  public void setInnerOffset(double offset) {
    this.innerOffset = offset;
    resetCursors();
  }

  public void setBundleWidth(double width) {
    this.bundleWidth = width;
    resetCursors();
  }

  public void setLeftMargin(double margin) {
    this.leftMargin = margin;
    resetCursors();
  }

  public void setLastOffsetAndSpacing(double lastSp) {
    this.lastOffset = lastSp;
    this.spacing = lastSp;
    resetCursors();
  }

  public void setLastOffset(double lastOff) {
    this.lastOffset = lastOff;
    resetCursors();
  }

  public void setTopMargin(double topMargin) {
    this.topMargin = topMargin;
    resetCursors();
  }

  public void setRightPaddingAndSpacing(double rightPad) {
    this.rightPadding = rightPad;
    this.groupSpacing = rightPad;
    resetCursors();
  }

  public void setRightPadding(double padding) {
    this.rightPadding = padding;
    resetCursors();
  }

  public void appendEdge(Edge edge) {
    getEdges().addLast(edge);
  }

  public int getEdgeCount() {
    // Returns zero without creating the list, so the empty checks in the getters allocate nothing.
    return edges != null ? edges.size() : 0;
  }

  public EdgeList getEdges() {
    if (edges == null) {
      edges = new EdgeList();
    }
    return edges;
  }

  /**
   * Combines the toX and toY results for the same pair of arguments.
   */
  public YPoint toPoint(double backboneCrossing, double coordinateOnBackbone) {
    return new YPoint(toX(backboneCrossing, coordinateOnBackbone),
      toY(backboneCrossing, coordinateOnBackbone));
  }

  public void prependEdge(Edge edge) {
    getEdges().addFirst(edge);
  }
}
