package y.base;

/**
 * Associates values with edges.
 */
public interface EdgeMap extends DataMap {
}
