package y.io.gml;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import y.geom.YPoint;
import y.view.NodeLabel;

/**
 * GMLEncoder for node labels.
 * This class encodes the visual representation of a node label.
 */
public class NodeLabelGraphicsEncoder extends LabelGraphicsEncoder{
	
	/**
	 * mapping to encode model classes into
	 * textual gml values.
	 */
	public static final Map modelEncoding;
  
  static{
    modelEncoding = new HashMap(11);
    modelEncoding.put(new Byte((byte) 4), "free"); //$NON-NLS-1$
    modelEncoding.put(new Byte((byte) 3), "sides"); //$NON-NLS-1$
    modelEncoding.put(new Byte((byte) 0), "corners"); //$NON-NLS-1$
    modelEncoding.put(new Byte((byte) 5), "eight_pos"); //$NON-NLS-1$
    modelEncoding.put(new Byte((byte) 2), "sandwich"); //$NON-NLS-1$
    modelEncoding.put(new Byte((byte) 1), "internal"); //$NON-NLS-1$
    modelEncoding.put(new Byte((byte) 6), "edge_opposite"); //$NON-NLS-1$
  }
  
  /**
	 * mapping to encode anchor classes into
	 * textual gml values.
	 */
  public static final Map anchorEncoding;

  static{
    anchorEncoding = new HashMap(23);
    anchorEncoding.put(new Byte((byte) 108), "n"); //$NON-NLS-1$
    anchorEncoding.put(new Byte((byte) 104), "nw"); //$NON-NLS-1$
    anchorEncoding.put(new Byte((byte) 105), "ne"); //$NON-NLS-1$
    anchorEncoding.put(new Byte((byte) 111), "w"); //$NON-NLS-1$
    anchorEncoding.put(new Byte((byte) 110), "e"); //$NON-NLS-1$
    anchorEncoding.put(new Byte((byte) 107), "sw"); //$NON-NLS-1$
    anchorEncoding.put(new Byte((byte) 109), "s"); //$NON-NLS-1$
    anchorEncoding.put(new Byte((byte) 106), "se"); //$NON-NLS-1$
    anchorEncoding.put(new Byte((byte) 114), "anywhere"); //$NON-NLS-1$
    anchorEncoding.put(new Byte((byte) 100), "c"); //$NON-NLS-1$
    anchorEncoding.put(new Byte((byte) 117), "tl"); //$NON-NLS-1$
    anchorEncoding.put(new Byte((byte) 102), "t"); //$NON-NLS-1$
    anchorEncoding.put(new Byte((byte) 118), "tr"); //$NON-NLS-1$
    anchorEncoding.put(new Byte((byte) 116), "r"); //$NON-NLS-1$
    anchorEncoding.put(new Byte((byte) 115), "l"); //$NON-NLS-1$
    anchorEncoding.put(new Byte((byte) 119), "bl"); //$NON-NLS-1$
    anchorEncoding.put(new Byte((byte) 101), "b"); //$NON-NLS-1$
    anchorEncoding.put(new Byte((byte) 120), "br"); //$NON-NLS-1$
  }
  
	
  
	public void encode( Object item , GMLEncoder encoder )
			throws IOException {
    super.encode(item, encoder);
		NodeLabel label = (NodeLabel)item;
		
    if (label.getText()!=null && (!label.getText().equals(""))){//$NON-NLS-1$
			if (label.getModel() == 4) {
				YPoint p = label.getLocation();
				encoder.addAttribute( "x", p.x );//$NON-NLS-1$
				encoder.addAttribute( "y", p.y );//$NON-NLS-1$
			} else if( label.getModel() == 1 || 
								 label.getModel() == 5 ) {
				encoder.addAttribute( "anchor", anchorEncoding.get(new Byte(label.getPosition())) );//$NON-NLS-1$
			} else {
				encoder.addAttribute( "model", modelEncoding.get(new Byte(label.getModel())));//$NON-NLS-1$
				Object anchor = anchorEncoding.get(new Byte(label.getPosition()));
				if( anchor != null ) {
					encoder.addAttribute( "anchor" , anchor );//$NON-NLS-1$
				}
			}
			if (label.getDistance()!=4d){
				encoder.addAttribute( "borderDistance", (double)label.getDistance());//$NON-NLS-1$
			}
		}
	}
	
	public static String encodeAutoSizePolicy( byte policy )
	{
		switch( policy )
		{
			case 1:
				return "node_width"; //$NON-NLS-1$
			case 2:
				return "node_height"; //$NON-NLS-1$
			case 3:
				return "node_size"; //$NON-NLS-1$
			case 4:
				return "none"; //$NON-NLS-1$
			default:
				return "content"; //$NON-NLS-1$
		}
	}
}
