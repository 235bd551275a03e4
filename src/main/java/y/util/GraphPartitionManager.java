package y.util;

import java.util.HashSet;
import java.util.Set;

import y.base.DataProvider;
import y.base.Graph;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Hides and shows the parts of a graph whose nodes share a partition id;
 * an edge is shown only while both of its ends are.
 */
public class GraphPartitionManager {
	private final Graph graph;
	private final GraphHider hider;
	/** All nodes, with their partition ids. */
	private NodeList nodes;
	private Object[] ids;
	/** The ids of the hidden partitions. */
	private final Set hiddenIds = new HashSet();

	public GraphPartitionManager( Graph graph, DataProvider partitionId ) {
		this.graph = graph;
		this.hider = new GraphHider( graph );
		initPartitions( partitionId );
	}

	/** Reads the partition id of every node of the graph again. */
	public void initPartitions( DataProvider partitionId ) {
		nodes = new NodeList( graph.nodes() );
		ids = new Object[ nodes.size() ];
		int i = 0;
		for ( NodeCursor nc = nodes.nodes(); nc.ok(); nc.next() ) {
			ids[ i++ ] = partitionId.get( nc.node() );
		}
	}

	/** Shows only the nodes of the given partition, and the edges among them. */
	public void displayPartition( Object id ) {
		hiddenIds.clear();
		for ( int i = 0; i < ids.length; i++ ) {
			hiddenIds.add( ids[ i ] );
		}
		hiddenIds.remove( id );
		apply();
	}

	/** Hides the nodes of the given partition. */
	public void hidePartition( Object id ) {
		hiddenIds.add( id );
		apply();
	}

	/** Shows the nodes of the given partition again. */
	public void unhidePartition( Object id ) {
		hiddenIds.remove( id );
		apply();
	}

	/** Hides every partition. */
	public void hideAll() {
		displayPartition( new Object() );
	}

	/** Shows every node and edge again. */
	public void unhideAll() {
		hiddenIds.clear();
		apply();
	}

	private void apply() {
		hider.unhideAll();
		int i = 0;
		for ( NodeCursor nc = nodes.nodes(); nc.ok(); nc.next(), i++ ) {
			if ( hiddenIds.contains( ids[ i ] ) ) {
				hider.hide( nc.node() );
			}
		}
	}
}
