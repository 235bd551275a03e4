package y.base;

/**
 * A cursor over a fixed sequence of nodes or edges; changes of the graph
 * during the walk do not disturb it.
 */
class ElementCursor implements NodeCursor, EdgeCursor {
	private final Object[] elements;
	private final int size;
	private int pos;

	ElementCursor( Object[] elements, int size ) {
		this.elements = elements;
		this.size = size;
	}

	public boolean ok() {
		return pos >= 0 && pos < size;
	}

	public void next() {
		pos++;
	}

	public void prev() {
		pos--;
	}

	public void toFirst() {
		pos = 0;
	}

	public void toLast() {
		pos = size - 1;
	}

	public int size() {
		return size;
	}

	public Object current() {
		return elements[ pos ];
	}

	public Node node() {
		return ( Node ) elements[ pos ];
	}

	public Edge edge() {
		return ( Edge ) elements[ pos ];
	}

	public void cyclicNext() {
		pos = size == 0 ? 0 : ( pos + 1 ) % size;
	}
}
