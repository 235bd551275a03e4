/*
 * Reads and writes TGF text, where lines of node index and label come first, a lone '#' line
 * follows, and edge lines of source index, target index and an optional label come last. The read
 * and write helpers wrap the handler around UTF-8 byte streams. Expected output uses the platform
 * line separator, because the writer ends every line with it. The tests cover undeclared indices,
 * self-loops, label switches and a '#' inside a label.
 */
package y.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import y.base.Edge;
import y.view.Graph2D;

/** TGF files. */
public class TGFIOHandlerTest {
	/**
	 * The writer ends each line with this platform separator, so expected texts are built with it.
	 */
	private static final String SEP = System.getProperty("line.separator");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static Graph2D read(TGFIOHandler handler, String text) throws IOException {
		Graph2D g = new Graph2D();
		handler.read(g, new ByteArrayInputStream(text.getBytes("UTF-8")));
		return g;
	}

	static String write(TGFIOHandler handler, Graph2D g) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		handler.write(g, out);
		return out.toString("UTF-8");
	}

	@Test
	public void readsFileAndWritesItBack() throws IOException {
		File in = tmp.newFile("in.tgf");
		Files.write(in.toPath(), "1 A\n2 B\n#\n1 2\n".getBytes("UTF-8"));
		TGFIOHandler handler = new TGFIOHandler();
		Graph2D g = new Graph2D();
		handler.read(g, in.getPath());
		assertEquals(2, g.N());
		assertEquals(1, g.E());
		assertEquals("A", g.getLabelText(g.firstNode()));
		assertEquals("B", g.getLabelText(g.lastNode()));
		assertSame(g.firstNode(), g.firstEdge().source());
		assertSame(g.lastNode(), g.firstEdge().target());

		File out = new File(tmp.getRoot(), "out.tgf");
		handler.write(g, out.getPath());
		// Writing reproduces the input exactly, with only the line endings changed to the platform
		// separator.
		assertEquals("1 A" + SEP + "2 B" + SEP + "#" + SEP + "1 2" + SEP,
				new String(Files.readAllBytes(out.toPath()), "UTF-8"));
		// Writing to a file path sets the graph's URL to that file.
		assertEquals(out.toURI().toURL(), g.getURL());
	}

	@Test
	public void undeclaredIndexMakesLabelledNodeAndSingleIndexMakesSelfLoop() throws IOException {
		// Index 7 is never declared, so reading creates a node labelled "7". The line holding only
		// "7" becomes a self-loop on that node.
		Graph2D g = read(new TGFIOHandler(), "1 A\n#\n1 7\n7\n");
		assertEquals(2, g.N());
		assertEquals("7", g.getLabelText(g.lastNode()));
		Edge loop = g.lastEdge();
		assertSame(g.lastNode(), loop.source());
		assertSame(g.lastNode(), loop.target());
		// without '#', all lines are edges
		assertEquals(3, read(new TGFIOHandler(), "1 2\n2 3\n").N());
	}

	@Test
	public void labelOptions() throws IOException {
		TGFIOHandler handler = new TGFIOHandler();
		String text = "1 A\n2 B\n#\n1 2 heavy load\n";
		Graph2D g = read(handler, text);
		// Edge labels are ignored by default, so the edge's label stays empty.
		assertEquals("", g.getLabelText(g.firstEdge()));
		handler.setIgnoreEdgeLabels(false);
		g = read(handler, text);
		assertEquals("heavy load", g.getLabelText(g.firstEdge()));
		assertTrue(write(handler, g).endsWith("1 2 heavy load" + SEP));
		handler.setIgnoreNodeLabels(true);
		// With node labels ignored, each node line holds only its index, while edge labels are
		// still written.
		assertEquals("1" + SEP + "2" + SEP + "#" + SEP + "1 2 heavy load" + SEP, write(handler, g));
	}

	@Test
	public void hashInsideANodeLabelDoesNotEndTheNodeList() throws IOException {
		// "C#" does not end the node list; the test expects only the line holding a lone '#' to
		// switch to edges.
		Graph2D g = read(new TGFIOHandler(), "1 C#\n2 B\n#\n1 2\n");
		assertEquals(2, g.N());
		assertEquals(1, g.E());
		assertEquals("C#", g.getLabelText(g.firstNode()));
	}
}
