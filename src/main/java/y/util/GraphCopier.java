package y.util;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;

/**
 * Copies the nodes and edges of one graph into another through a CopyFactory.
 */
public class GraphCopier {
	/**
	 * Makes the copies of the single elements and of the graph data.
	 */
	public interface CopyFactory {
		/** Copies node n into graph target. */
		Node copyNode( Graph target, Node n );
		/** Copies edge e into graph target, between the given copied ends. */
		Edge copyEdge( Graph target, Node source, Node target2, Edge e );
		/** A new empty graph of the kind this factory copies into. */
		Graph createGraph();
		/** Called before any element is copied. */
		void preCopyGraphData( Graph source, Graph target );
		/** Called after the elements are copied, with the maps from originals to copies. */
		void postCopyGraphData( Graph source, Graph target, Map nodeMap, Map edgeMap );
	}

	private final CopyFactory copyFactory;

	public GraphCopier( CopyFactory copyFactory ) {
		this.copyFactory = copyFactory;
	}

	public CopyFactory getCopyFactory() {
		return copyFactory;
	}

	/**
	 * Copies the source nodes of source, and the source edges whose ends were
	 * copied, into target.
	 */
	public void copy( Graph source, Graph target ) {
		preCopyGraphData( copyFactory, source, target );
		Map nodeMap = createNodeMap();
		for ( NodeCursor nc = getSourceNodes( source ); nc.ok(); nc.next() ) {
			Node copy = copyNode( copyFactory, target, nc.node() );
			if ( copy != null ) {
				nodeMap.put( nc.node(), copy );
			}
		}
		Map edgeMap = createEdgeMap();
		for ( EdgeCursor ec = getSourceEdges( source ); ec.ok(); ec.next() ) {
			Edge e = ec.edge();
			Node s = ( Node ) nodeMap.get( e.source() );
			Node t = ( Node ) nodeMap.get( e.target() );
			if ( s != null && t != null ) {
				Edge copy = copyEdge( copyFactory, target, s, t, e );
				if ( copy != null ) {
					edgeMap.put( e, copy );
				}
			}
		}
		postCopyGraphData( copyFactory, source, target, nodeMap, edgeMap );
	}

	/** The nodes to copy: all nodes of the graph. */
	protected NodeCursor getSourceNodes( Graph graph ) {
		return graph.nodes();
	}

	/** The edges to copy: all edges of the graph. */
	protected EdgeCursor getSourceEdges( Graph graph ) {
		return graph.edges();
	}

	/** The map from original to copied nodes. */
	protected Map createNodeMap() {
		return new HashMap();
	}

	/** The map from original to copied edges. */
	protected Map createEdgeMap() {
		return new HashMap();
	}

	protected Node copyNode( CopyFactory factory, Graph target, Node n ) {
		return factory.copyNode( target, n );
	}

	protected Edge copyEdge( CopyFactory factory, Graph target, Node source, Node target2, Edge e ) {
		return factory.copyEdge( target, source, target2, e );
	}

	protected void preCopyGraphData( CopyFactory factory, Graph source, Graph target ) {
		factory.preCopyGraphData( source, target );
	}

	protected void postCopyGraphData( CopyFactory factory, Graph source, Graph target, Map nodeMap, Map edgeMap ) {
		factory.postCopyGraphData( source, target, nodeMap, edgeMap );
	}
}
