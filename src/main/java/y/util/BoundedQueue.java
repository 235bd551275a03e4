package y.util;

/**
 * A first-in first-out queue of at most a given number of objects, in a ring buffer.
 */
public class BoundedQueue {
	private final Object[] buffer;
	private int head;
	private int size;

	public BoundedQueue( int capacity ) {
		buffer = new Object[ capacity ];
	}

	/** Adds an object at the tail; null is allowed. */
	public void append( Object o ) {
		if ( size == buffer.length ) {
			throw new IllegalStateException( "Queue is full" );
		}
		buffer[ ( head + size++ ) % buffer.length ] = o;
	}

	/** Adds an object at the tail. */
	public void enqueue( Object o ) {
		append( o );
	}

	/** Removes and returns the object at the head. */
	public Object pop() {
		if ( size == 0 ) {
			throw new IllegalStateException( "Queue is empty" );
		}
		Object o = buffer[ head ];
		buffer[ head ] = null;
		head = ( head + 1 ) % buffer.length;
		size--;
		return o;
	}

	/** Removes and returns the object at the head. */
	public Object dequeue() {
		return pop();
	}

	/** The object at the head. */
	public Object top() {
		return buffer[ head ];
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public int size() {
		return size;
	}

	public void clear() {
		while ( size > 0 ) {
			pop();
		}
		head = 0;
	}
}
