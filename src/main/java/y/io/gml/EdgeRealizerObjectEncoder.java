package y.io.gml;

import java.io.IOException;

import y.io.GMLIOHandler;
import y.view.Arrow;
import y.view.Bend;
import y.view.BendCursor;
import y.view.EdgeRealizer;
import y.view.NodeRealizer;

/**
 * Writes the look of an edge: line width and style, colour, arrows, and its
 * path as a <code>Line</code> section of points, from the source port through
 * the bends to the target port.
 */
public class EdgeRealizerObjectEncoder implements ObjectEncoder {
	/** The names of the line styles, by style. */
	static final String[] LINE_STYLES = {"line", "dashed", "dotted", "dashed_dotted"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	/** The names of the arrow settings, by (source arrow ? 1 : 0) + (target arrow ? 2 : 0). */
	static final String[] ARROWS = {"none", "first", "last", "both"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	public void encode(Object item, GMLEncoder encoder) throws IOException {
		EdgeRealizer realizer = (EdgeRealizer) item;
		if (realizer.getLineType().getLineWidth() != 1.0f) {
			encoder.addAttribute("width", (int) realizer.getLineType().getLineWidth()); //$NON-NLS-1$
		}
		if (realizer.getLineType().getLineStyle() != 0) {
			encoder.addAttribute("style", encodeLineStyle(realizer.getLineType().getLineStyle())); //$NON-NLS-1$
		}
		if (realizer.getLineColor() != null) {
			encoder.addAttribute("fill", GMLIOHandler.convertColor(realizer.getLineColor())); //$NON-NLS-1$
		}
		encoder.addAttribute("arrow", ARROWS[(realizer.getSourceArrow() != Arrow.NONE ? 1 : 0) //$NON-NLS-1$
				+ (realizer.getTargetArrow() != Arrow.NONE ? 2 : 0)]);
		NodeRealizer s = realizer.getSourceRealizer();
		NodeRealizer t = realizer.getTargetRealizer();
		encoder.beginSection("Line"); //$NON-NLS-1$
		if (s != null) {
			writePoint(encoder, s.getCenterX() + realizer.getSourcePoint().x, s.getCenterY() + realizer.getSourcePoint().y);
		}
		for (BendCursor bc = realizer.bends(); bc.ok(); bc.next()) {
			Bend b = bc.bend();
			writePoint(encoder, b.getX(), b.getY());
		}
		if (t != null) {
			writePoint(encoder, t.getCenterX() + realizer.getTargetPoint().x, t.getCenterY() + realizer.getTargetPoint().y);
		}
		encoder.endSection();
	}

	private static void writePoint(GMLEncoder encoder, double x, double y) throws IOException {
		encoder.beginSection("point"); //$NON-NLS-1$
		encoder.addAttribute("x", x); //$NON-NLS-1$
		encoder.addAttribute("y", y); //$NON-NLS-1$
		encoder.endSection();
	}

	/** Returns the GML name of a line style of LineType; "line" for an unknown one. */
	public static String encodeLineStyle(byte style) {
		return style > 0 && style < LINE_STYLES.length ? LINE_STYLES[style] : LINE_STYLES[0];
	}
}
