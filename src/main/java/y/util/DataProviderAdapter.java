package y.util;

import y.base.DataProvider;

/**
 * A data provider whose methods all refuse; subclasses give the ones they support.
 */
public class DataProviderAdapter implements DataProvider {
	public Object get( Object dataHolder ) {
		throw new UnsupportedOperationException();
	}

	public int getInt( Object dataHolder ) {
		throw new UnsupportedOperationException();
	}

	public double getDouble( Object dataHolder ) {
		throw new UnsupportedOperationException();
	}

	public boolean getBool( Object dataHolder ) {
		throw new UnsupportedOperationException();
	}
}
