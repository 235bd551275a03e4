package y.layout.orthogonal.shape;

import y.base.Edge;
import y.base.EdgeMap;
import y.layout.planar.PlanarInformation;
import y.layout.planar.SubdivisionHandler;

/**
 * Passes the values of some edge maps on to the new part of an edge when the
 * embedding splits the edge.
 */
class EdgeMapSubdivisionHandler implements SubdivisionHandler {
	private EdgeMap[] maps;

	EdgeMapSubdivisionHandler(PlanarInformation planar, EdgeMap a, EdgeMap b, EdgeMap c, EdgeMap d) {
		maps = new EdgeMap[]{a, b, c, d};
	}

	public void subdivide(Edge edge, Edge newEdge) {
		for (int i = 0; i < maps.length; i++) {
			maps[i].set(newEdge, maps[i].get(edge));
		}
	}
}
