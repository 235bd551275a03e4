/*
 * Reads and writes XML-based GML, reusing GMLIOHandler's shared parser and encoder factories but
 * swapping in an XGMLTokenizer for reading and an XGMLEncoder for writing. Parsing goes through a
 * SAX InputSource, so the same parser callbacks serve both formats.
 */
package y.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;

import org.xml.sax.InputSource;

import y.io.gml.GMLEncoder;
import y.io.gml.GMLTokenizer;
import y.io.gml.ObjectEncoder;
import y.io.gml.XGMLEncoder;
import y.io.gml.XGMLTokenizer;
import y.util.D;
import y.view.Graph2D;

/**
 * Input/Output handler for the XGML file format.
 * See {@link GMLIOHandler}
 * for details about custom Parser and Encoder factories usage.
 */
public class XGMLIOHandler extends GMLIOHandler {
	public String getFileFormatString() {
		return "GML/XML Format";
	}

	public String getFileNameExtension() {
		return "xgml";
	}

	public void write(Graph2D graph, OutputStream os) throws IOException {
		PrintWriter pw = new PrintWriter(os);
		GMLEncoder encoder = new XGMLEncoder(pw);
		ObjectEncoder objectEncoder = getEncoderFactory().createGMLEncoder();

		D.bug(this, "saving in xgml format....");
		// The graph is encoded between the opening and closing of an xgml section, so that section
		// encloses all output.
		encoder.beginSection("xgml");
		objectEncoder.encode(graph, encoder);
		encoder.endSection();
		pw.flush();
	}

	protected void read(Graph2D graph, Reader reader) throws IOException {
		GMLTokenizer.Callback callback = getParserFactory().createGMLParser(graph);
		XGMLTokenizer p = new XGMLTokenizer(callback);

		p.parse(new InputSource(reader));
	}

	public void read(Graph2D graph, InputStream is) throws IOException {
		graph.firePreEvent();
		try {
			// Wrapping the byte stream rather than a reader leaves character decoding to the XML
			// parser.
			parseSource(graph, new InputSource(is));
		} finally {
			graph.firePostEvent();
		}
	}

	private void parseSource(Graph2D graph, InputSource is)
		throws IOException {
		GMLTokenizer.Callback callback = getParserFactory().
							createGMLParser(graph);

		XGMLTokenizer p = new XGMLTokenizer(callback);

		p.parse(is);
	}

	public void read(Graph2D graph, String fileName) throws IOException {
		// The stream is opened before the URL changes, so a missing file leaves the graph's URL
		// untouched.
		InputStream in = new FileInputStream(fileName);
		URL url = graph.getURL();
		graph.setURL(new File(fileName).toURL());
		try {
			// The stream overload fires the pre and post events, so this method does not fire them
			// itself.
			read(graph, in);
		} catch(IOException ioe) {
			graph.setURL(url);
			throw ioe;
		} finally {
			in.close();
		}
	}
}
