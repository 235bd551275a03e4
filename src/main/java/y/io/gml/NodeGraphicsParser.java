/*
 * Builds a node's visual realizer from GML attributes collected by the ItemParser base between
 * begin() and end(). end() picks one of three realizer kinds: an image node when "image" is
 * present, a generic or generic group node when "customconfiguration" is present, and a shape node
 * otherwise. It then applies colours, line type, size and centre to whichever realizer was built.
 * The shapeTypes table maps shape names to the shape bytes used by the shape realizer. The result
 * is read through getNodeRealizer() or getItem().
 */
package y.io.gml;

import java.awt.Insets;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import y.io.GMLIOHandler;
import y.util.D;
import y.util.ObjectStringConversion;
import y.view.GenericNodeRealizer;
import y.view.ImageNodeRealizer;
import y.view.LineType;
import y.view.NodeRealizer;
import y.view.ShapeNodeRealizer;
import y.view.hierarchy.GenericGroupNodeRealizer;

/**
 * GMLParser for nodes.
 * This class parses the section of the file that concerns the
 * visual representation of a node.
 */
public class NodeGraphicsParser extends ItemParser {
    /**
     * Width and height used when the attributes carry no "w" or "h"; while null, the realizer
     * keeps the size it already has.
     */
    Double defaultSize;
	
	/**
	 * Creates a new instance of NodeGraphicsParser
	 */
	public NodeGraphicsParser(URL baseURL)
	{
	  this.baseUrl = baseURL;
	}
	
	public void begin()
	{
		super.begin();
		// Clears the previous node's result before new attributes arrive, and seeds defaults so
		// that a node without type or position becomes a rectangle centred at (100, 100).
		realizer = null;
		addAttribute("type", "rectangle");//$NON-NLS-1$
        addAttribute("x", new Double(100));//$NON-NLS-1$
        addAttribute("y", new Double(100));//$NON-NLS-1$
	}
	
