/*
 * Holds a size as two doubles, compared by exact value and hashed like the point with the same two
 * coordinates.
 */
package y.geom;

/**
 * An immutable width and height.
 */
public class YDimension {
  public final double width;
  public final double height;

  public YDimension(double width, double height) {
    this.width = width;
    this.height = height;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public boolean equals(Object o) {
    // Compares with ==, so a NaN width or height makes a size unequal even to itself.
    return o instanceof YDimension && ((YDimension) o).width == width && ((YDimension) o).height == height;
  }

  public int hashCode() {
    return new YPoint(width, height).hashCode();
  }

  public String toString() {
    return "W: " + width + " H: " + height;
  }
}
