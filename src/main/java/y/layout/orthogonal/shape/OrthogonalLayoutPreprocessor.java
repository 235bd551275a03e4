package y.layout.orthogonal.shape;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.orthogonal.e.CoordinateWriter;

/**
 * Prepares a graph for the orthogonal layout with shaped nodes and cleans up
 * afterwards: marks the shaped nodes and the edges to keep straight, makes
 * room for node labels by enlarging the nodes for the time of the layout.
 */
class OrthogonalLayoutPreprocessor {
	private boolean drawingMode;
	private DataProvider straight;
	private NodeMap sizes;
	private NodeMap growth;
	private EdgeMap gap;

	/** Specifies whether the layout keeps the drawing (then no node gets sides). */
	void setDrawingMode(boolean drawingMode) {
		this.drawingMode = drawingMode;
	}

	/**
	 * Marks in <code>ortho</code> the nodes that <code>shaped</code> asks for,
	 * remembers the edges that <code>straight</code> asks to keep straight and
	 * the node data registered under {@link CoordinateWriter#NODE_SPACE_DPKEY} (released by {@link #dispose(LayoutGraph)}),
	 * and enlarges the nodes that have labels (see LabelLayoutKeys) to hold them.
	 */
	void prepare(LayoutGraph graph, NodeMap ortho, DataProvider shaped, DataProvider straight, NodeMap sizes) {
		this.straight = straight;
		this.sizes = sizes;
		growth = graph.createNodeMap();
		DataProvider labels = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			ortho.setBool(v, !drawingMode && shaped != null && shaped.getBool(v));
			Object[] data = labels != null ? (Object[]) labels.get(v) : null;
			double w = graph.getWidth(v) / 2;
			double h = graph.getHeight(v) / 2;
			double nw = w;
			double nh = h;
			for (int k = 0; data != null && k < data.length; k++) {
				YRectangle r = ((LabelLayoutData) data[k]).getBounds();
				nw = Math.max(nw, Math.max(-r.getX(), r.getX() + r.getWidth()));
				nh = Math.max(nh, Math.max(-r.getY(), r.getY() + r.getHeight()));
			}
			if (nw > w || nh > h) {
				YPoint center = graph.getCenter(v);
				graph.setSize(v, 2 * nw, 2 * nh);
				graph.setCenter(v, center);
				growth.set(v, new YDimension(2 * (nw - w), 2 * (nh - h)));
			}
		}
	}

	/**
	 * Marks in <code>info</code> the nodes to draw with an upper and a lower
	 * side (those in <code>ortho</code> and those with more than four edges),
	 * marks in <code>marked</code> the edges to keep straight (asked for, or
	 * with labels), and remembers the edges between two such nodes (see {@link #getGapEdges()}).
	 */
	void markSidesAndStraightEdges(LayoutGraph graph, y.layout.orthogonal.g.b.ShapeInfo info, EdgeMap marked, NodeMap ortho, EdgeMap pinned) {
		gap = graph.createEdgeMap();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			if (ortho.getBool(nc.node()) || nc.node().degree() > 4) {
				info.mark(nc.node());
			}
		}
		DataProvider labels = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			Object[] data = labels != null ? (Object[]) labels.get(e) : null;
			marked.setBool(e, (straight != null && straight.getBool(e)) || (data != null && data.length > 0));
			gap.setBool(e, info.isMarked(e.source()) && info.isMarked(e.target()));
		}
	}

	/** Returns the edges between two nodes with sides; they are preferred as the straight edge of a side. */
	EdgeMap getGapEdges() {
		return gap;
	}

	/** Gives the nodes enlarged for their labels their size back; their centres stay. */
	void restoreNodeSizes(LayoutGraph graph, NodeMap ortho) {
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			YDimension d = (YDimension) growth.get(v);
			if (d != null) {
				YPoint center = graph.getCenter(v);
				graph.setSize(v, graph.getWidth(v) - d.getWidth(), graph.getHeight(v) - d.getHeight());
				graph.setCenter(v, center);
				growth.set(v, null);
			}
		}
	}

	/** Releases the maps of the layout run. */
	void dispose(LayoutGraph graph) {
		graph.removeDataProvider(CoordinateWriter.NODE_SPACE_DPKEY);
		graph.disposeNodeMap(sizes);
		graph.disposeNodeMap(growth);
		if (gap != null) {
			graph.disposeEdgeMap(gap);
		}
	}
}
