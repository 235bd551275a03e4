package y.layout.orthogonal.shape;

import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;

/**
 * Derives, for the nodes whose edges go to an upper and a lower side, the
 * angles between their out edges from the directions in which the preset
 * shapes leave them.
 */
class SideAngleCalculator {
	private static final String DIRECTIONS = "^>_<";

	private y.layout.orthogonal.c.OrthogonalRepresentation og;
	private y.layout.orthogonal.g.b.ShapeInfo info;

	void setRepresentation(y.layout.orthogonal.c.OrthogonalRepresentation graph) {
		this.og = graph;
	}

	void setShapeInfo(y.layout.orthogonal.g.b.ShapeInfo info) {
		this.info = info;
	}

	/**
	 * Stores in <code>sideMap</code> an int array of the angles (in right angles,
	 * in the order of the out edges) for every node with sides whose out edges
	 * all have preset shapes that turn round the node once.
	 */
	void computeAngles(NodeMap sideMap) {
		for (NodeCursor nc = og.getGraph().nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			if (info.getFirstUpperEdge(v) == null && info.getFirstLowerEdge(v) == null) {
				continue;
			}
			int[] a = new int[v.outDegree()];
			int sum = 0;
			int j = 0;
			for (Edge e = v.firstOutEdge(); e != null && sum >= 0; e = e.nextOutEdge(), j++) {
				String s = og.getShape(e);
				String t = og.getShape(og.getPlanarInformation().cyclicNextEdge(e));
				if (s == null || t == null) {
					sum = -1;
				} else {
					a[j] = (DIRECTIONS.indexOf(t.charAt(0)) - DIRECTIONS.indexOf(s.charAt(0)) + 4) % 4;
					sum += a[j];
				}
			}
			if (a.length == 1 && sum == 0) {
				a[0] = sum = 4;
			}
			if (sum == 4) {
				sideMap.set(v, a);
			}
		}
	}
}
