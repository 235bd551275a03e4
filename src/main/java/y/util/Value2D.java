package y.util;

/**
 * A readable pair of coordinates.
 */
public interface Value2D {
	double getX();
	double getY();
}
