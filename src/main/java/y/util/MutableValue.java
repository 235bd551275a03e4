package y.util;

/**
 * A readable and writable double value.
 */
public interface MutableValue extends Value, ValueSettable {
}
