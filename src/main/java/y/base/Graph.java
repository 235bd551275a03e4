package y.base;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.util.GraphCopier;

/**
 * A directed graph: nodes, edges, the maps registered for them, data
 * providers under keys, and listeners that hear every structural change.
 */
public class Graph implements GraphInterface {
	/** Inserts an edge after its reference edge. */
	public static final int AFTER = 0;
	/** Inserts an edge before its reference edge. */
	public static final int BEFORE = 1;

	private final GraphElementList nodeList = new GraphElementList();
	private final GraphElementList edgeList = new GraphElementList();
	private final MapRegistry nodeRegistry = new MapRegistry( 0 );
	private final MapRegistry edgeRegistry = new MapRegistry( 0 );
	private final Map dataProviders = new HashMap();
	private final List listeners = new ArrayList();
	private GraphCopier.CopyFactory copyFactory;

	/** Creates an empty graph. */
	public Graph() {
	}

	/** Creates a copy of the subgraph of g induced by the given nodes. */
	public Graph( Graph g, YCursor subsetNodes ) {
		final YCursor subset = subsetNodes;
		new GraphCopier( getGraphCopyFactory() ) {
			protected NodeCursor getSourceNodes( Graph graph ) {
				NodeList list = new NodeList();
				for ( subset.toFirst(); subset.ok(); subset.next() ) {
					list.add( subset.current() );
				}
				return list.nodes();
			}
		}.copy( g, this );
	}

	/** The factory that copies this graph's elements; see getGraphCopyFactory. */
	protected GraphCopier.CopyFactory createGraphCopyFactory() {
		return new PlainCopyFactory();
	}

	/** Copies plain nodes and edges; graph data is not copied. */
	private static class PlainCopyFactory implements GraphCopier.CopyFactory {
		public Node copyNode( Graph target, Node n ) {
			return target.createNode();
		}

		public Edge copyEdge( Graph target, Node source, Node target2, Edge e ) {
			return target.createEdge( source, target2 );
		}

		public Graph createGraph() {
			return new Graph();
		}

		public void preCopyGraphData( Graph source, Graph target ) {
		}

		public void postCopyGraphData( Graph source, Graph target, Map nodeMap, Map edgeMap ) {
		}
	}

	public GraphCopier.CopyFactory getGraphCopyFactory() {
		if ( copyFactory == null ) {
			copyFactory = createGraphCopyFactory();
		}
		return copyFactory;
	}

	public void setGraphCopyFactory( GraphCopier.CopyFactory factory ) {
		copyFactory = factory;
	}

	/** A new empty graph of the same kind. */
	public Graph createGraph() {
		return new Graph();
	}

	/** A copy of this graph. */
	public Graph createCopy() {
		return new Graph( this, nodes() );
	}

	void registerNode( Node v ) {
		v.graph = this;
		v.data = new Object[ nodeRegistry.slotCount ];
		nodeList.append( v );
	}

	void registerEdge( Edge e ) {
		e.graph = this;
		e.data = new Object[ edgeRegistry.slotCount ];
		edgeList.append( e );
	}

	// ------------------------------------------------------------------
	// size and iteration

	public int N() {
		return nodeList.size;
	}

	public int E() {
		return edgeList.size;
	}

	public int nodeCount() {
		return nodeList.size;
	}

	public int edgeCount() {
		return edgeList.size;
	}

	public boolean isEmpty() {
		return nodeList.size == 0;
	}

	public NodeCursor nodes() {
		return new ElementCursor( getNodeArray(), nodeList.size );
	}

	public EdgeCursor edges() {
		return new ElementCursor( getEdgeArray(), edgeList.size );
	}

	public Node firstNode() {
		return ( Node ) nodeList.first;
	}

	public Edge firstEdge() {
		return ( Edge ) edgeList.first;
	}

	public Node lastNode() {
		return ( Node ) nodeList.last;
	}

	public Edge lastEdge() {
		return ( Edge ) edgeList.last;
	}

