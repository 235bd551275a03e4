/*
 * Reads and writes GML graph files for a Graph2D, and converts colors to and from hexadecimal
 * strings. Reading gets a callback from the shared parser factory and runs a GMLTokenizer over the
 * characters, which passes what it reads to that callback. Writing gets an object encoder from the
 * shared encoder factory and has it emit the graph through a GMLEncoder. Both factories are
 * static, created lazily on first use and shared by every instance and subclass, so replacing one
 * affects all later reads and writes. decodeColor keeps a small, equally static most-recently-used
 * list of Color objects.
 */
package y.io;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;

import y.base.ListCell;
import y.base.YList;
import y.io.gml.DefaultHierarchicParserFactory;
import y.io.gml.EncoderFactory;
import y.io.gml.GMLEncoder;
import y.io.gml.GMLTokenizer;
import y.io.gml.HierarchicGraphEncoderFactory;
import y.io.gml.ObjectEncoder;
import y.io.gml.ParserFactory;
import y.util.D;
import y.view.Graph2D;

/**
 * Input/Output handler for the GML file format.
 * This handler can be configured by specifying a custom
 * {@link y.io.gml.ParserFactory ParserFactory}/{@link y.io.gml.EncoderFactory EncoderFactory}.
 * See the respective setters in this class.
 */
public class GMLIOHandler extends IOHandler {
	/**
	 * Most-recently-used Color cache for decodeColor, seeded with six standard colors by the
	 * static block and capped at MAX_CACHED_COLORS entries; the front holds the latest hit.
	 */
	private static YList recentColors = new YList();
	/**
	 * Both factories stay null until first requested; a setter may put null back, in which case
	 * the getter recreates the default.
	 */
	private static ParserFactory parserFactory;
	private static EncoderFactory encoderFactory;

	public String getFileFormatString() {
		return "GML Format";
	}

	public String getFileNameExtension() {
		return "gml";
	}

	public void read(Graph2D graph, InputStream is) throws IOException {
		// Pre and post events bracket the whole parse; the Reader overload is called rather than
		// another public read, so the events fire only once.
		graph.firePreEvent();
		try {
			read(graph, new InputStreamReader(is));
		} finally {
			graph.firePostEvent();
		}
	}

	public void read(Graph2D graph, String fileName) throws IOException {
		Reader fr = new FileReader(fileName);
		graph.firePreEvent();

		// The previous URL is kept so it can be put back if parsing fails; on success the graph
		// keeps the file's URL.
		URL url = graph.getURL();
		graph.setURL(new File(fileName).toURL());
		try {
			read(graph, fr);
		} catch(IOException ioe) {
			graph.setURL(url);
			throw ioe;
		} finally {
			// Runs on success and failure alike, so the file is always closed and every pre event
			// gets its post event.
			fr.close();
			graph.firePostEvent();
		}
	}

	protected void read(Graph2D graph, Reader reader) throws IOException {
		// A fresh callback is created for each read and bound to the target graph.
		GMLTokenizer.Callback callback = getParserFactory().createGMLParser(graph);
		new GMLTokenizer(callback).parse(reader);
	}

	/**
	 * Returns the ParserFactory used in this class.
	 * @see	y.io.gml.ParserFactory
	 * @see y.io.gml.GMLTokenizer
	 */
	public synchronized static ParserFactory getParserFactory() {
		if (parserFactory == null) {
			parserFactory = new DefaultHierarchicParserFactory();
		}
		return parserFactory;
	}

	/**
	 * Sets the ParserFactory used in this class.
	 * @see	y.io.gml.ParserFactory
	 * @see y.io.gml.GMLTokenizer
	 */
	public synchronized static void setParserFactory(ParserFactory factory) {
		parserFactory = factory;
	}

	/**
	 * Returns the EncoderFactory used in this class.
	 * @see	y.io.gml.EncoderFactory
	 * @see y.io.gml.GMLEncoder
	 */
	public synchronized static EncoderFactory getEncoderFactory() {
		if (encoderFactory == null) {
			encoderFactory = new HierarchicGraphEncoderFactory();
		}
		return encoderFactory;
	}

