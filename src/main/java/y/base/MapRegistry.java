/*
 * Gives each node or edge map its own index into the data arrays of the graph elements. Released
 * indices are kept on a stack and reused; when none are free, every element's array grows by the
 * growth step. Creating a map takes an index, records the map and nulls that slot on every element
 * of the given list. Disposing a map checks that it belongs here and is still live, nulls its slot
 * and returns the index.
 */
package y.base;

import java.util.Stack;
import java.util.Vector;

/**
 * Hands out data slot indices to node and edge maps and keeps the data
 * arrays of the graph elements large enough for all slots.
 */
class MapRegistry {
	private MapRegistry() { }

	MapRegistry( int size ) {
		// The default growth step is 3 slots.
		this( size, 3 );
	}

	MapRegistry( int size, int incr ) {
		slotCount = size;
		growth = incr;
		freeIndices = new Stack( );
		// Pushing from size-1 down to 0 leaves 0 on top, so the first maps get indices in
		// ascending order.
		for( int index = slotCount - 1; index >= 0; index-- ) {
			freeIndices.push( new Integer( index ) );
		}
		maps = new Vector( );
	}

	private int allocateIndex( GraphElementList gr ) {
		int newIndex;
		// Example: with slotCount 3 and growth 3, the arrays grow to 6, indices 5 and 4 are
		// pushed, 3 is returned and slotCount becomes 6; the next pop gives 4.
		if ( freeIndices.empty( ) ) {
			resizeAll( gr, slotCount, slotCount + growth );
			for ( int i = slotCount + growth - 1; i > slotCount; i-- ) {
				freeIndices.push( new Integer( i ) );
			}
			newIndex = slotCount;
			slotCount += growth;
		} else {
			newIndex = ( ( Integer ) freeIndices.pop( ) ).intValue( );
		}
		return newIndex;
	}

	NodeMap createNodeMap( GraphElementList gr, String id ) {
		final int index = allocateIndex( gr );
		final RegisteredNodeMap result = new RegisteredNodeMap( index, id, this );
		maps.addElement( result );
		// Nulling the slot means the new map sees null for every element.
		clearSlot( gr, index );
		return result;
	}

	EdgeMap createEdgeMap( GraphElementList gr, String id ) {
		final int index = allocateIndex( gr );
		final RegisteredEdgeMap result = new RegisteredEdgeMap( index, id, this );
		maps.addElement( result );
		clearSlot( gr, index );
		return result;
	}

	/**
	 * Only the first oldSize entries are copied, so every array must hold at least oldSize
	 * entries; the added entries start as null.
	 */
	void resizeAll( GraphElementList gr, int oldSize, int newSize ) {
		for ( GraphElement cur = gr.firstElement( ); cur != null; cur = gr.nextElement( cur ) ) {
			final Object readArr[] = cur.data;
			final Object writeArr[] = new Object[ newSize ];
			System.arraycopy( readArr, 0, writeArr, 0, oldSize );
			cur.data = writeArr;
		}
	}

	void resize( GraphElement cell, int oldSize, int newSize ) {
        final Object readArr[] = cell.data;
        final Object writeArr[] = new Object[ newSize ];
        System.arraycopy( readArr, 0, writeArr, 0, oldSize );
        cell.data = writeArr;
    }

	/**
	 * key must be below the length of every element's data array.
	 */
	void clearSlot( GraphElementList gr, int key ) {
		for ( GraphElement cur = gr.firstElement( ); cur != null; cur = gr.nextElement( cur ) ) {
			cur.data[ key ] = null;
		}
	}

	/**
	 * Maps that are not RegisteredNodeMap are ignored.
	 */
	void disposeNodeMap( NodeMap som, GraphElementList gr ) {
		if ( som instanceof RegisteredNodeMap ) {
			final RegisteredNodeMap mgm = ( RegisteredNodeMap ) som;
			if ( mgm.registry != this ) {
				throw new IllegalArgumentException(
					"Map does not belong to this graph!" );
			}

			if ( mgm.isDisposed( ) ) {
				throw new IllegalStateException(
					"Map has been already disposed !" );
			}

			mgm.markDisposed( );
			final int index2Dispose = mgm.slot;
			// Pushing an index that is already free would hand the same slot to two later maps.
			if( !freeIndices.contains( new Integer( index2Dispose ) ) ) {
				clearSlot( gr, index2Dispose );
				freeIndices.push( new Integer( index2Dispose ) );
				maps.removeElement( som );
			}
		}
	}

	void disposeEdgeMap( EdgeMap girlGraph, GraphElementList gr ) {
		if ( girlGraph instanceof RegisteredEdgeMap ) {
			final RegisteredEdgeMap mgm = ( RegisteredEdgeMap ) girlGraph;
			if ( mgm.registry != this ) {
				throw new IllegalArgumentException(
					"Map does not belong to this graph!" );
			}

			if ( mgm.isDisposed( ) ) {
				throw new IllegalStateException(
					"Map has been already disposed !" );
			}

			mgm.markDisposed( );
			final int index2Dispose = mgm.slot;
			if( !freeIndices.contains( new Integer( index2Dispose ) ) ) {
				clearSlot( gr, index2Dispose );
				freeIndices.push( new Integer( index2Dispose ) );
				maps.removeElement( girlGraph );
			}
		}
	}

	NodeMap[] nodeMaps( ) {
		// Every entry is cast to RegisteredNodeMap, so a stored edge map makes this throw
		// ClassCastException.
		NodeMap result[] = new NodeMap[ maps.size( ) ];
		for( int index = 0; index < maps.size( ); index++ ) {
			result[ index ] = ( RegisteredNodeMap )maps.elementAt( index );
		}
		return result;
	}

	EdgeMap[] edgeMaps( ) {
		EdgeMap result[] = new EdgeMap[ maps.size( ) ];
		for( int index = 0; index < maps.size( ); index++ ) {
			result[ index ] = ( RegisteredEdgeMap )maps.elementAt( index );
		}
		return result;
	}

	/**
	 * Copies only the slots of live maps, so the target's array must reach every used slot.
	 */
	void copyNodeData( Node source, Node target ) {
		for( int index = 0; index < maps.size( ); index++ ) {
			final int key = ( ( RegisteredNodeMap )maps.elementAt( index )).slot;
			target.data[ key ] = source.data[ key ];
		}
	}

	void copyEdgeData( Edge source, Edge target ) {
		for( int index = 0; index < maps.size( ); index++ ) {
			final int key = ( ( RegisteredEdgeMap )maps.elementAt( index )).slot;
			target.data[ key ] = source.data[ key ];
		}
	}

	/**
	 * The clones are shallow: map objects are shared, but the list and the free stack are
	 * separate, so allocations in one registry do not change the other.
	 */
	MapRegistry copy( ) {
		MapRegistry result = new MapRegistry( );
		result.slotCount = slotCount;
		result.growth = growth;
		result.maps = ( Vector )maps.clone( );
		result.freeIndices = ( Stack )freeIndices.clone( );
		return result;
	}

	/**
	 * These are the live maps in creation order; disposed maps are removed.
	 */
	Vector maps;
	Stack freeIndices;
	int slotCount;
	int growth;
}