	/** The nodes, in index order. */
	public Node[] getNodeArray() {
		return ( Node[] ) nodeList.toArray( new Node[ nodeList.size ] );
	}

	/** The edges, in index order. */
	public Edge[] getEdgeArray() {
		return ( Edge[] ) edgeList.toArray( new Edge[ edgeList.size ] );
	}

	public boolean contains( Node v ) {
		return v.graph == this;
	}

	public boolean contains( Edge e ) {
		return e.graph == this;
	}

	/** Whether there is an edge from v to w. */
	public boolean containsEdge( Node v, Node w ) {
		return v.getEdgeTo( w ) != null;
	}

	// ------------------------------------------------------------------
	// structure

	public Node createNode() {
		Node v = new Node( this );
		fire( GraphEvent.NODE_CREATION, v );
		return v;
	}

	public Edge createEdge( Node v, Node w ) {
		return createEdge( v, null, w, null, AFTER, AFTER );
	}

	/**
	 * Creates an edge from v to w, placed relative to e1 in the out edges of v
	 * and to e2 in the in edges of w (AFTER or BEFORE).
	 */
	public Edge createEdge( Node v, Edge e1, Node w, Edge e2, int d1, int d2 ) {
		Edge e = new Edge( this, v, e1, w, e2, d1, d2 );
		fire( GraphEvent.EDGE_CREATION, e );
		return e;
	}

	/** Removes v and its edges. */
	public void removeNode( Node v ) {
		firePreEvent();
		for ( EdgeCursor ec = v.edges(); ec.ok(); ec.next() ) {
			if ( ec.edge().graph == this ) {
				removeEdge( ec.edge() );
			}
		}
		fire( GraphEvent.PRE_NODE_REMOVAL, v );
		nodeList.remove( v );
		v.graph = null;
		fire( GraphEvent.POST_NODE_REMOVAL, v );
		firePostEvent();
	}

	public void removeEdge( Edge e ) {
		fire( GraphEvent.PRE_EDGE_REMOVAL, e );
		unlink( e );
		fire( GraphEvent.POST_EDGE_REMOVAL, e );
	}

	/** Inserts a removed node again (without its edges). */
	public void reInsertNode( Node v ) {
		if ( v.graph != null ) {
			throw new IllegalArgumentException( "Node is still in a graph" );
		}
		insertNode( v );
		fire( GraphEvent.NODE_REINSERTION, v );
	}

	/** Inserts a removed edge again; its ends must be in this graph. */
	public void reInsertEdge( Edge e ) {
		if ( e.graph != null ) {
			throw new IllegalArgumentException( "Edge is still in a graph" );
		}
		if ( e.source.graph != this || e.target.graph != this ) {
			throw new IllegalArgumentException( "The ends of the edge are not in this graph" );
		}
		insertEdge( e );
		fire( GraphEvent.EDGE_REINSERTION, e );
	}

	/** Removes v and its edges without telling the listeners. */
	public void hide( Node v ) {
		for ( EdgeCursor ec = v.edges(); ec.ok(); ec.next() ) {
			if ( ec.edge().graph == this ) {
				unlink( ec.edge() );
			}
		}
		nodeList.remove( v );
		v.graph = null;
	}

	/** Removes e without telling the listeners. */
	public void hide( Edge e ) {
		unlink( e );
	}

	/** Inserts a hidden node again without telling the listeners. */
	public void unhide( Node v ) {
		insertNode( v );
	}

	/** Inserts a hidden edge again without telling the listeners. */
	public void unhide( Edge e ) {
		insertEdge( e );
	}

	private void unlink( Edge e ) {
		e.source.unlinkOut( e );
		e.target.unlinkIn( e );
		edgeList.remove( e );
		e.graph = null;
	}

	private void insertNode( Node v ) {
		if ( v.data.length < nodeRegistry.slotCount ) {
			nodeRegistry.resize( v, v.data.length, nodeRegistry.slotCount );
		}
		v.graph = this;
		nodeList.append( v );
	}

