package y.layout.orthogonal.c;

/**
 * Computes the shapes of the edges of an orthogonal representation.
 */
public interface ShapeRouter {
  /** Sets the orthogonal representation to work on. */
  public void setRepresentation(OrthogonalRepresentation graph);

  /** Gives every edge of the representation its shape. */
  public void computeShapes();
}
