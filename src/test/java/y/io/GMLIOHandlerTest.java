/*
 * Checks that a graph written by the GML and XGML handlers reads back with the same geometry, fill
 * colour, line types, shapes, labels, grouping and edge bends. It also checks that failed reads
 * leave the graph's URL unchanged and close every pre event with a post event. sample builds the
 * fixture graph and roundTrip writes a graph into a byte buffer and reads it back into a fresh
 * Graph2D. assertSameGraph then compares the two graphs node by node and edge by edge in cursor
 * order. The buffer handed to roundTrip stays with the caller, so a test can inspect the written
 * text afterwards.
 */
package y.io;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import y.base.EdgeCursor;
import y.base.GraphEvent;
import y.base.GraphListener;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.view.EdgeRealizer;
import y.view.GenericNodeRealizer;
import y.view.Graph2D;
import y.view.LineType;
import y.view.NodeLabel;
import y.view.NodeRealizer;
import y.view.ShapeNodeRealizer;
import y.view.hierarchy.HierarchyManager;

/** GML and XGML round trips. */
public class GMLIOHandlerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Two shaped, coloured, labelled nodes, an edge with a bend, and a group node holding one of them. */
	static Graph2D sample() {
		Graph2D g = new Graph2D();
		Node a = g.createNode(50, 60, 40, 30, "A");
		ShapeNodeRealizer ra = (ShapeNodeRealizer) g.getRealizer(a);
		ra.setShapeType(ShapeNodeRealizer.DIAMOND);
		// The alpha of 128 makes the colour comparison cover the transparency channel as well as
		// the RGB values.
		ra.setFillColor(new Color(10, 20, 30, 128));
		ra.getLabel().setModel(NodeLabel.SANDWICH);
		ra.getLabel().setPosition(NodeLabel.S);
		// This label holds an ampersand, double quotes and an accented letter, all of which need
		// escaping in GML strings and in XML text.
		Node b = g.createNode(250, 60, 60, 20, "B & \"b\" \u00e9");
		g.getRealizer(b).setLineType(LineType.getLineType(3, LineType.DOTTED_STYLE));
		Node group = g.createNode(250, 80, 100, 80, "G");
		// The group node makes b its child, so exactly one node in the sample has a non-null
		// parent for the hierarchy comparison.
		new HierarchyManager(g).groupSubgraph(new NodeList(b), group);
		EdgeRealizer er = g.getRealizer(g.createEdge(a, b));
		er.appendBend(150, 10);
		er.setLineType(LineType.getLineType(2, LineType.DASHED_STYLE));
		er.setLineColor(Color.red);
		er.setLabelText("e1");
		return g;
	}

	static void assertSameGraph(Graph2D g, Graph2D h) {
		assertEquals(g.N(), h.N());
		assertEquals(g.E(), h.E());
		// Both cursors advance together and match nodes by position, which works only because
		// reading keeps node order. The equal counts asserted above make both cursors run out at
		// the same time.
		for (NodeCursor nc = g.nodes(), hc = h.nodes(); nc.ok(); nc.next(), hc.next()) {
			NodeRealizer r = g.getRealizer(nc.node());
			NodeRealizer s = h.getRealizer(hc.node());
			assertEquals(r.getCenterX(), s.getCenterX(), 1e-3);
			assertEquals(r.getCenterY(), s.getCenterY(), 1e-3);
			assertEquals(r.getWidth(), s.getWidth(), 1e-3);
			assertEquals(r.getHeight(), s.getHeight(), 1e-3);
			assertEquals(r.getFillColor(), s.getFillColor());
			assertEquals(r.getLineType(), s.getLineType());
			// The casts assume every node in both graphs has a ShapeNodeRealizer, which holds for
			// the sample's default nodes, as the cast in sample shows.
			assertEquals(((ShapeNodeRealizer) r).getShapeType(), ((ShapeNodeRealizer) s).getShapeType());
			assertEquals(r.getLabelText(), s.getLabelText());
			assertEquals(r.getLabel().getModel(), s.getLabel().getModel());
			assertEquals(r.getLabel().getPosition(), s.getLabel().getPosition());
			assertEquals(g.getHierarchyManager().isGroupNode(nc.node()), h.getHierarchyManager().isGroupNode(hc.node()));
			// The parents belong to different graphs, so they are compared through their string
			// form, and a missing parent becomes "null" on both sides.
			assertEquals(String.valueOf(g.getHierarchyManager().getParentNode(nc.node())),
					String.valueOf(h.getHierarchyManager().getParentNode(hc.node())));
		}
		for (EdgeCursor ec = g.edges(), hc = h.edges(); ec.ok(); ec.next(), hc.next()) {
			assertEquals(String.valueOf(ec.edge()), String.valueOf(hc.edge()));
			EdgeRealizer r = g.getRealizer(ec.edge());
			EdgeRealizer s = h.getRealizer(hc.edge());
			assertEquals(r.bendCount(), s.bendCount());
			// getBend(0) needs at least one bend; the sample's only edge has exactly one, and the
			// bend count is compared just before.
			assertEquals(r.getBend(0).getX(), s.getBend(0).getX(), 1e-9);
			assertEquals(r.getBend(0).getY(), s.getBend(0).getY(), 1e-9);
			assertEquals(r.getLineType(), s.getLineType());
			assertEquals(r.getLineColor(), s.getLineColor());
			assertEquals(r.getLabelText(), s.getLabelText());
		}
	}

	/**
	 * The handler writes into the caller's buffer, and the reading side parses a copy of its
	 * bytes.
	 */
	static Graph2D roundTrip(GMLIOHandler handler, Graph2D g, ByteArrayOutputStream out) throws IOException {
		handler.write(g, out);
		Graph2D h = new Graph2D();
		handler.read(h, new ByteArrayInputStream(out.toByteArray()));
		return h;
	}

	@Test
	public void gmlRoundTrip() throws IOException {
		Graph2D g = sample();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertSameGraph(g, roundTrip(new GMLIOHandler(), g, out));
		// GML output opens with the top-level graph list.
		assertTrue(out.toString("UTF-8").startsWith("graph ["));
	}

	@Test
	public void xgmlRoundTripWritesWellFormedXml() throws Exception {
		Graph2D g = sample();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertSameGraph(g, roundTrip(new XGMLIOHandler(), g, out));
		// A DOM parser throws on XGML output that is not well-formed XML, and the root must be a
		// section named xgml.
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
		assertEquals("section", root.getTagName());
		assertEquals("xgml", root.getAttribute("name"));
	}

	@Test
	public void genericRealizerWithTheDefaultConfigurationRoundTrips() throws IOException {
		Graph2D g = new Graph2D();
		// The default realizer is set before createNode, so the new node gets a
		// GenericNodeRealizer.
		g.setDefaultNodeRealizer(new GenericNodeRealizer());
		g.createNode(10, 20, "N");
		Graph2D h = roundTrip(new GMLIOHandler(), g, new ByteArrayOutputStream());
		GenericNodeRealizer r = (GenericNodeRealizer) h.getRealizer(h.firstNode());
		assertEquals(GenericNodeRealizer.DEFAULT_CONFIGURATION, r.getConfiguration());
		// The node read back must keep the centre y of 20 given at creation.
		assertEquals(20, r.getCenterY(), 1e-3);
	}

	@Test
	public void xgmlKeepsCharactersBeyondTheBasicPlane() throws IOException {
		Graph2D g = new Graph2D();
		// The surrogate pair encodes one character outside the Basic Multilingual Plane, and it
		// must survive XML writing and reading as the same two chars.
		g.createNode(0, 0, "a\uD83D\uDE00b");
		Graph2D h = roundTrip(new XGMLIOHandler(), g, new ByteArrayOutputStream());
		assertEquals("a\uD83D\uDE00b", h.getLabelText(h.firstNode()));
	}

	@Test
	public void failedReadsKeepTheUrlAndCloseEveryPreEvent() throws IOException {
		Graph2D g = new Graph2D();
		// The counter sits in a one-element array so the anonymous listener can change it. Each
		// PRE_EVENT adds one and each POST_EVENT subtracts one, so zero means every pre event was
		// closed.
		final int[] open = new int[1];
		g.addGraphListener(new GraphListener() {
			public void onGraphEvent(GraphEvent e) {
				if (e.getType() == GraphEvent.PRE_EVENT) {
					open[0]++;
				} else if (e.getType() == GraphEvent.POST_EVENT) {
					open[0]--;
				}
			}
		});
		// An existing file's URL is set first so the test can check that a failed read does not
		// replace it.
		URL url = tmp.newFile("old.gml").toURI().toURL();
		g.setURL(url);
		try {
			// This path does not exist, so the read must throw before the URL changes.
			new GMLIOHandler().read(g, tmp.getRoot().getPath() + "/missing.gml");
			fail();
		} catch (IOException expected) {
		}
		assertEquals(url, g.getURL());
		assertEquals(0, open[0]);
		try {
			// This text opens a list that is never closed.
			new GMLIOHandler().read(g, new ByteArrayInputStream("graph [".getBytes("UTF-8")));
			fail();
		} catch (IOException expected) {
		}
		assertEquals(0, open[0]);
		try {
			// This XGML text opens a section element that is never closed.
			new XGMLIOHandler().read(g, new ByteArrayInputStream("<section name=\"xgml\">".getBytes("UTF-8")));
			fail();
		} catch (IOException expected) {
		}
		assertEquals(0, open[0]);
	}
}
