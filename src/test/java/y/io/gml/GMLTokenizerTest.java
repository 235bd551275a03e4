/*
 * Feeds GML and XGML text to their tokenizers through a Recorder. The Recorder writes each
 * beginScope, endScope and attribute callback as text, so a whole parse compares as one string.
 * The expected strings show the typing rules: whole numbers arrive as Integer, decimals as Double
 * and quoted text as String with entities decoded. A last test writes longs through both encoders
 * and reads them back.
 */
package y.io.gml;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;
import org.xml.sax.InputSource;

/** The GML syntax the GML job rests on, and the same callbacks from XGML. */
public class GMLTokenizerTest {
	/** Records the callbacks as text: "key[", "]", "key=value:Type". */
	static class Recorder implements GMLTokenizer.Callback {
		/**
		 * Every entry appends a trailing space, so the expected strings end with a space.
		 */
		final StringBuffer sb = new StringBuffer();

		public void beginScope(String key) {
			sb.append(key).append("[ ");
		}

		public void endScope() {
			sb.append("] ");
		}

		public void attribute(String key, Object value) {
			// The value's simple class name is appended to show which Java type the tokenizer
			// chose.
			sb.append(key).append('=').append(value).append(':').append(value.getClass().getSimpleName()).append(' ');
		}
	}

	static String parse(String gml) throws IOException {
		Recorder r = new Recorder();
		new GMLTokenizer(r).parse(new StringReader(gml));
		return r.sb.toString();
	}

	@Test
	public void readsTypedValuesNestedListsAndSkipsComments() throws IOException {
		// The expected text shows comment lines skipped, -3 read as Integer, the newline kept
		// inside the string, and &quot;, &amp; and &#35; decoded to the characters ", & and #.
		assertEquals("Creator=y:String graph[ a=-3:Integer b=1.0E-7:Double c[ d[ ] ] "
				+ "s=two\nlines \"&#:String ] ",
				parse("# comment\nCreator \"y\"\ngraph [\n  a -3 b 1.0E-7\n# another\n  c [ d [ ] ]\n"
						+ "  s \"two\nlines &quot;&amp;&#35;\"\n]\n"));
	}

	@Test
	public void rejectsBrokenText() {
		// The cases are, in order, an unclosed list, a stray closing bracket, a key without a
		// value, a quoted key and an unterminated string.
		String[] broken = {"graph [ a 1", "a 1 ]", "a", "\"k\" 1", "s \"open"};
		for (int i = 0; i < broken.length; i++) {
			try {
				parse(broken[i]);
				fail(broken[i]);
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void xgmlGivesTheSameCallbacksWithoutTheOuterSection() throws IOException {
		Recorder r = new Recorder();
		new XGMLTokenizer(r).parse(new InputSource(new StringReader("<?xml version=\"1.0\"?>\n"
				+ "<section name=\"xgml\"><section name=\"graph\"><attribute key=\"a\" type=\"int\">-3</attribute>"
				+ "<attribute key=\"b\" type=\"double\">0.5</attribute><attribute key=\"t\" type=\"boolean\">true</attribute>"
				+ "<attribute key=\"s\" type=\"String\">&lt;&#xe9;</attribute><attribute key=\"n\"/></section></section>")));
		// The outer xgml section gives no callback, and the attribute n, which has no type or
		// value, gives none either.
		assertEquals("graph[ a=-3:Integer b=0.5:Double t=true:Boolean s=<\u00e9:String ] ", r.sb.toString());
	}

	@Test
	public void encodersKeepLongsBeyondTheIntRange() throws IOException {
		// The value 1.7e12 is above Integer.MAX_VALUE (2147483647). Both encoders write it so that
		// it reads back as the Double 1.7E12, while the long -3 fits and reads back as an Integer.
		Number big = new Long(1700000000000L);
		StringWriter gml = new StringWriter();
		new GMLEncoder(gml).addAttribute("t", big);
		assertEquals("t=1.7E12:Double ", parse(gml.toString()));
		StringWriter xgml = new StringWriter();
		XGMLEncoder encoder = new XGMLEncoder(xgml);
		encoder.beginSection("xgml");
		encoder.addAttribute("t", big);
		encoder.addAttribute("i", new Long(-3));
		encoder.endSection();
		Recorder r = new Recorder();
		new XGMLTokenizer(r).parse(new InputSource(new StringReader(xgml.toString())));
		assertEquals("t=1.7E12:Double i=-3:Integer ", r.sb.toString());
	}
}
