package y.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import y.base.YCursor;

/**
 * Adapters for cursors.
 */
public class Cursors {
	private Cursors() {
	}

	/** An iterator over the elements of the cursor, from its current position on. */
	public static Iterator createIterator( final YCursor cursor ) {
		return new Iterator() {
			public boolean hasNext() {
				return cursor.ok();
			}

			public Object next() {
				if ( !cursor.ok() ) {
					throw new NoSuchElementException();
				}
				Object o = cursor.current();
				cursor.next();
				return o;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}
