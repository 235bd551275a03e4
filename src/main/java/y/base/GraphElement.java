package y.base;

/**
 * The common base of nodes and edges: the data slots of registered maps
 * and the links of the graph's element list.
 */
public abstract class GraphElement {
	Object[] data;
	Graph graph;
	int index;
	GraphElement nextElement;
	GraphElement prevElement;

	/** The graph this element belongs to, or null if it has been removed. */
	public Graph getGraph() {
		return graph;
	}

	/** The index of this element within its graph. */
	public int index() {
		return index;
	}
}
