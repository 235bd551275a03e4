package y.io.gml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * GMLEncoder.
 *
 * Class encoding graphs into the XML based XGML format.
 */
public class XGMLEncoder extends GMLEncoder {

	private int level;
	private Writer writer;
	private String lineSeparator;

  private List sectionNames;

	public XGMLEncoder(Writer writer) {
    super(writer);
		level = 0;
    sectionNames = new ArrayList(20);
		this.writer = writer;
		lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$
	}

	public void beginSection(String sectionName) throws IOException{
    if (level==0){
      writeXmlDeclaration();
    }
		writeIndentation();
		writer.write("<section name=\""); //$NON-NLS-1$
    writer.write(sectionName);
    sectionNames.add(sectionName);
    writer.write("\">"); //$NON-NLS-1$
		writer.write(lineSeparator);
		level++;
	}

  private void writeXmlDeclaration() throws IOException {
    try {
      writer.write("<?xml version=\"1.0\" encoding=\""+System.getProperty("file.encoding")+"\"?>");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      writer.write(lineSeparator);
    }catch (SecurityException ex){
    }
  }

  protected void writeAttribute(String key, String value) throws IOException {
		writeIndentation();
    writer.write("<attribute key=\""+key+"\" type=\"String\">"); //$NON-NLS-1$ //$NON-NLS-2$
		writer.write(value);
    writer.write("</attribute>");//$NON-NLS-1$
		writer.write(lineSeparator);
	}

	/**
	 * Helper method to encode double.
	 */
	public void addAttribute(String key, double value) throws IOException {
		writeIndentation();
		writer.write("<attribute key=\""+key+"\" type=\"double\">");//$NON-NLS-1$ //$NON-NLS-2$
		writer.write(Double.toString(value));
		writer.write("</attribute>");//$NON-NLS-1$
		writer.write(lineSeparator);
	}

	/**
	 * Helper method to encode int.
	 */
	public void addAttribute(String key, int value) throws IOException {
		writeIndentation();
		writer.write("<attribute key=\""+key+"\" type=\"int\">"); //$NON-NLS-1$ //$NON-NLS-2$
		writer.write(Integer.toString(value));
		writer.write("</attribute>"); //$NON-NLS-1$
		writer.write(lineSeparator);
	}

	/**
	 * Helper method to encode number. Assumes Integer if number is either
	 * Integer or a Long in the int range, encodes otherwise as double.
	 */
	public void addAttribute(String key, Number value) throws IOException {
		if ((value instanceof Integer) || (value instanceof Long) && value.longValue() == value.intValue()) {
			addAttribute(key, value.intValue());
		} else {
			addAttribute(key, value.doubleValue());
		}
	}

	/**
	 * Helper method to encode boolean.
	 */
	public void addAttribute(String key, boolean value) throws IOException {
		writeIndentation();
		writer.write("<attribute key=\""+key+"\" type=\"boolean\">"); //$NON-NLS-1$ //$NON-NLS-2$
		writer.write(Boolean.toString(value));
		writer.write("</attribute>"); //$NON-NLS-1$
		writer.write(lineSeparator);
	}

	/**
	 * Helper method to encode String. Non-ASCII characters, '&amp;' and
	 * '&lt;' are escaped before the value is written.
	 */
	public void addAttribute(String key, String value) throws IOException {
		writeAttribute(key, sanatize(value));
		
	}

	public void addAttribute(String key, Object value) throws IOException {
		if (value!=null){
      if (value instanceof Double){
        addAttribute(key, ((Double)value).doubleValue());
      } else if (value instanceof Integer){
        addAttribute(key, ((Integer)value).intValue());
      } else if (value instanceof Number) {
        addAttribute(key, ((Number)value).doubleValue());
      } else if (value instanceof Collection){
        addAttributes(key, "item", (Collection) value);//$NON-NLS-1$
      } else {
				addAttribute(key, value.toString());
			}
		}else{
	    writeIndentation();
      writer.write("<attribute key=\""+key+"\"/>");//$NON-NLS-1$ //$NON-NLS-2$
	    writer.write(lineSeparator);
		}
	}

  /**
   * escapes non-ASCII characters, '&amp;' and '&lt;' in the String value
   *
   * @param value String to escape characters in. 
   * @return the sanitized string
   */
  protected String sanatize(String value) {
    boolean replaceChars = false;
    for (int i = 0; i < value.length(); i++){
      final char c = value.charAt(i);
      if (c > 127 ||
          c == '\n' ||
          c == '&' ||
          c == '<'
          ){
        replaceChars = true;
        break;
      }
    }
    if (!replaceChars){
      return value;
    } else {
      final StringBuffer sb = new StringBuffer(value.length()+5);
      for (int i = 0; i < value.length(); i++){
        final char c = value.charAt(i);
        if (c > 127){
          sb.append("&#x");//$NON-NLS-1$
          final int cp = value.codePointAt(i);
          sb.append(Integer.toHexString(cp));
          sb.append(';');
          i += Character.charCount(cp) - 1;
        }else
          switch(c){
            case'&':
              sb.append("&amp;");//$NON-NLS-1$
              break;
            case '<':
              sb.append("&lt;");//$NON-NLS-1$
              break;
            default:
              sb.append(c);
          }
      }
      return sb.toString();
    }
  }

  /**
	 * Closes the most recently opened section.
	 */
	public void endSection() throws IOException{
		level--;
		writeIndentation();
		writer.write("</section>");//$NON-NLS-1$
    sectionNames.remove(sectionNames.size()-1);
		writer.write(lineSeparator);
	}

	public int getLevel() {
		return level;
	}
}
