package y.layout.planar;

/**
 * Makes the graph of a {@link PlanarInformation} planar (dummy nodes at
 * crossings) and stores its embedding, faces and outer face there.
 */
public interface Embedder {
  /**
   * Embeds the graph of <code>planar</code>.
   */
  public void embed(PlanarInformation planar);
}
