package y.io.gml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads GML text and reports what it reads to a {@link Callback}. GML is a
 * sequence of <code>key value</code> pairs separated by white space. A key is a
 * word; a value is an integer, a real, a double-quoted string or a list
 * <code>[ ... ]</code> of further pairs, nested to any depth. Integers reach
 * the callback as Integer, reals as Double and strings as String, with the
 * entities <code>&amp;quot;</code>, <code>&amp;amp;</code>, <code>&amp;lt;</code>,
 * <code>&amp;gt;</code> and <code>&amp;#n;</code> decoded. Outside strings a
 * '#' starts a comment that runs to the end of the line.
 */
public class GMLTokenizer {
	/**
	 * Receives what a tokenizer reads.
	 */
	public interface Callback {
		/** A list value <code>key [</code> begins. */
		void beginScope(String key);

		/** The innermost list ends. */
		void endScope();

		/** A pair with an Integer, Double or String value was read. */
		void attribute(String key, Object value);
	}

	private static final String OPEN = "["; //$NON-NLS-1$
	private static final String CLOSE = "]"; //$NON-NLS-1$

	private final Callback callback;
	private Reader reader;
	private int c;
	private int line;
	private boolean quoted;

	public GMLTokenizer(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Reads the whole text and reports it to the callback.
	 * @throws IOException if the text is not well-formed GML
	 */
	public void parse(Reader in) throws IOException {
		reader = new BufferedReader(in);
		line = 1;
		c = reader.read();
		int depth = 0;
		for (String key = next(); key != null; key = next()) {
			if (key == CLOSE) {
				if (depth == 0) {
					throw error("unmatched ]"); //$NON-NLS-1$
				}
				depth--;
				callback.endScope();
				continue;
			}
			if (quoted || key == OPEN) {
				throw error("key expected, found " + key); //$NON-NLS-1$
			}
			String value = next();
			if (value == null || value == CLOSE) {
				throw error("value expected after " + key); //$NON-NLS-1$
			}
			if (value == OPEN) {
				depth++;
				callback.beginScope(key);
			} else {
				callback.attribute(key, quoted ? value : toNumber(value));
			}
		}
		if (depth > 0) {
			throw error("missing ]"); //$NON-NLS-1$
		}
	}

	private IOException error(String message) {
		return new IOException("GML line " + line + ": " + message); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void read() throws IOException {
		if (c == '\n') {
			line++;
		}
		c = reader.read();
	}

	/** Returns the next word, string, OPEN or CLOSE, or null at the end. */
	private String next() throws IOException {
		while (true) {
			while (c >= 0 && Character.isWhitespace((char) c)) {
				read();
			}
			if (c != '#') {
				break;
			}
			while (c >= 0 && c != '\n') {
				read();
			}
		}
		quoted = false;
		if (c < 0) {
			return null;
		} else if (c == '[' || c == ']') {
			String s = c == '[' ? OPEN : CLOSE;
			read();
			return s;
		}
		StringBuffer sb = new StringBuffer();
		if (c == '"') {
			quoted = true;
			for (read(); c != '"'; read()) {
				if (c < 0) {
					throw error("unterminated string"); //$NON-NLS-1$
				}
				sb.append((char) c);
			}
			read();
			return decode(sb);
		}
		while (c >= 0 && !Character.isWhitespace((char) c) && c != '[' && c != ']' && c != '"') {
			sb.append((char) c);
			read();
		}
		return sb.toString();
	}

	/** Returns the word as Integer or Double, or itself if it is no number. */
	private static Object toNumber(String word) {
		try {
			return Integer.valueOf(word);
		} catch (NumberFormatException e) {
			try {
				return Double.valueOf(word);
			} catch (NumberFormatException e2) {
				return word;
			}
		}
	}

	private static String decode(StringBuffer sb) {
		int amp = sb.indexOf("&"); //$NON-NLS-1$
		while (amp >= 0) {
			int end = sb.indexOf(";", amp); //$NON-NLS-1$
			if (end < 0) {
				break;
			}
			String name = sb.substring(amp + 1, end);
			String s = null;
			if (name.equals("quot")) s = "\""; //$NON-NLS-1$ //$NON-NLS-2$
			else if (name.equals("amp")) s = "&"; //$NON-NLS-1$ //$NON-NLS-2$
			else if (name.equals("lt")) s = "<"; //$NON-NLS-1$ //$NON-NLS-2$
			else if (name.equals("gt")) s = ">"; //$NON-NLS-1$ //$NON-NLS-2$
			else if (name.startsWith("#")) { //$NON-NLS-1$
				try {
					s = String.valueOf((char) (name.startsWith("#x") //$NON-NLS-1$
							? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1))));
				} catch (NumberFormatException e) {
					// not an entity: kept as it is
				}
			}
			if (s != null) {
				sb.replace(amp, end + 1, s);
			}
			amp = sb.indexOf("&", amp + 1); //$NON-NLS-1$
		}
		return sb.toString();
	}
}
