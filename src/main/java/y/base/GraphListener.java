package y.base;

/**
 * Hears the structural changes of a graph.
 */
public interface GraphListener {
	void onGraphEvent( GraphEvent e );
}
