package y.base;

/**
 * A directed edge of a graph.
 */
public class Edge extends GraphElement {
	Node source;
	Node target;
	Edge nextOut;
	Edge prevOut;
	Edge nextIn;
	Edge prevIn;

	/**
	 * Creates an edge from v to w and inserts it into g.
	 * The edge is put after (d1 == Graph.AFTER) or before (Graph.BEFORE) e1 in the
	 * out edges of v, and likewise relative to e2 in the in edges of w; a null
	 * reference edge puts it last (AFTER) or first (BEFORE).
	 */
	protected Edge( Graph g, Node v, Edge e1, Node w, Edge e2, int d1, int d2 ) {
		source = v;
		target = w;
		v.insertOut( this, e1, d1 );
		w.insertIn( this, e2, d2 );
		g.registerEdge( this );
	}

	public Node source() {
		return source;
	}

	public Node target() {
		return target;
	}

	/** The end of this edge that is not v. */
	public Node opposite( Node v ) {
		return v == source ? target : source;
	}

	public boolean isSelfLoop() {
		return source == target;
	}

	/** The next edge in the out edges of the source, or null. */
	public Edge nextOutEdge() {
		return nextOut;
	}

	/** The next edge in the in edges of the target, or null. */
	public Edge nextInEdge() {
		return nextIn;
	}

	public Edge prevOutEdge() {
		return prevOut;
	}

	public Edge prevInEdge() {
		return prevIn;
	}

	public String toString() {
		return "[" + source + "->" + target + "]";
	}
}
