package y.layout.orthogonal.shape;

/**
 * Marks the orthogonal layouters with shaped nodes.
 */
public interface ShapeLayouter {
}
