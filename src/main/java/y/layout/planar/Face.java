package y.layout.planar;

import y.base.EdgeCursor;
import y.base.EdgeList;

/**
 * A face of a combinatorial embedding: the cycle of directed edges that have
 * the face on their left.
 */
public class Face {
  EdgeList edges = new EdgeList();

  /** Returns the edges of the face in cyclic order. */
  public EdgeCursor edges() {
    return edges.edges();
  }

  /** Returns the number of edges on the face. */
  public int size() {
    return edges.size();
  }
}
