package y.util;

import java.util.HashMap;
import java.util.Map;

import y.base.DataMap;
import y.base.EdgeMap;
import y.base.GraphElement;
import y.base.NodeMap;

/**
 * Node and edge maps over arrays indexed by the element index, and over
 * java.util.Map.
 */
public class Maps {
	private Maps() {
	}

	/** A node map over an int array indexed by node index. */
	public static NodeMap createIndexNodeMap( int[] data ) {
		return new IndexMap( data );
	}

	public static NodeMap createIndexNodeMap( boolean[] data ) {
		return new IndexMap( data );
	}

	public static NodeMap createIndexNodeMap( double[] data ) {
		return new IndexMap( data );
	}

	public static NodeMap createIndexNodeMap( Object[] data ) {
		return new IndexMap( data );
	}

	/** An edge map over an int array indexed by edge index. */
	public static EdgeMap createIndexEdgeMap( int[] data ) {
		return new IndexMap( data );
	}

	public static EdgeMap createIndexEdgeMap( boolean[] data ) {
		return new IndexMap( data );
	}

	public static EdgeMap createIndexEdgeMap( double[] data ) {
		return new IndexMap( data );
	}

	public static EdgeMap createIndexEdgeMap( Object[] data ) {
		return new IndexMap( data );
	}

	/** A node map backed by a hash map. */
	public static NodeMap createHashedNodeMap() {
		return new MapMap( new HashMap() );
	}

	/** An edge map backed by a hash map. */
	public static EdgeMap createHashedEdgeMap() {
		return new MapMap( new HashMap() );
	}

	/** A node map backed by the given map. */
	public static NodeMap createNodeMap( Map map ) {
		return new MapMap( map );
	}

	/** An edge map backed by the given map. */
	public static EdgeMap createEdgeMap( Map map ) {
		return new MapMap( map );
	}

	/** Reads and writes one of the primitive or object arrays by element index. */
	private static final class IndexMap implements NodeMap, EdgeMap {
		private int[] ints;
		private boolean[] bools;
		private double[] doubles;
		private Object[] objects;

		IndexMap( int[] a ) {
			ints = a;
		}

		IndexMap( boolean[] a ) {
			bools = a;
		}

		IndexMap( double[] a ) {
			doubles = a;
		}

		IndexMap( Object[] a ) {
			objects = a;
		}

		private static int indexOf( Object o ) {
			return ( ( GraphElement ) o ).index();
		}

		public Object get( Object o ) {
			if ( objects != null ) {
				return objects[ indexOf( o ) ];
			}
			if ( ints != null ) {
				return new Integer( ints[ indexOf( o ) ] );
			}
			if ( doubles != null ) {
				return new Double( doubles[ indexOf( o ) ] );
			}
			return Boolean.valueOf( bools[ indexOf( o ) ] );
		}

		public int getInt( Object o ) {
			return ints != null ? ints[ indexOf( o ) ] : ( ( Number ) get( o ) ).intValue();
		}

		public double getDouble( Object o ) {
			return doubles != null ? doubles[ indexOf( o ) ] : ( ( Number ) get( o ) ).doubleValue();
		}

		public boolean getBool( Object o ) {
			return bools != null ? bools[ indexOf( o ) ] : ( ( Boolean ) get( o ) ).booleanValue();
		}

		public void set( Object o, Object value ) {
			if ( objects != null ) {
				objects[ indexOf( o ) ] = value;
			} else if ( ints != null ) {
				ints[ indexOf( o ) ] = ( ( Number ) value ).intValue();
			} else if ( doubles != null ) {
				doubles[ indexOf( o ) ] = ( ( Number ) value ).doubleValue();
			} else {
				bools[ indexOf( o ) ] = ( ( Boolean ) value ).booleanValue();
			}
		}

		public void setInt( Object o, int value ) {
			if ( ints != null ) {
				ints[ indexOf( o ) ] = value;
			} else {
				set( o, new Integer( value ) );
			}
		}

		public void setDouble( Object o, double value ) {
			if ( doubles != null ) {
				doubles[ indexOf( o ) ] = value;
			} else {
				set( o, new Double( value ) );
			}
		}

		public void setBool( Object o, boolean value ) {
			set( o, Boolean.valueOf( value ) );
		}
	}

	/** A data map over a java.util.Map. */
	private static final class MapMap implements NodeMap, EdgeMap, DataMap {
		private final Map map;

		MapMap( Map map ) {
			this.map = map;
		}

		public Object get( Object o ) {
			return map.get( o );
		}

		public int getInt( Object o ) {
			Object v = map.get( o );
			return v == null ? 0 : ( ( Number ) v ).intValue();
		}

		public double getDouble( Object o ) {
			Object v = map.get( o );
			return v == null ? 0 : ( ( Number ) v ).doubleValue();
		}

		public boolean getBool( Object o ) {
			Object v = map.get( o );
			return v != null && ( ( Boolean ) v ).booleanValue();
		}

		public void set( Object o, Object value ) {
			map.put( o, value );
		}

		public void setInt( Object o, int value ) {
			map.put( o, new Integer( value ) );
		}

		public void setDouble( Object o, double value ) {
			map.put( o, new Double( value ) );
		}

		public void setBool( Object o, boolean value ) {
			map.put( o, Boolean.valueOf( value ) );
		}
	}
}
