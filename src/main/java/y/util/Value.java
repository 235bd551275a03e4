package y.util;

/**
 * A readable double value.
 */
public interface Value {
	double getValue();
}
