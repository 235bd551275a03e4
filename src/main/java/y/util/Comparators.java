package y.util;

import java.util.Comparator;

import y.base.DataProvider;
import y.base.Edge;

/**
 * Comparators over the values of data providers.
 */
public class Comparators {
	private Comparators() {
	}

	/** Compares objects by their int values in dp. */
	public static Comparator createIntDataComparator( final DataProvider dp ) {
		return new Comparator() {
			public int compare( Object o1, Object o2 ) {
				return Integer.compare( dp.getInt( o1 ), dp.getInt( o2 ) );
			}
		};
	}

	/** Compares objects by their double values in dp. */
	public static Comparator createDoubleDataComparator( final DataProvider dp ) {
		return new Comparator() {
			public int compare( Object o1, Object o2 ) {
				return Double.compare( dp.getDouble( o1 ), dp.getDouble( o2 ) );
			}
		};
	}

	/** Compares edges by the int values of their targets in dp. */
	public static Comparator createIntDataTargetComparator( final DataProvider dp ) {
		return new Comparator() {
			public int compare( Object o1, Object o2 ) {
				return Integer.compare( dp.getInt( ( ( Edge ) o1 ).target() ),
					dp.getInt( ( ( Edge ) o2 ).target() ) );
			}
		};
	}
}
