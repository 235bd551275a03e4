package y.base;

/**
 * A graph as seen from outside: what a copy of a graph refers back to.
 */
public interface GraphInterface {
	/** The data provider registered under the given key, or null. */
	DataProvider getDataProvider( Object dataKey );
}
