package y.geom;

/**
 * An object in the plane that has a bounding box.
 */
public interface PlaneObject {
  /** The smallest axis-parallel rectangle that contains the object. */
  YRectangle getBoundingBox();
}
