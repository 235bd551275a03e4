package y.base;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A node of a graph, with its lists of outgoing and incoming edges.
 */
public class Node extends GraphElement {
	Edge firstOut;
	Edge lastOut;
	Edge firstIn;
	Edge lastIn;
	int outDeg;
	int inDeg;

	/** Creates a node and inserts it into g. */
	protected Node( Graph g ) {
		g.registerNode( this );
	}

	public int degree() {
		return inDeg + outDeg;
	}

	public int inDegree() {
		return inDeg;
	}

	public int outDegree() {
		return outDeg;
	}

	public Edge firstOutEdge() {
		return firstOut;
	}

	public Edge lastOutEdge() {
		return lastOut;
	}

	public Edge firstInEdge() {
		return firstIn;
	}

	public Edge lastInEdge() {
		return lastIn;
	}

	/** The out edges, then the in edges; a self-loop comes twice. */
	public EdgeCursor edges() {
		Edge[] a = new Edge[ degree() ];
		int i = 0;
		for ( Edge e = firstOut; e != null; e = e.nextOut ) {
			a[ i++ ] = e;
		}
		for ( Edge e = firstIn; e != null; e = e.nextIn ) {
			a[ i++ ] = e;
		}
		return new ElementCursor( a, i );
	}

	public EdgeCursor outEdges() {
		return new ElementCursor( outArray(), outDeg );
	}

	/** The out edges in their order, starting at ref and going round. */
	public EdgeCursor outEdges( Edge ref ) {
		Edge[] a = outArray();
		Edge[] b = new Edge[ a.length ];
		int k = Arrays.asList( a ).indexOf( ref );
		for ( int i = 0; i < a.length; i++ ) {
			b[ i ] = a[ ( k + i ) % a.length ];
		}
		return new ElementCursor( b, b.length );
	}

	public EdgeCursor inEdges() {
		return new ElementCursor( inArray(), inDeg );
	}

	/** The nodes at the other ends of the edges of this node. */
	public NodeCursor neighbors() {
		Node[] a = new Node[ degree() ];
		int i = 0;
		for ( Edge e = firstOut; e != null; e = e.nextOut ) {
			a[ i++ ] = e.target;
		}
		for ( Edge e = firstIn; e != null; e = e.nextIn ) {
			a[ i++ ] = e.source;
		}
		return new ElementCursor( a, i );
	}

	/** The targets of the out edges. */
	public NodeCursor successors() {
		Node[] a = new Node[ outDeg ];
		int i = 0;
		for ( Edge e = firstOut; e != null; e = e.nextOut ) {
			a[ i++ ] = e.target;
		}
		return new ElementCursor( a, i );
	}

	/** The sources of the in edges. */
	public NodeCursor predecessors() {
		Node[] a = new Node[ inDeg ];
		int i = 0;
		for ( Edge e = firstIn; e != null; e = e.nextIn ) {
			a[ i++ ] = e.source;
		}
		return new ElementCursor( a, i );
	}

	/** An edge between this node and v, in either direction, or null. */
	public Edge getEdge( Node v ) {
		Edge e = getEdgeTo( v );
		return e != null ? e : getEdgeFrom( v );
	}

	/** An edge from this node to v, or null. */
	public Edge getEdgeTo( Node v ) {
		for ( Edge e = firstOut; e != null; e = e.nextOut ) {
			if ( e.target == v ) {
				return e;
			}
		}
		return null;
	}

	/** An edge from v to this node, or null. */
	public Edge getEdgeFrom( Node v ) {
		for ( Edge e = firstIn; e != null; e = e.nextIn ) {
			if ( e.source == v ) {
				return e;
			}
		}
		return null;
	}

	/** Sorts the in edges by the given comparator. */
	public void sortInEdges( Comparator c ) {
		Edge[] a = inArray();
		Arrays.sort( a, c );
		firstIn = lastIn = null;
		inDeg = 0;
		for ( int i = 0; i < a.length; i++ ) {
			insertIn( a[ i ], null, Graph.AFTER );
		}
	}

	/** Sorts the out edges by the given comparator. */
	public void sortOutEdges( Comparator c ) {
		Edge[] a = outArray();
		Arrays.sort( a, c );
		firstOut = lastOut = null;
		outDeg = 0;
		for ( int i = 0; i < a.length; i++ ) {
			insertOut( a[ i ], null, Graph.AFTER );
		}
	}

	public String toString() {
		return "#" + index;
	}

	Edge[] outArray() {
		Edge[] a = new Edge[ outDeg ];
		int i = 0;
		for ( Edge e = firstOut; e != null; e = e.nextOut ) {
			a[ i++ ] = e;
		}
		return a;
	}

	Edge[] inArray() {
		Edge[] a = new Edge[ inDeg ];
		int i = 0;
		for ( Edge e = firstIn; e != null; e = e.nextIn ) {
			a[ i++ ] = e;
		}
		return a;
	}

	void insertOut( Edge e, Edge ref, int dir ) {
		if ( ref == null ) {
			ref = dir == Graph.AFTER ? lastOut : firstOut;
		}
		if ( ref == null ) {
			e.prevOut = e.nextOut = null;
			firstOut = lastOut = e;
		} else if ( dir == Graph.AFTER ) {
			e.prevOut = ref;
			e.nextOut = ref.nextOut;
			if ( ref.nextOut == null ) {
				lastOut = e;
			} else {
				ref.nextOut.prevOut = e;
			}
			ref.nextOut = e;
		} else {
			e.nextOut = ref;
			e.prevOut = ref.prevOut;
			if ( ref.prevOut == null ) {
				firstOut = e;
			} else {
				ref.prevOut.nextOut = e;
			}
			ref.prevOut = e;
		}
		outDeg++;
	}

	void insertIn( Edge e, Edge ref, int dir ) {
		if ( ref == null ) {
			ref = dir == Graph.AFTER ? lastIn : firstIn;
		}
		if ( ref == null ) {
			e.prevIn = e.nextIn = null;
			firstIn = lastIn = e;
		} else if ( dir == Graph.AFTER ) {
			e.prevIn = ref;
			e.nextIn = ref.nextIn;
			if ( ref.nextIn == null ) {
				lastIn = e;
			} else {
				ref.nextIn.prevIn = e;
			}
			ref.nextIn = e;
		} else {
			e.nextIn = ref;
			e.prevIn = ref.prevIn;
			if ( ref.prevIn == null ) {
				firstIn = e;
			} else {
				ref.prevIn.nextIn = e;
			}
			ref.prevIn = e;
		}
		inDeg++;
	}

	void unlinkOut( Edge e ) {
		if ( e.prevOut == null ) {
			firstOut = e.nextOut;
		} else {
			e.prevOut.nextOut = e.nextOut;
		}
		if ( e.nextOut == null ) {
			lastOut = e.prevOut;
		} else {
			e.nextOut.prevOut = e.prevOut;
		}
		outDeg--;
	}

	void unlinkIn( Edge e ) {
		if ( e.prevIn == null ) {
			firstIn = e.nextIn;
		} else {
			e.prevIn.nextIn = e.nextIn;
		}
		if ( e.nextIn == null ) {
			lastIn = e.prevIn;
		} else {
			e.nextIn.prevIn = e.prevIn;
		}
		inDeg--;
	}
}
