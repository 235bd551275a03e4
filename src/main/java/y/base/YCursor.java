package y.base;

/**
 * A cursor that walks over a sequence of objects.
 */
public interface YCursor {
	/** Whether the cursor points to a valid element. */
	boolean ok();
	/** Moves the cursor to the next element. */
	void next();
	/** Moves the cursor to the previous element. */
	void prev();
	/** Moves the cursor to the first element. */
	void toFirst();
	/** Moves the cursor to the last element. */
	void toLast();
	/** The number of elements of the sequence. */
	int size();
	/** The element the cursor points to. */
	Object current();
}
