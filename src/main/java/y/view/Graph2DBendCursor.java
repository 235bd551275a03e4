package y.view;

import y.base.EdgeCursor;

/**
 * A cursor that iterates over the bends of all edges of a realized graph.
 */
class Graph2DBendCursor implements BendCursor {
    /** the graph */
    Graph2D graph;

    /** the edgeCursor used to iterate over the edges of a graph */
    EdgeCursor edges;

    /** the bendCursor used to iterate over the bends of one edge */
    BendCursor bends;

    /** the currentBend */
    Bend currentBend;

    /**
     * creates a new BendCursor to iterate over the bends of graph graph.
     * 
     * @param graph origin
     */
    Graph2DBendCursor(Graph2D graph) {
        this.graph = graph;
        edges = graph.edges();
        toFirst();
    }

    /**
     * returns the current element of the cursor
     * 
     * @return current element
     */
    public Object current() {
        return currentBend;
    }

    /**
     * returns the current bend of the cursor
     * 
     * @return current bend
     */
    public Bend bend() {
        return currentBend;
    }

    /**
     * changes the position of the cursor to the first element
     */
    public void toFirst() {
        for (edges.toFirst(); edges.ok(); edges.next()) {
            EdgeRealizer creal = graph.getRealizer(edges.edge());

            if (creal.bendCount() > 0) {
                bends = creal.bends();
                currentBend = bends.bend();
                return;
            } else {
                currentBend = null;
            }
        }
    }

    /**
     * changes the position of the cursor to the last element
     */
    public void toLast() {
        for (edges.toLast(); edges.ok(); edges.prev()) {
            EdgeRealizer creal = graph.getRealizer(edges.edge());

            if (creal.bendCount() > 0) {
                bends = creal.bends();
                bends.toLast();
                currentBend = bends.bend();
                return;
            } else {
                currentBend = null;
            }
        }
    }

    /**
     * advances the cursor to the next element
     */
    public void next() {
        bends.next();

        if (bends.ok()) {
            currentBend = bends.bend();
        } else {
            for (edges.next(); edges.ok(); edges.next()) {
                EdgeRealizer creal = graph.getRealizer(edges.edge());

                if (creal.bendCount() > 0) {
                    bends = creal.bends();
                    currentBend = bends.bend();
                    return;
                }
            }

            currentBend = null;
        }
    }

    /**
     * moves the cursor to the preceding element
     */
    public void prev() {
        bends.prev();

        if (bends.ok()) {
            currentBend = bends.bend();
        } else {
            for (edges.prev(); edges.ok(); edges.prev()) {
                EdgeRealizer creal = graph.getRealizer(edges.edge());

                if (creal.bendCount() > 0) {
                    bends = creal.bends();
                    bends.toLast();
                    currentBend = bends.bend();
                    return;
                }
            }

            currentBend = null;
        }
    }

    /**
     * @return false if the current position is at the end of the list, else true
     */
    public boolean ok() {
        return currentBend != null;
    }

    /**
     * Not supported by this cursor.
     * 
     * @throws UnsupportedOperationException always
     */
    public int size() {
        throw new UnsupportedOperationException();
    }
}
