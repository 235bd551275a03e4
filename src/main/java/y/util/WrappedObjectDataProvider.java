package y.util;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Graph;

/**
 * Stands in the graph under a key in place of the provider registered there:
 * gives the value of its map where that is not null, the old provider's value
 * otherwise. unwrap puts the old provider back.
 */
public class WrappedObjectDataProvider extends DataProviderAdapter {
	private final DataMap map;
	private final Graph graph;
	private final Object key;
	private final DataProvider wrapped;

	public WrappedObjectDataProvider( DataMap map, Graph graph, Object key ) {
		this.map = map;
		this.graph = graph;
		this.key = key;
		this.wrapped = graph.getDataProvider( key );
		graph.addDataProvider( key, this );
	}

	public Object get( Object dataHolder ) {
		Object value = map.get( dataHolder );
		if ( value == null && wrapped != null ) {
			value = wrapped.get( dataHolder );
		}
		return value;
	}

	/** Registers the old provider under the key again. */
	public void unwrap() {
		if ( wrapped == null ) {
			graph.removeDataProvider( key );
		} else {
			graph.addDataProvider( key, wrapped );
		}
	}
}
