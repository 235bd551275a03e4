package y.base;

/**
 * A cursor over edges.
 */
public interface EdgeCursor extends YCursor {
	/** The edge the cursor points to. */
	Edge edge();
	/** Moves to the next edge, or to the first one after the last. */
	void cyclicNext();
}
