package y.layout.planar;

import y.base.EdgeList;

/**
 * Computes a planar subgraph: hides edges until the rest is planar and
 * embeds the rest.
 */
public interface InitialPlanarSubgraph {
  /**
   * Hides edges of the graph of <code>planar</code> and stores a planar
   * embedding of the remaining graph in <code>planar</code>.
   */
  public void createPlanarization(PlanarInformation planar);

  /**
   * Returns the edges hidden by the latest planarization.
   */
  public EdgeList getHiddenEdges();
}
