package y.base;

/**
 * A node map that keeps its values in a data slot of the nodes of its graph.
 */
class RegisteredNodeMap extends RegisteredMap implements NodeMap {
	RegisteredNodeMap( int slot, String id, MapRegistry registry ) {
		super( slot, id, registry );
	}

	boolean holds( Object n ) {
		return n instanceof Node;
	}
}
