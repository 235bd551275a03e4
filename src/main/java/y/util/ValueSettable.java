package y.util;

/**
 * A writable double value.
 */
public interface ValueSettable {
	void setValue( double value );
}
