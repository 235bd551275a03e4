package y.io.gml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import y.geom.YPoint;
import y.io.GMLIOHandler;
import y.view.Arrow;
import y.view.EdgeRealizer;
import y.view.LineType;
import y.view.NodeRealizer;
import y.view.PolyLineEdgeRealizer;

/**
 * Makes a PolyLineEdgeRealizer of an edge's <code>graphics</code> section, as
 * {@link EdgeRealizerObjectEncoder} writes it. The <code>Line</code> value is a
 * list of <code>point</code> sections, each a list of <code>x</code> and
 * <code>y</code> (lists are given as Lists of key-value pairs Object[2]). Its
 * inner points become bends; its first and last points are the ends of the edge
 * and become the ports if the end node realizers are known.
 */
public class EdgeGraphicsParser extends ItemParser {
	/** The realizers of the end nodes, or null; set before {@link #end()}. */
	NodeRealizer sourceRealizer;
	NodeRealizer targetRealizer;
	private EdgeRealizer realizer;

	public void end() {
		realizer = new PolyLineEdgeRealizer();
		int width = attributes.containsKey("width") ? getInt("width") : 1; //$NON-NLS-1$ //$NON-NLS-2$
		realizer.setLineType(LineType.getLineType(width, decodeLineStyle(getString("style")))); //$NON-NLS-1$
		if (!"".equals(getString("fill"))) { //$NON-NLS-1$ //$NON-NLS-2$
			realizer.setLineColor(GMLIOHandler.decodeColor(getString("fill"))); //$NON-NLS-1$
		}
		String arrow = getString("arrow"); //$NON-NLS-1$
		realizer.setSourceArrow(arrow.equals("first") || arrow.equals("both") ? Arrow.STANDARD : Arrow.NONE); //$NON-NLS-1$ //$NON-NLS-2$
		realizer.setTargetArrow(arrow.equals("last") || arrow.equals("both") ? Arrow.STANDARD : Arrow.NONE); //$NON-NLS-1$ //$NON-NLS-2$
		if (attributes.get("Line") instanceof List) { //$NON-NLS-1$
			List points = new ArrayList();
			for (Iterator it = ((List) attributes.get("Line")).iterator(); it.hasNext();) { //$NON-NLS-1$
				Object[] pair = (Object[]) it.next();
				if (pair[1] instanceof List) {
					points.add(toPoint((List) pair[1]));
				}
			}
			for (int i = 1; i < points.size() - 1; i++) {
				YPoint p = (YPoint) points.get(i);
				realizer.appendBend(p.x, p.y);
			}
			if (points.size() > 1 && sourceRealizer != null && targetRealizer != null) {
				YPoint p = (YPoint) points.get(0);
				realizer.setSourcePoint(new YPoint(p.x - sourceRealizer.getCenterX(), p.y - sourceRealizer.getCenterY()));
				p = (YPoint) points.get(points.size() - 1);
				realizer.setTargetPoint(new YPoint(p.x - targetRealizer.getCenterX(), p.y - targetRealizer.getCenterY()));
			}
		}
	}

	private static YPoint toPoint(List section) {
		double x = 0;
		double y = 0;
		for (Iterator it = section.iterator(); it.hasNext();) {
			Object[] pair = (Object[]) it.next();
			if ("x".equals(pair[0]) && pair[1] instanceof Number) { //$NON-NLS-1$
				x = ((Number) pair[1]).doubleValue();
			} else if ("y".equals(pair[0]) && pair[1] instanceof Number) { //$NON-NLS-1$
				y = ((Number) pair[1]).doubleValue();
			}
		}
		return new YPoint(x, y);
	}

	/** Returns the realizer made of the last section. */
	public Object getItem() {
		return realizer;
	}

	/** Returns the line style of LineType of a GML style name; the plain line for an unknown one. */
	public static byte decodeLineStyle(String name) {
		for (byte i = 0; i < EdgeRealizerObjectEncoder.LINE_STYLES.length; i++) {
			if (EdgeRealizerObjectEncoder.LINE_STYLES[i].equals(name)) {
				return i;
			}
		}
		return LineType.LINE_STYLE;
	}
}
