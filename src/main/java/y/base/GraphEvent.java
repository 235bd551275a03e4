/*
 * Carries one structural change of a Graph: Graph builds it only when listeners are registered,
 * with the changed node or edge, the moved NodeList for subgraph events, or null for the bracket
 * events.
 */
package y.base;

/**
 * Tells of a structural change of a graph.
 */
public class GraphEvent {
	public static final byte NODE_CREATION = 0;
	public static final byte EDGE_CREATION = 1;
	public static final byte PRE_NODE_REMOVAL = 2;
	public static final byte POST_NODE_REMOVAL = 3;
	public static final byte PRE_EDGE_REMOVAL = 4;
	public static final byte POST_EDGE_REMOVAL = 5;
	public static final byte NODE_REINSERTION = 6;
	public static final byte EDGE_REINSERTION = 7;
	public static final byte PRE_EDGE_CHANGE = 8;
	public static final byte POST_EDGE_CHANGE = 9;
	public static final byte SUBGRAPH_INSERTION = 10;
	public static final byte SUBGRAPH_REMOVAL = 11;
	/**
	 * removeNode, clear and moveSubGraph wrap their single events between PRE_EVENT and
	 * POST_EVENT, so a listener can handle them as one change.
	 */
	public static final byte PRE_EVENT = 12;
	public static final byte POST_EVENT = 13;

	private final Graph graph;
	private final byte type;
	private final Object data;

	public GraphEvent( Graph graph, byte type, Object data ) {
		this.graph = graph;
		this.type = type;
		this.data = data;
	}

	public byte getType() {
		return type;
	}

	public Graph getGraph() {
		return graph;
	}

	public Object getData() {
		return data;
	}
}
