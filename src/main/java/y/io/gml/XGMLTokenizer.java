package y.io.gml;

import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the XML form of GML that {@link XGMLEncoder} writes and reports it to a
 * {@link GMLTokenizer.Callback} as GMLTokenizer would: each
 * <code>&lt;section name="key"&gt;</code> is a list, each
 * <code>&lt;attribute key="key" type="int|double|boolean|String"&gt;</code> a pair
 * whose value is an Integer, Double, Boolean or String. The outermost section
 * (<code>xgml</code>) is not reported, and attributes without type (written
 * for <code>null</code>) neither.
 */
public class XGMLTokenizer {
	private final GMLTokenizer.Callback callback;

	public XGMLTokenizer(GMLTokenizer.Callback callback) {
		this.callback = callback;
	}

	/**
	 * Reads the whole document and reports it to the callback.
	 * @throws IOException if the document cannot be read or is not well-formed
	 */
	public void parse(InputSource source) throws IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			factory.newSAXParser().parse(source, new DefaultHandler() {
				private int depth;
				private String key;
				private String type;
				private final StringBuffer text = new StringBuffer();

				public void startElement(String uri, String localName, String qName, Attributes atts) {
					if ("section".equals(qName)) { //$NON-NLS-1$
						if (depth++ > 0) {
							callback.beginScope(atts.getValue("name")); //$NON-NLS-1$
						}
					} else if ("attribute".equals(qName)) { //$NON-NLS-1$
						key = atts.getValue("key"); //$NON-NLS-1$
						type = atts.getValue("type"); //$NON-NLS-1$
						text.setLength(0);
					}
				}

				public void characters(char[] ch, int start, int length) {
					text.append(ch, start, length);
				}

				public void endElement(String uri, String localName, String qName) throws SAXException {
					if ("section".equals(qName)) { //$NON-NLS-1$
						if (--depth > 0) {
							callback.endScope();
						}
					} else if ("attribute".equals(qName) && type != null) { //$NON-NLS-1$
						String s = text.toString();
						try {
							if (type.equals("int")) { //$NON-NLS-1$
								callback.attribute(key, Integer.valueOf(s.trim()));
							} else if (type.equals("double")) { //$NON-NLS-1$
								callback.attribute(key, Double.valueOf(s.trim()));
							} else if (type.equals("boolean")) { //$NON-NLS-1$
								callback.attribute(key, Boolean.valueOf(s.trim()));
							} else {
								callback.attribute(key, s);
							}
						} catch (NumberFormatException e) {
							throw new SAXException("bad " + type + " value of " + key + ": " + s); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
					}
				}
			});
		} catch (SAXException e) {
			throw new IOException(e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
