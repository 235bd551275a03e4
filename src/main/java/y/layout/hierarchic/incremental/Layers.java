package y.layout.hierarchic.incremental;

/**
 * The ordered list of {@link Layer}s of a layered drawing, from top to bottom.
 */
public interface Layers {
  /**
   * Creates a new, empty <code>Layers</code> instance that uses the same node data.
   */
  Layers createInstance();

  /**
   * Returns the layer at the given index.
   */
  Layer getLayer(int index);

  /**
   * Inserts a new layer of the given type at the given index and returns it.
   * The type is one of the values described at {@link Layer#getType()}.
   */
  Layer insert(byte type, int index);

  /**
   * Removes the layer at the given index.
   */
  void remove(int index);

  /**
   * Returns the number of layers.
   */
  int size();
}