	/**
	 * Sets the EncoderFactory used in this class.
	 * @see	y.io.gml.EncoderFactory
	 * @see y.io.gml.GMLEncoder
	 */
	public synchronized static void setEncoderFactory(EncoderFactory factory) {
		encoderFactory = factory;
	}

	public void write(Graph2D graph, OutputStream os) throws IOException {
		PrintWriter pw = new PrintWriter(os);
		GMLEncoder encoder = new GMLEncoder(pw);
		ObjectEncoder objectEncoder = getEncoderFactory().createGMLEncoder();

		D.bug(this, "saving in gml format....");
		objectEncoder.encode(graph, encoder);
		// PrintWriter buffers the text, so flush pushes it to the stream; the stream itself is
		// left open for the caller.
		pw.flush();
	}

	/**
	 * Produces #RRGGBB in uppercase hex and appends AA only when the color is not fully opaque;
	 * for example Color(10, 0, 255, 128) yields #0A00FF80 and opaque red yields #FF0000.
	 */
	public static String convertColor(Color c) {
		StringBuffer hex = new StringBuffer(9);
		hex.append('#');

		String h = Integer.toHexString(c.getRed()).toUpperCase();
		// Pads single-digit components with a leading zero, so 10 becomes 0A rather than A and
		// every component takes two characters.
		for (int i = 2 - h.length(); i > 0; --i) {
			hex.append('0');
		}
		hex.append(h);
		
		h = Integer.toHexString(c.getGreen()).toUpperCase();
		for (int i = 2 - h.length(); i > 0; --i) {
			hex.append('0');
		}
		hex.append(h);
		
		h = Integer.toHexString(c.getBlue()).toUpperCase();
		for (int i = 2 - h.length(); i > 0; --i) {
			hex.append('0');
		}
		hex.append(h);
		
		if (c.getAlpha() != 255) {
			h = Integer.toHexString(c.getAlpha()).toUpperCase();
			for (int i = 2 - h.length(); i > 0; --i) {
				hex.append('0');
			}
			hex.append(h);
		}
		return hex.toString();
	}

	private static final int MAX_CACHED_COLORS = 32;

	/**
	 * Inverse of convertColor; any string that does not start with '#' yields black.
	 */
	public static synchronized Color decodeColor(String s) {
		if(s.length() < 1 || s.charAt(0) != '#') {
			return Color.black;
		}

		int rgb;
		// Eight-digit form: the first six digits are RGB and the rest is alpha moved into the top
		// byte, so #FF000080 gives 0x80FF0000.
		if(s.length() > 7) {
			rgb = Integer.parseInt(s.substring(1, 7), 16)
				+ ((Integer.parseInt(s.substring(7), 16) & 0xff) << 24);
		} else {
			// Six-digit form: subtracting 0x01000000 wraps 0x00RRGGBB to 0xFFRRGGBB, i.e. full
			// alpha; #FF0000 gives 0xFFFF0000.
			rgb = Integer.parseInt(s.substring(1), 16) - 0x01000000;
		}

		// avoid allocating new color instances by storing recently used instances...
		for(ListCell cell = recentColors.firstCell(); cell != null; cell = cell.succ()) {
			Color color = (Color) cell.getInfo();
			// A match needs equal RGB and alpha; the hit's cell moves to the front so frequently
			// used colors stay cached.
			if(color.getRGB() == rgb) {
				recentColors.removeCell(cell);
				recentColors.addFirstCell(cell);
				return color;
			}
		}

		// The second argument makes Color take the top byte as alpha instead of forcing the color
		// opaque.
		Color color = new Color(rgb, true);
		// With 32 entries the color at the tail, the least recently used, is dropped and the new
		// one goes to the front.
		if(recentColors.size() >= MAX_CACHED_COLORS) {
			// reuse last cell...
			ListCell cell = recentColors.lastCell();
			recentColors.removeCell(cell);
			cell.setInfo(color);
			recentColors.addFirstCell(cell);
		} else {
			recentColors.addFirst(color);
		}
		return color;
	}

	static {
		// Seeds the cache so these colors are found without allocation from the first decode on.
		recentColors.add(Color.black);
		recentColors.add(Color.red);
		recentColors.add(Color.blue);
		recentColors.add(Color.yellow);
		recentColors.add(Color.green);
		recentColors.add(Color.white);
	}
}
