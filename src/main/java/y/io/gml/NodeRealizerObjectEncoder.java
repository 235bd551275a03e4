/*
 * Writes a node realizer as GML attributes through a GMLEncoder, using the keys that
 * NodeGraphicsParser reads back. Centre and size come first. Then one type branch runs: shape
 * realizers are checked first, then image realizers, then generic ones, and generic group
 * realizers are handled inside the generic branch. Colours and line type follow for every
 * realizer. Finally, group insets and label settings are written, taken from a proxy's delegate
 * when there is one.
 */
package y.io.gml;

import java.awt.Insets;
import java.io.IOException;

import y.io.GMLIOHandler;
import y.util.D;
import y.util.ObjectStringConversion;
import y.view.GenericNodeRealizer;
import y.view.ImageNodeRealizer;
import y.view.LineType;
import y.view.NodeRealizer;
import y.view.ProxyShapeNodeRealizer;
import y.view.ShapeNodeRealizer;
import y.view.hierarchy.GenericGroupNodeRealizer;
import y.view.hierarchy.GroupFeature;
import y.view.hierarchy.GroupNodeRealizer;

public class NodeRealizerObjectEncoder implements ObjectEncoder {
	public NodeRealizerObjectEncoder() {
	}

	/* (non-Javadoc)
	 * @see y.io.gml.ObjectEncoder#encode(java.lang.Object, y.io.gml.GMLEncoder)
	 */
	public void encode(Object item, GMLEncoder encoder) throws IOException {
		NodeRealizer realizer = (NodeRealizer) item;
		// Coordinates and size are narrowed to float before they are written.
		encoder.addAttribute("x", (float) realizer.getCenterX());//$NON-NLS-1$
		encoder.addAttribute("y", (float) realizer.getCenterY());//$NON-NLS-1$
		encoder.addAttribute("w", (float) realizer.getWidth());//$NON-NLS-1$
		encoder.addAttribute("h", (float) realizer.getHeight());//$NON-NLS-1$

		String shape = "rectangle";//$NON-NLS-1$
		if (realizer instanceof ShapeNodeRealizer) {
			ShapeNodeRealizer shapeRealizer = (ShapeNodeRealizer) realizer;
			encoder.addAttribute("type", encodeShape(shapeRealizer.getShapeType()));//$NON-NLS-1$
			// A drop shadow is written only when it has a colour and at least one nonzero offset.
			if (shapeRealizer.getDropShadowColor() != null && (shapeRealizer
					.getDropShadowOffsetX() != 0 || shapeRealizer
					.getDropShadowOffsetY() != 0)) {
				encoder.addAttribute("dropShadowColor", GMLIOHandler
						.convertColor(shapeRealizer.getDropShadowColor()));//$NON-NLS-1$
				encoder.addAttribute("dropShadowOffsetX", shapeRealizer
						.getDropShadowOffsetX());//$NON-NLS-1$
				encoder.addAttribute("dropShadowOffsetY", shapeRealizer
						.getDropShadowOffsetY());//$NON-NLS-1$
			}
		} else if (realizer instanceof ImageNodeRealizer) {
			ImageNodeRealizer imageRealizer = (ImageNodeRealizer) realizer;
			if (imageRealizer.getImageURL() != null) {
				encoder.addAttribute("image", imageRealizer.getImageURL().toString());//$NON-NLS-1$
				if (imageRealizer.isAlphaImageUsed()) {
					encoder.addAttribute("alphaImage", true);//$NON-NLS-1$
				}
			}
		} else if (realizer instanceof GenericNodeRealizer) {
      GenericNodeRealizer gr = (GenericNodeRealizer) realizer;
			encoder.addAttribute("customconfiguration",gr.getConfiguration());//$NON-NLS-1$
      if (realizer instanceof GenericGroupNodeRealizer) {
        final GenericGroupNodeRealizer ggnr = (GenericGroupNodeRealizer) realizer;
        encoder.addAttribute("group", true);//$NON-NLS-1$
        encoder.addAttribute("autoResize",ggnr.isAutoResize());//$NON-NLS-1$
        // For a closed group, the current width and height are written as the closed size; an open
        // group writes its stored closed size.
        if (ggnr.isGroupClosed()) {
          encoder.addAttribute("closedHeight",ggnr.getHeight());//$NON-NLS-1$
          encoder.addAttribute("closedWidth",ggnr.getWidth());//$NON-NLS-1$
        } else {
          encoder.addAttribute("closedHeight",ggnr.getClosedHeight());//$NON-NLS-1$
          encoder.addAttribute("closedWidth",ggnr.getClosedWidth());//$NON-NLS-1$
        }
        final Insets b = ggnr.getBorderInsets();
        if (b != null) {
          encoder.addAttribute("borderInsetBottom",b.bottom);//$NON-NLS-1$
          encoder.addAttribute("borderInsetLeft",b.left);//$NON-NLS-1$
          encoder.addAttribute("borderInsetTop",b.top);//$NON-NLS-1$
          encoder.addAttribute("borderInsetRight",b.right);//$NON-NLS-1$
        }
        final Insets m = ggnr.getMinimalInsets();
        if (m != null) {
          encoder.addAttribute("minimalInsetBottom",m.bottom);//$NON-NLS-1$
          encoder.addAttribute("minimalInsetLeft",m.left);//$NON-NLS-1$
          encoder.addAttribute("minimalInsetTop",m.top);//$NON-NLS-1$
          encoder.addAttribute("minimalInsetRight",m.right);//$NON-NLS-1$
        }
        encoder.addAttribute("closed",ggnr.isGroupClosed());//$NON-NLS-1$
      }
      // The user data is converted before either key is written, so a failed conversion writes
      // neither. The parser needs both keys to restore it.
      if (gr.getUserData()!=null){
        try{
          String tmp = ObjectStringConversion.getInstance().convertToString(gr.getUserData(), gr.getUserData().getClass());
          encoder.addAttribute("userdataclass", gr.getUserData().getClass().getName());//$NON-NLS-1$
          encoder.addAttribute("userdata", tmp);//$NON-NLS-1$
        }catch(Exception ex){
          D.bug("Could not write userdata "+gr.getUserData()+" "+ex);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
      }
    }
		if (realizer.getFillColor() != null) {
			encoder.addAttribute("fill", GMLIOHandler
					.convertColor(realizer.getFillColor()));//$NON-NLS-1$
		} else {
			// A missing fill is stored as hasFill=false, which the parser turns back into a null
			// fill colour.
			encoder.addAttribute("hasFill", false);//$NON-NLS-1$
		}
		if (realizer.getFillColor2() != null) {
			encoder.addAttribute("fill2", GMLIOHandler
					.convertColor(realizer.getFillColor2()));//$NON-NLS-1$
		}
		if (realizer.getLineColor() != null) {
			encoder.addAttribute("outline", GMLIOHandler
					.convertColor(realizer.getLineColor()));//$NON-NLS-1$
		} else {
			encoder.addAttribute("hasOutline", false);//$NON-NLS-1$
		}
    LineType lineType = realizer.getLineType();
		// The width is written only when it differs from 1.0, the parser's default, and is
		// truncated to int: 2.5 is written as 2.
		if (lineType.getLineWidth() != 1.0f) {
			encoder.addAttribute("outlineWidth", (int) lineType.getLineWidth());//$NON-NLS-1$
		}
    if (lineType.getLineStyle() != 0) {
			encoder.addAttribute("outlineStyle", EdgeRealizerObjectEncoder.encodeLineStyle(lineType.getLineStyle()));//$NON-NLS-1$
    }

    NodeRealizer tempRealizer = realizer;
    // A proxy is replaced by its delegate, so the group settings below come from the realizer that
    // holds them.
    if (tempRealizer instanceof ProxyShapeNodeRealizer){
      tempRealizer = ((ProxyShapeNodeRealizer)realizer).getRealizerDelegate();
    }
    if (tempRealizer instanceof GroupFeature){
      final Insets borderInsets = ((GroupFeature) tempRealizer).getBorderInsets();
      // These keys are named differently from the borderInset* keys written for generic groups
      // above.
      encoder.addAttribute("topBorderInset", borderInsets.top);   //$NON-NLS-1$
      encoder.addAttribute("bottomBorderInset", borderInsets.bottom);   //$NON-NLS-1$
      encoder.addAttribute("leftBorderInset", borderInsets.left);   //$NON-NLS-1$
      encoder.addAttribute("rightBorderInset", borderInsets.right);   //$NON-NLS-1$
    }
    if (tempRealizer instanceof GroupNodeRealizer) {
      GroupNodeRealizer gnr = (GroupNodeRealizer) tempRealizer;
      if (gnr.isConsiderNodeLabelSize()) {
        // The flag is written only when it is true.
        encoder.addAttribute("considerLabels", gnr.isConsiderNodeLabelSize());   //$NON-NLS-1$
      }
    }
	}

  /**
   * This is the reverse of the parser's shape table. Code 2 gives "ellipse", and any code not
   * listed gives "rectangle"; for example, 10 gives "trapezoid2".
   */
  public static String encodeShape(byte shape) {
    switch (shape) {
      case 2:
        return "ellipse";//$NON-NLS-1$
      case 0:
        return "rectangle";//$NON-NLS-1$
      case 5:
        return "triangle";//$NON-NLS-1$
      case 3:
        return "parallelogram";//$NON-NLS-1$
      case 4:
        return "hexagon";//$NON-NLS-1$
      case 8:
        return "diamond";//$NON-NLS-1$
      case 7:
        return "octagon";//$NON-NLS-1$
      case 1:
        return "roundrectangle";//$NON-NLS-1$
      case 6:
        return "rectangle3d";//$NON-NLS-1$
      case 9:
        return "trapezoid";//$NON-NLS-1$
      case 10:
        return "trapezoid2";//$NON-NLS-1$
    }
    return "rectangle";//$NON-NLS-1$
  }
}
