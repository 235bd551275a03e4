package y.base;

/**
 * Associates values with nodes.
 */
public interface NodeMap extends DataMap {
}