	public void end()
	{
		
    // The "image" key takes precedence over "customconfiguration"; a node with both becomes an
    // image node.
    if (attributes.get("image")!=null) {//$NON-NLS-1$
      ImageNodeRealizer realizer0 = new ImageNodeRealizer();
      // A relative image name is resolved against the base URL given to the constructor.
      realizer0.setImageURL(getURL(getString("image"), baseUrl));//$NON-NLS-1$
      // Sizes the realizer to the image; an explicit "w" or "h" read further down still overrides
      // this.
      realizer0.setToImageSize();
      if (attributes.containsKey("alphaImage"))//$NON-NLS-1$
        realizer0.setAlphaImageUsed(getBoolean("alphaImage"));//$NON-NLS-1$
      realizer = realizer0;
    } else if (attributes.containsKey("customconfiguration")){//$NON-NLS-1$
      GenericNodeRealizer realizer0 = null;
      String s = getString("customconfiguration");//$NON-NLS-1$
      // A group realizer is built only when "group" is true and a configuration string exists;
      // otherwise a plain generic realizer is used.
      if (getBoolean("group") && s != null) {//$NON-NLS-1$
        GenericGroupNodeRealizer realize1 = new GenericGroupNodeRealizer();
        // Auto-resize stays off while the closed size and insets are applied, and is set to the
        // stored "autoResize" value only afterwards.
        realize1.setAutoResize(false);
        realize1.setConfiguration(s);
        realize1.setGroupClosed(getBoolean("closed"));//$NON-NLS-1$
        realize1.setClosedHeight(getDouble("closedHeight"));//$NON-NLS-1$
        realize1.setClosedWidth(getDouble("closedWidth"));//$NON-NLS-1$
        // Insets takes top, left, bottom, right in that order, which is the order of the keys
        // passed here.
        realize1.setBorderInsets(new Insets(getInt("borderInsetTop"), getInt("borderInsetLeft"), getInt("borderInsetBottom"), getInt("borderInsetRight")));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        realize1.setMinimalInsets(new Insets(getInt("minimalInsetTop"), getInt("minimalInsetLeft"), getInt("minimalInsetBottom"), getInt("minimalInsetRight")));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        realize1.setAutoResize(getBoolean("autoResize"));//$NON-NLS-1$
        realizer0 = realize1;
      } else{
        realizer0 = new GenericNodeRealizer();
        realizer0.setConfiguration(s);
      }
      // User data is restored only when both the value and its class name are present. The class
      // is loaded by name and the string is converted to an instance of it.
      if (attributes.containsKey("userdata") && attributes.containsKey("userdataclass")){//$NON-NLS-1$ //$NON-NLS-2$
        final String u = getString("userdata");//$NON-NLS-1$
        final String ut = getString("userdataclass");//$NON-NLS-1$
        try{
          Class tt = Class.forName(ut);
          final Object uo = ObjectStringConversion.getInstance().convertToObject(u, tt);
          realizer0.setUserData(uo);
        }catch(Exception ex){
          D.bug("Could not parse userdata "+u+" ["+ut+"] "+ex);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        }catch(LinkageError ex){
          D.bug("Could not parse userdata "+u+" ["+ut+"] "+ex);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        }
			}
      realizer = realizer0;
		} else {
			ShapeNodeRealizer realizer0 = new ShapeNodeRealizer();
			String type = getString("type");//$NON-NLS-1$
			Byte shapeType = (Byte) shapeTypes.get(type);
			// An unknown shape name falls back to code 2, the same code the table gives "ellipse",
			// "oval" and "circle".
			if (shapeType == null) {
				shapeType = new Byte((byte) 2);
			}
			realizer0.setShapeType(shapeType);

			String colorString = null;
			colorString = getString("dropShadowColor");//$NON-NLS-1$
			if (!"".equals(colorString)) //$NON-NLS-1$
				realizer0.setDropShadowColor(GMLIOHandler
						.decodeColor(colorString));

			if (attributes.containsKey("dropShadowOffsetX") ) //$NON-NLS-1$
				realizer0.setDropShadowOffsetX(
						(byte) getInt("dropShadowOffsetX" ) //$NON-NLS-1$
				);

			if (attributes.containsKey("dropShadowOffsetY" ) )//$NON-NLS-1$
				realizer0.setDropShadowOffsetY(
						(byte) getInt("dropShadowOffsetY" ) //$NON-NLS-1$
				);

			realizer = realizer0;
		}

		if (realizer != null) {
			String colorString = null;

			colorString = getString("fill");//$NON-NLS-1$
			if (!"".equals(colorString)) //$NON-NLS-1$
				realizer.setFillColor(GMLIOHandler.decodeColor(colorString));

			colorString = getString("fill2");//$NON-NLS-1$
			if (!"".equals(colorString)) //$NON-NLS-1$
				realizer.setFillColor2(GMLIOHandler.decodeColor(colorString));

			colorString = getString("outline");//$NON-NLS-1$
			if (!"".equals(colorString)) //$NON-NLS-1$
				realizer.setLineColor(GMLIOHandler.decodeColor(colorString));

			// These flags are applied after the colours, so "hasFill" or "hasOutline" set to false
			// clears a colour even when "fill" or "outline" was also given.
			if (attributes.containsKey("hasFill") ) { //$NON-NLS-1$
				if (!getBoolean("hasFill" ) ) { //$NON-NLS-1$
					realizer.setFillColor(null);
				}
			}
			if (attributes.containsKey("hasOutline") ) { //$NON-NLS-1$
				if (!getBoolean("hasOutline" ) ) { //$NON-NLS-1$
					realizer.setLineColor(null);
				}
			}

    }
    // The line width defaults to 1. "width" is preferred over "outlineWidth" when both are
    // present.
    int width = 1;
    if (attributes.containsKey("width"))//$NON-NLS-1$
      width = getInt("width");//$NON-NLS-1$
    else if (attributes.containsKey("outlineWidth"))//$NON-NLS-1$
      width = getInt("outlineWidth");//$NON-NLS-1$
    // Without "outlineStyle" the style byte is 0, which matches the encoder leaving the key out
    // for style 0.
    if (attributes.containsKey("outlineStyle"))//$NON-NLS-1$
      realizer.setLineType(LineType.getLineType(width, EdgeGraphicsParser.decodeLineStyle(getString("outlineStyle"))));//$NON-NLS-1$
    else
      realizer.setLineType(LineType.getLineType(width, (byte) 0));
    // An explicit "w" wins. Otherwise defaultSize is used if set, and if not, the realizer keeps
    // its current width. The same rule holds for the height below.
    if( attributes.get( "w" ) != null ) { //$NON-NLS-1$
    realizer.setWidth( getDouble( "w", 100 ) ); //$NON-NLS-1$
  } else if( defaultSize != null ) {
    realizer.setWidth( defaultSize.doubleValue() );
  }
  if( attributes.get( "h" ) != null ) { //$NON-NLS-1$
    realizer.setHeight( getDouble( "h", 100 ) ); //$NON-NLS-1$
  } else if( defaultSize != null ) {
    realizer.setHeight( defaultSize.doubleValue() );
  }
    // The x and y attributes are used as the node's centre, which matches the encoder writing the
    // realizer's centre under these keys.
    realizer.setCenter(getDouble("x", 0), getDouble("y", 0) );//$NON-NLS-1$ //$NON-NLS-2$
	}
	/**
	 * Maps GML shape names to shape bytes; several names can share a byte.
	 */
	static private Map shapeTypes = new HashMap(); 
	static {
		shapeTypes.put("ellipse", new Byte((byte) 2));//$NON-NLS-1$
		shapeTypes.put("oval", new Byte((byte) 2));//$NON-NLS-1$
		shapeTypes.put("circle", new Byte((byte) 2));//$NON-NLS-1$
		shapeTypes.put("rectangle", new Byte((byte) 0));//$NON-NLS-1$
		shapeTypes.put("triangle", new Byte((byte) 5));//$NON-NLS-1$
		shapeTypes.put("parallelogram", new Byte((byte) 3));//$NON-NLS-1$
		shapeTypes.put("hexagon", new Byte((byte) 4));//$NON-NLS-1$
		shapeTypes.put("diamond", new Byte((byte) 8));//$NON-NLS-1$
		shapeTypes.put("octagon", new Byte((byte) 7));//$NON-NLS-1$
		shapeTypes.put("roundrectangle", new Byte((byte) 1));//$NON-NLS-1$
		shapeTypes.put("rectangle3d", new Byte((byte) 6));//$NON-NLS-1$
		shapeTypes.put("trapezoid", new Byte((byte) 9));//$NON-NLS-1$
		shapeTypes.put("trapezoid2", new Byte((byte) 10));//$NON-NLS-1$
	}
	
	/**
	 * The name is tried first as an absolute URL, then relative to base; null is returned if both
	 * fail.
	 */
	protected URL getURL(String urlname, URL base) {
		// first check if the given urlname is already a fully qualified
		// and legal url, else resolve it relative to base.
		try {
			return new URL(urlname);
		} catch (MalformedURLException e) {
			try {
				return new URL(base, urlname);
			} catch (MalformedURLException ex) {
				return null;
			}
		}
	}
	
  public NodeRealizer getNodeRealizer(){
	  return realizer;
	}
	
  public Object getItem(){
	  return realizer;
	}
  
  /**
   * An unknown name has no entry, so byteValue() is called on null and throws
   * NullPointerException. end() falls back to 2 instead.
   */
  public static byte getShape(String name){
    return ((Byte)shapeTypes.get(name)).byteValue();
  }
  
  
	/**
	 * Holds the realizer built by the last end(); it is null between begin() and end().
	 */
	private NodeRealizer realizer;
  
  private URL baseUrl;
  
}
