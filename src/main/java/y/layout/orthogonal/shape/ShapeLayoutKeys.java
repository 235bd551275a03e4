package y.layout.orthogonal.shape;

/**
 * Keys of the data providers the orthogonal layouter with shaped nodes reads.
 */
public interface ShapeLayoutKeys {
	/**
	 * Key of a node data provider: <code>true</code> for nodes whose edges are
	 * spread over their upper and lower side and leave them sideways first.
	 */
	public static final Object SHAPED_NODE_DPKEY = "y.layout.orthogonal.shape.e.h";

	/**
	 * Key of an edge data provider: <code>true</code> for edges that should
	 * leave their nodes straight and not be crossed.
	 */
	public static final Object STRAIGHT_EDGE_DPKEY = "y.layout.orthogonal.shape.e.g";
}
