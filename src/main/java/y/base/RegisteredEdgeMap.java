package y.base;

/**
 * An edge map that keeps its values in a data slot of the edges of its graph.
 */
class RegisteredEdgeMap extends RegisteredMap implements EdgeMap {
	RegisteredEdgeMap( int slot, String id, MapRegistry registry ) {
		super( slot, id, registry );
	}

	boolean holds( Object n ) {
		return n instanceof Edge;
	}
}
