package y.base;

/**
 * A map that keeps its values in a data slot of the nodes or edges of its graph.
 * Node maps and edge maps share slot numbers, so a map holds values only for its
 * own kind of element: for any other object get answers null and set keeps nothing.
 */
abstract class RegisteredMap {
	final int slot;
	final String id;
	final MapRegistry registry;
	private boolean disposed;

	RegisteredMap( int slot, String id, MapRegistry registry ) {
		this.slot = slot;
		this.id = id;
		this.registry = registry;
	}

	boolean isDisposed() {
		return disposed;
	}

	void markDisposed() {
		disposed = true;
	}

	/** Whether n is of the kind of element this map holds values for. */
	abstract boolean holds( Object n );

	public Object get( Object n ) {
		return holds( n ) ? ( ( GraphElement ) n ).data[ slot ] : null;
	}

	public int getInt( Object n ) {
		Object v = get( n );
		return v == null ? 0 : ( ( Number ) v ).intValue();
	}

	public double getDouble( Object n ) {
		Object v = get( n );
		return v == null ? 0 : ( ( Number ) v ).doubleValue();
	}

	public boolean getBool( Object n ) {
		Object v = get( n );
		return v != null && ( ( Boolean ) v ).booleanValue();
	}

	public void set( Object n, Object value ) {
		if ( holds( n ) ) {
			( ( GraphElement ) n ).data[ slot ] = value;
		}
	}

	public void setInt( Object n, int value ) {
		set( n, new Integer( value ) );
	}

	public void setDouble( Object n, double value ) {
		set( n, new Double( value ) );
	}

	public void setBool( Object n, boolean value ) {
		set( n, Boolean.valueOf( value ) );
	}
}