	private void insertEdge( Edge e ) {
		if ( e.data.length < edgeRegistry.slotCount ) {
			edgeRegistry.resize( e, e.data.length, edgeRegistry.slotCount );
		}
		e.source.insertOut( e, null, AFTER );
		e.target.insertIn( e, null, AFTER );
		e.graph = this;
		edgeList.append( e );
	}

	/** Turns e around. */
	public void reverseEdge( Edge e ) {
		fire( GraphEvent.PRE_EDGE_CHANGE, e );
		e.source.unlinkOut( e );
		e.target.unlinkIn( e );
		Node v = e.source;
		e.source = e.target;
		e.target = v;
		e.source.insertOut( e, null, AFTER );
		e.target.insertIn( e, null, AFTER );
		fire( GraphEvent.POST_EDGE_CHANGE, e );
	}

	/** Gives e new ends; it goes last in their edge lists. */
	public void changeEdge( Edge e, Node newSource, Node newTarget ) {
		changeEdge( e, newSource, null, AFTER, newTarget, null, AFTER );
	}

	/**
	 * Gives e new ends, placed relative to the reference edges (AFTER or BEFORE)
	 * in the out edges of the new source and the in edges of the new target.
	 * A hidden edge only gets its new ends, into whose lists unhide puts it.
	 */
	public void changeEdge( Edge e, Node newSource, Edge sourceReference, int sourceD,
		Node newTarget, Edge targetReference, int targetD ) {
		if ( e.graph == null ) {
			e.source = newSource;
			e.target = newTarget;
			return;
		}
		fire( GraphEvent.PRE_EDGE_CHANGE, e );
		e.source.unlinkOut( e );
		e.target.unlinkIn( e );
		e.source = newSource;
		e.target = newTarget;
		newSource.insertOut( e, sourceReference, sourceD );
		newTarget.insertIn( e, targetReference, targetD );
		fire( GraphEvent.POST_EDGE_CHANGE, e );
	}

	/**
	 * Gives e the source of e1 and the target of e2, placed relative to e1 in
	 * the out edges and to e2 in the in edges.
	 */
	public void changeEdge( Edge e, Edge e1, Edge e2, int d1, int d2 ) {
		changeEdge( e, e1.source, e1, d1, e2.target, e2, d2 );
	}

	/** Sorts the in and out edges of every node; a null comparator leaves that side. */
	public void sortEdges( Comparator inComparator, Comparator outComparator ) {
		for ( Node v = firstNode(); v != null; v = ( Node ) v.nextElement ) {
			if ( inComparator != null ) {
				v.sortInEdges( inComparator );
			}
			if ( outComparator != null ) {
				v.sortOutEdges( outComparator );
			}
		}
	}

	/** Reorders the nodes, and so their indices. */
	public void sortNodes( Comparator c ) {
		Node[] a = getNodeArray();
		java.util.Arrays.sort( a, c );
		nodeList.reorder( a );
	}

	/** Reorders the edges, and so their indices. */
	public void sortEdges( Comparator c ) {
		Edge[] a = getEdgeArray();
		java.util.Arrays.sort( a, c );
		edgeList.reorder( a );
	}

