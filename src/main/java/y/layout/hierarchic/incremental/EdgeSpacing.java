package y.layout.hierarchic.incremental;

/**
 * The spacing of a bundle of parallel edge segments along a backbone.
 */
interface EdgeSpacing {
  /**
   * Returns the x-coordinate of the point at the given crossing with the backbone and coordinate along it.
   */
  double toX(double backboneCrossing, double coordinateOnBackbone);

  /**
   * Returns the y-coordinate of the point at the given crossing with the backbone and coordinate along it.
   */
  double toY(double backboneCrossing, double coordinateOnBackbone);
}
