package y.util;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;

/**
 * Factories for common data providers.
 */
public class DataProviders {
	private DataProviders() {
	}

	/** A provider that gives the same value for every key. */
	public static DataProvider createConstantDataProvider( final Object value ) {
		return new DataProvider() {
			public Object get( Object o ) {
				return value;
			}

			public int getInt( Object o ) {
				return ( ( Number ) value ).intValue();
			}

			public double getDouble( Object o ) {
				return ( ( Number ) value ).doubleValue();
			}

			public boolean getBool( Object o ) {
				return ( ( Boolean ) value ).booleanValue();
			}
		};
	}

	/** A provider whose boolean values are those of dp negated. */
	public static DataProvider createNegatedDataProvider( final DataProvider dp ) {
		return new DataProviderAdapter() {
			public boolean getBool( Object o ) {
				return !dp.getBool( o );
			}
		};
	}

	/** A provider that gives data[node.index()] for a node. */
	public static DataProvider createNodeDataProvider( final Object[] data ) {
		return new DataProviderAdapter() {
			public Object get( Object o ) {
				return data[ ( ( Node ) o ).index() ];
			}
		};
	}

	/** A provider that gives, for an edge, the value dp has for its source. */
	public static DataProvider createSourceDataProvider( final DataProvider dp ) {
		return new EndDataProvider( dp, true );
	}

	/** A provider that gives, for an edge, the value dp has for its target. */
	public static DataProvider createTargetDataProvider( final DataProvider dp ) {
		return new EndDataProvider( dp, false );
	}

	private static final class EndDataProvider implements DataProvider {
		private final DataProvider dp;
		private final boolean source;

		EndDataProvider( DataProvider dp, boolean source ) {
			this.dp = dp;
			this.source = source;
		}

		private Node end( Object edge ) {
			return source ? ( ( Edge ) edge ).source() : ( ( Edge ) edge ).target();
		}

		public Object get( Object o ) {
			return dp.get( end( o ) );
		}

		public int getInt( Object o ) {
			return dp.getInt( end( o ) );
		}

		public double getDouble( Object o ) {
			return dp.getDouble( end( o ) );
		}

		public boolean getBool( Object o ) {
			return dp.getBool( end( o ) );
		}
	}
}
