package y.base;

import java.util.Iterator;

/**
 * A list of edges.
 */
public class EdgeList extends YList {
	public EdgeList() {
	}

	public EdgeList( Edge e ) {
		addLast( e );
	}

	public EdgeList( EdgeCursor c ) {
		super( c );
	}

	/** The edges of the cursor for which the filter answers true. */
	public EdgeList( EdgeCursor c, DataProvider filter ) {
		super( c, filter );
	}

	public EdgeList( Edge[] a ) {
		super( a );
	}

	public EdgeList( Iterator it ) {
		super( it );
	}

	/** A cursor over the edges of this list. */
	public EdgeCursor edges() {
		return new EdgeListCursor();
	}

	public Edge firstEdge() {
		return ( Edge ) first();
	}

	public Edge lastEdge() {
		return ( Edge ) last();
	}

	/** Removes and returns the first edge. */
	public Edge popEdge() {
		return ( Edge ) pop();
	}

	public Edge[] toEdgeArray() {
		return ( Edge[] ) toArray( new Edge[ size() ] );
	}

	class EdgeListCursor extends ListCursorImpl implements EdgeCursor {
		public Edge edge() {
			return ( Edge ) current();
		}

		public void cyclicNext() {
			next();
			if ( !ok() ) {
				toFirst();
			}
		}
	}
}
