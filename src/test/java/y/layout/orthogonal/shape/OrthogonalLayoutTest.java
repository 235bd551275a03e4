package y.layout.orthogonal.shape;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;

/** The jobs of the orthogonal layouter with shaped nodes. */
public class OrthogonalLayoutTest {
	/** The triangular prism (planar) and K5, as pairs of node indices. */
	public static final int[] PRISM = {0, 1, 1, 2, 2, 0, 0, 3, 1, 4, 2, 5, 3, 4, 4, 5, 5, 3};
	static final int[] K5 = {0, 1, 0, 2, 0, 3, 0, 4, 1, 2, 1, 3, 1, 4, 2, 3, 2, 4, 3, 4};

	/** A graph of nodes of size 30 x 20 at the given centres, with an edge a[i] -> a[i+1] for each pair. */
	public static DefaultLayoutGraph graph(double[] xy, int[] a) {
		DefaultLayoutGraph graph = new DefaultLayoutGraph();
		for (int i = 0; i < xy.length; i += 2) {
			Node v = graph.createNode();
			graph.setSize(v, 30, 20);
			graph.setCenter(v, xy[i], xy[i + 1]);
		}
		Node[] v = graph.getNodeArray();
		for (int i = 0; i < a.length; i += 2) {
			graph.createEdge(v[a[i]], v[a[i + 1]]);
		}
		return graph;
	}

	/** Node centres inside each other: a triangle in a triangle (the prism drawn planar). */
	public static final double[] NESTED = {0, 0, 200, 0, 100, 170, 60, 40, 140, 40, 100, 110};

