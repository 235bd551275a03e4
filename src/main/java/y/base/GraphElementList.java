package y.base;

/**
 * The intrusive list of the nodes or the edges of a graph; keeps the
 * indices of its elements consecutive.
 */
class GraphElementList {
	GraphElement first;
	GraphElement last;
	int size;

	GraphElement firstElement() {
		return first;
	}

	GraphElement nextElement( GraphElement e ) {
		return e.nextElement;
	}

	void append( GraphElement e ) {
		e.prevElement = last;
		e.nextElement = null;
		if ( last == null ) {
			first = e;
		} else {
			last.nextElement = e;
		}
		last = e;
		e.index = size++;
	}

	/** Unlinks e; e keeps its successor link so that running loops may go on. */
	void remove( GraphElement e ) {
		if ( e.prevElement == null ) {
			first = e.nextElement;
		} else {
			e.prevElement.nextElement = e.nextElement;
		}
		if ( e.nextElement == null ) {
			last = e.prevElement;
		} else {
			e.nextElement.prevElement = e.prevElement;
		}
		size--;
		for ( GraphElement c = e.nextElement; c != null; c = c.nextElement ) {
			c.index--;
		}
	}

	GraphElement[] toArray( GraphElement[] a ) {
		int i = 0;
		for ( GraphElement c = first; c != null; c = c.nextElement ) {
			a[ i++ ] = c;
		}
		return a;
	}

	/** Reorders the list as the array gives it. */
	void reorder( GraphElement[] a ) {
		first = last = null;
		size = 0;
		for ( int i = 0; i < a.length; i++ ) {
			append( a[ i ] );
		}
	}
}
