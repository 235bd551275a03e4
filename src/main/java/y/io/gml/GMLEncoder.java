package y.io.gml;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;

/**
 * Writes GML text: one <code>key value</code> pair a line, sections as
 * <code>key [ ... ]</code>, indented by one tab a level. Strings are quoted;
 * '"', '&amp;' and non-ASCII characters in them are written as entities.
 */
public class GMLEncoder {
	private Writer writer;
	private int level;
	private String lineSeparator;

	public GMLEncoder(Writer writer) {
		this.writer = writer;
		lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$
	}

	/** Opens a section; the following attributes belong to it until {@link #endSection()}. */
	public void beginSection(String name) throws IOException {
		writeIndentation();
		writer.write(name);
		writer.write(" ["); //$NON-NLS-1$
		writer.write(lineSeparator);
		level++;
	}

	/** Closes the most recently opened section. */
	public void endSection() throws IOException {
		level--;
		writeIndentation();
		writer.write(']');
		writer.write(lineSeparator);
	}

	public void addAttribute(String key, int value) throws IOException {
		writeAttribute(key, Integer.toString(value));
	}

	public void addAttribute(String key, double value) throws IOException {
		writeAttribute(key, Double.toString(value));
	}

	/** Writes a boolean as 1 or 0. */
	public void addAttribute(String key, boolean value) throws IOException {
		addAttribute(key, value ? 1 : 0);
	}

	/** Writes a quoted string. */
	public void addAttribute(String key, String value) throws IOException {
		StringBuffer sb = new StringBuffer(value.length() + 2);
		sb.append('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"') {
				sb.append("&quot;"); //$NON-NLS-1$
			} else if (c == '&') {
				sb.append("&amp;"); //$NON-NLS-1$
			} else if (c > 127) {
				sb.append("&#").append((int) c).append(';'); //$NON-NLS-1$
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
		writeAttribute(key, sb.toString());
	}

	/** Writes an Integer or a Long in the int range as int, any other number as double. */
	public void addAttribute(String key, Number value) throws IOException {
		if ((value instanceof Integer) || (value instanceof Long) && value.longValue() == value.intValue()) {
			addAttribute(key, value.intValue());
		} else {
			addAttribute(key, value.doubleValue());
		}
	}

	/**
	 * Writes numbers, booleans and strings as such, a collection as a section,
	 * anything else as its string; <code>null</code> is not written.
	 */
	public void addAttribute(String key, Object value) throws IOException {
		if (value instanceof Number) {
			addAttribute(key, (Number) value);
		} else if (value instanceof Boolean) {
			addAttribute(key, ((Boolean) value).booleanValue());
		} else if (value instanceof Collection) {
			addAttributes(key, "item", (Collection) value); //$NON-NLS-1$
		} else if (value != null) {
			addAttribute(key, value.toString());
		}
	}

	/** Writes the values as a section of the given key, each under the item key. */
	public void addAttributes(String key, String itemKey, Collection values) throws IOException {
		beginSection(key);
		for (Iterator it = values.iterator(); it.hasNext();) {
			addAttribute(itemKey, it.next());
		}
		endSection();
	}

	/** Writes one line <code>key value</code>; the value is written as given. */
	protected void writeAttribute(String key, String value) throws IOException {
		writeIndentation();
		writer.write(key);
		writer.write('\t');
		writer.write(value);
		writer.write(lineSeparator);
	}

	/** Writes one tab for each open section, as {@link #getLevel()} counts them. */
	protected void writeIndentation() throws IOException {
		for (int i = getLevel(); i > 0; i--) {
			writer.write('\t');
		}
	}

	/** Returns the number of open sections. */
	public int getLevel() {
		return level;
	}
}