	/**
	 * Moves the given nodes and the edges among them into another graph;
	 * their edges to nodes that stay are removed.
	 */
	public void moveSubGraph( NodeList subNodes, Graph target ) {
		firePreEvent();
		target.firePreEvent();
		EdgeList inner = new EdgeList();
		for ( NodeCursor nc = subNodes.nodes(); nc.ok(); nc.next() ) {
			for ( EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next() ) {
				Edge e = ec.edge();
				if ( e.target.graph == this && subNodes.contains( e.target ) ) {
					inner.add( e );
				}
			}
		}
		for ( NodeCursor nc = subNodes.nodes(); nc.ok(); nc.next() ) {
			for ( EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next() ) {
				Edge e = ec.edge();
				if ( e.graph == this && !inner.contains( e ) ) {
					removeEdge( e );
				}
			}
		}
		for ( EdgeCursor ec = inner.edges(); ec.ok(); ec.next() ) {
			unlink( ec.edge() );
		}
		for ( NodeCursor nc = subNodes.nodes(); nc.ok(); nc.next() ) {
			Node v = nc.node();
			nodeList.remove( v );
			v.data = new Object[ target.nodeRegistry.slotCount ];
			v.graph = target;
			target.nodeList.append( v );
		}
		for ( EdgeCursor ec = inner.edges(); ec.ok(); ec.next() ) {
			Edge e = ec.edge();
			e.data = new Object[ target.edgeRegistry.slotCount ];
			target.insertEdge( e );
		}
		fire( GraphEvent.SUBGRAPH_REMOVAL, subNodes );
		target.fire( GraphEvent.SUBGRAPH_INSERTION, subNodes );
		target.firePostEvent();
		firePostEvent();
	}

	/** Removes all nodes and edges. */
	public void clear() {
		firePreEvent();
		for ( NodeCursor nc = nodes(); nc.ok(); nc.next() ) {
			removeNode( nc.node() );
		}
		firePostEvent();
	}

	// ------------------------------------------------------------------
	// maps and data providers

	public NodeMap createNodeMap() {
		return nodeRegistry.createNodeMap( nodeList, null );
	}

	public EdgeMap createEdgeMap() {
		return edgeRegistry.createEdgeMap( edgeList, null );
	}

	public void disposeNodeMap( NodeMap map ) {
		nodeRegistry.disposeNodeMap( map, nodeList );
	}

	public void disposeEdgeMap( EdgeMap map ) {
		edgeRegistry.disposeEdgeMap( map, edgeList );
	}

	public NodeMap[] getRegisteredNodeMaps() {
		return nodeRegistry.nodeMaps();
	}

	public EdgeMap[] getRegisteredEdgeMaps() {
		return edgeRegistry.edgeMaps();
	}

	/** Registers a data provider under a key; a previous one is replaced. */
	public void addDataProvider( Object key, DataProvider provider ) {
		dataProviders.put( key, provider );
	}

	public DataProvider getDataProvider( Object key ) {
		return ( DataProvider ) dataProviders.get( key );
	}

	public void removeDataProvider( Object key ) {
		dataProviders.remove( key );
	}

	/** The keys under which data providers are registered. */
	public Object[] getDataProviderKeys() {
		return dataProviders.keySet().toArray();
	}

	// ------------------------------------------------------------------
	// listeners

	public void addGraphListener( GraphListener l ) {
		listeners.add( l );
	}

	public void removeGraphListener( GraphListener l ) {
		listeners.remove( l );
	}

	public Iterator getGraphListeners() {
		return new ArrayList( listeners ).iterator();
	}

	public boolean hasListeners() {
		return !listeners.isEmpty();
	}

	/** Tells every listener of the event. */
	protected void fireGraphEvent( GraphEvent e ) {
		for ( Iterator it = getGraphListeners(); it.hasNext(); ) {
			( ( GraphListener ) it.next() ).onGraphEvent( e );
		}
	}

	/** Opens a bracket of events that belong together. */
	public void firePreEvent() {
		fire( GraphEvent.PRE_EVENT, null );
	}

	/** Closes the bracket opened by firePreEvent. */
	public void firePostEvent() {
		fire( GraphEvent.POST_EVENT, null );
	}

	private void fire( byte type, Object data ) {
		if ( hasListeners() ) {
			fireGraphEvent( new GraphEvent( this, type, data ) );
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer( "Graph: N=" + N() + " E=" + E() + "\n" );
		for ( Edge e = firstEdge(); e != null; e = ( Edge ) e.nextElement ) {
			sb.append( e ).append( '\n' );
		}
		return sb.toString();
	}
}
