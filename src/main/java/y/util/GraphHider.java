package y.util;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YList;

/**
 * Hides nodes and edges of a graph without telling its listeners, and
 * brings them back in the reverse order.
 */
public class GraphHider {
	private final Graph graph;
	/** Hidden nodes and edges, in the order they were hidden. */
	private final YList hidden = new YList();

	public GraphHider( Graph graph ) {
		this.graph = graph;
	}

	public Graph getGraph() {
		return graph;
	}

	/** Hides v together with its edges. */
	public void hide( Node v ) {
		for ( EdgeCursor ec = v.edges(); ec.ok(); ec.next() ) {
			if ( ec.edge().getGraph() == graph ) {
				hide( ec.edge() );
			}
		}
		graph.hide( v );
		hidden.addLast( v );
	}

	public void hide( Edge e ) {
		graph.hide( e );
		hidden.addLast( e );
	}

	public void hide( NodeList nodes ) {
		for ( NodeCursor nc = nodes.nodes(); nc.ok(); nc.next() ) {
			hide( nc.node() );
		}
	}

	public void hide( EdgeList edges ) {
		for ( EdgeCursor ec = edges.edges(); ec.ok(); ec.next() ) {
			hide( ec.edge() );
		}
	}

	/** The edges hidden and not yet brought back. */
	public EdgeCursor hiddenEdges() {
		EdgeList edges = new EdgeList();
		for ( int i = 0; i < hidden.size(); i++ ) {
			if ( hidden.get( i ) instanceof Edge ) {
				edges.add( hidden.get( i ) );
			}
		}
		return edges.edges();
	}

	/** Brings back everything hidden that is not back already, in the reverse order. */
	public void unhideAll() {
		while ( !hidden.isEmpty() ) {
			Object o = hidden.popLast();
			if ( o instanceof Node ) {
				if ( !graph.contains( ( Node ) o ) ) {
					graph.unhide( ( Node ) o );
				}
			} else if ( !graph.contains( ( Edge ) o ) ) {
				graph.unhide( ( Edge ) o );
			}
		}
	}

	/** Brings back the hidden edges whose ends are both in the graph. */
	public void unhideEdges() {
		for ( int i = hidden.size() - 1; i >= 0; i-- ) {
			Object o = hidden.get( i );
			if ( o instanceof Edge && graph.contains( ( ( Edge ) o ).source() )
				&& graph.contains( ( ( Edge ) o ).target() ) ) {
				graph.unhide( ( Edge ) o );
				hidden.remove( i );
			}
		}
	}
}