	/**
	 * Asserts axis-parallel paths, centres on the grid of 25, no overlapping nodes,
	 * no edge through a node and, if asked, no crossing edges.
	 */
	static void assertOrthogonal(LayoutGraph graph, boolean noCrossings) {
		Node[] nodes = graph.getNodeArray();
		for (int i = 0; i < nodes.length; i++) {
			YPoint c = graph.getCenter(nodes[i]);
			assertTrue("on grid " + c, c.x % 25 == 0 && c.y % 25 == 0);
			for (int j = i + 1; j < nodes.length; j++) {
				assertFalse("overlap", YRectangle.intersects(graph.getRectangle(nodes[i]), graph.getRectangle(nodes[j])));
			}
		}
		Object[] all = new Object[0];
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			Object[] p = graph.getPathList(e).toArray();
			for (int k = 0; k + 1 < p.length; k++) {
				YPoint a = (YPoint) p[k];
				YPoint b = (YPoint) p[k + 1];
				assertTrue("axis-parallel " + e, a.x == b.x || a.y == b.y);
				for (int i = 0; i < nodes.length; i++) {
					YRectangle r = graph.getRectangle(nodes[i]);
					boolean end = nodes[i] == e.source() && k == 0 || nodes[i] == e.target() && k == p.length - 2;
					assertFalse("through node " + e, !end && Math.max(a.x, b.x) > r.x && Math.min(a.x, b.x) < r.x + r.width
							&& Math.max(a.y, b.y) > r.y && Math.min(a.y, b.y) < r.y + r.height);
				}
				Object[] more = Arrays.copyOf(all, all.length + 1);
				more[all.length] = new Object[]{e, a, b};
				all = more;
			}
		}
		for (int i = 0; noCrossings && i < all.length; i++) {
			for (int j = i + 1; j < all.length; j++) {
				Object[] s = (Object[]) all[i];
				Object[] t = (Object[]) all[j];
				YPoint a = (YPoint) s[1], b = (YPoint) s[2], c = (YPoint) t[1], d = (YPoint) t[2];
				assertFalse("crossing " + s[0] + " " + t[0],
						s[0] != t[0] && overlap(a.x, b.x, c.x, d.x) && overlap(a.y, b.y, c.y, d.y));
			}
		}
	}

	/** Whether two ranges share more than an end point (a point range: lies strictly inside). */
	private static boolean overlap(double a, double b, double c, double d) {
		double lo1 = Math.min(a, b), hi1 = Math.max(a, b), lo2 = Math.min(c, d), hi2 = Math.max(c, d);
		if (lo1 == hi1 && lo2 == hi2) {
			return lo1 == lo2;
		}
		return Math.max(lo1, lo2) < Math.min(hi1, hi2) || lo1 == hi1 && lo2 < lo1 && lo1 < hi2
				|| lo2 == hi2 && lo1 < lo2 && lo2 < hi1;
	}

	@Test
	public void layoutOfPlanarGraphAndK5() {
		DefaultLayoutGraph prism = graph(NESTED, PRISM);
		new OrthogonalShapeLayouter().doLayout(prism);
		assertOrthogonal(prism, true);

		DefaultLayoutGraph k5 = graph(new double[]{0, 0, 100, 0, 100, 100, 0, 100, 50, 50}, K5);
		new OrthogonalShapeLayouter().doLayout(k5);
		assertOrthogonal(k5, false);
		assertEquals(5, k5.N());
		assertEquals(10, k5.E());
	}

	/** The clockwise order of the other ends of the edges at v, from the least one on. */
	static String order(LayoutGraph graph, Node v) {
		YPoint c = graph.getCenter(v);
		int n = v.degree();
		double[] angle = new double[n];
		int[] other = new int[n];
		int k = 0;
		for (EdgeCursor ec = v.edges(); ec.ok(); ec.next(), k++) {
			Edge e = ec.edge();
			Object[] p = graph.getPathList(e).toArray();
			YPoint q = (YPoint) p[e.source() == v ? (c.equals(p[0]) ? 1 : 0) : p.length - (c.equals(p[p.length - 1]) ? 2 : 1)];
			angle[k] = Math.atan2(q.y - c.y, q.x - c.x);
			other[k] = e.opposite(v).index();
		}
		int[] seq = new int[n];
		int least = 0;
		for (int i = 0; i < n; i++) {
			int best = -1;
			for (int j = 0; j < n; j++) {
				if (angle[j] < Double.MAX_VALUE && (best < 0 || angle[j] < angle[best])) {
					best = j;
				}
			}
			seq[i] = other[best];
			angle[best] = Double.MAX_VALUE;
			least = seq[i] < seq[least] ? i : least;
		}
		String s = "";
		for (int i = 0; i < n; i++) {
			s += seq[(least + i) % n] + ",";
		}
		return s;
	}

	@Test
	public void drawingModeKeepsEmbedding() {
		DefaultLayoutGraph prism = graph(NESTED, PRISM);
		String[] before = new String[6];
		for (NodeCursor nc = prism.nodes(); nc.ok(); nc.next()) {
			before[nc.node().index()] = order(prism, nc.node());
		}
		OrthogonalShapeLayouter layouter = new OrthogonalShapeLayouter();
		layouter.setDrawingMode(true);
		layouter.doLayout(prism);
		assertOrthogonal(prism, true);
		for (NodeCursor nc = prism.nodes(); nc.ok(); nc.next()) {
			assertEquals(before[nc.node().index()], order(prism, nc.node()));
		}
	}

	@Test
	public void manyEdgesSelfLoopAndComponents() {
		// a node with seven edges, one with a self-loop, and a second component
		DefaultLayoutGraph graph = graph(new double[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9},
				new int[]{0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 1, 1, 8, 9});
		new OrthogonalShapeLayouter().doLayout(graph);
		assertOrthogonal(graph, true);
		assertTrue(graph.getWidth(graph.firstNode()) > 30 || graph.getHeight(graph.firstNode()) > 20);
		assertEquals(9, graph.E());
	}

	@Test
	public void drawingModeReleasesItsEdgeMaps() {
		DefaultLayoutGraph prism = graph(NESTED, PRISM);
		int maps = prism.getRegisteredEdgeMaps().length;
		OrthogonalShapeLayouter layouter = new OrthogonalShapeLayouter();
		layouter.setDrawingMode(true);
		layouter.doLayout(prism);
		assertEquals(maps, prism.getRegisteredEdgeMaps().length);
	}
}
