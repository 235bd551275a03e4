package y.layout.planar;

import y.base.Edge;

/**
 * Is told by {@link PlanarInformation} when an edge is subdivided, so that
 * data kept for the edge can be passed on to the new part.
 */
public interface SubdivisionHandler {
  /**
   * Called after <code>edge</code> was split at a new node: <code>edge</code>
   * now ends at the new node and <code>newEdge</code> leads on from it.
   */
  public void subdivide(Edge edge, Edge newEdge);
}
