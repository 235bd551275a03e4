package y.util;

/**
 * A readable and writable pair of coordinates.
 */
public interface MutableValue2D extends Value2D, Value2DSettable {
}
