package y.io.gml;

import java.awt.Font;
import java.io.IOException;

import y.io.GMLIOHandler;
import y.view.YLabel;

/**
 * Writes what node and edge labels have in common: text, font, colours,
 * alignment, visibility and size policy. Attributes that have their default
 * value are left out.
 */
public class LabelGraphicsEncoder implements ObjectEncoder {
	/** The names of the font styles plain, bold, italic and bold italic, by style. */
	static final String[] FONT_STYLES = {"plain", "bold", "italic", "bolditalic"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	/** The names of the alignments center, left and right, by alignment. */
	static final String[] ALIGNMENTS = {"center", "left", "right"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	public void encode(Object item, GMLEncoder encoder) throws IOException {
		YLabel label = (YLabel) item;
		encoder.addAttribute("text", label.getText()); //$NON-NLS-1$
		Font font = label.getFont();
		encoder.addAttribute("fontSize", font.getSize()); //$NON-NLS-1$
		encoder.addAttribute("fontStyle", FONT_STYLES[font.getStyle() & 3]); //$NON-NLS-1$
		encoder.addAttribute("fontName", font.getName()); //$NON-NLS-1$
		if (label.getTextColor() != null) {
			encoder.addAttribute("color", GMLIOHandler.convertColor(label.getTextColor())); //$NON-NLS-1$
		}
		if (label.getBackgroundColor() != null) {
			encoder.addAttribute("fill", GMLIOHandler.convertColor(label.getBackgroundColor())); //$NON-NLS-1$
		}
		if (label.getLineColor() != null) {
			encoder.addAttribute("outline", GMLIOHandler.convertColor(label.getLineColor())); //$NON-NLS-1$
		}
		if (label.getAlignment() != YLabel.ALIGN_CENTER) {
			encoder.addAttribute("alignment", ALIGNMENTS[label.getAlignment()]); //$NON-NLS-1$
		}
		if (!label.isVisible()) {
			encoder.addAttribute("visible", false); //$NON-NLS-1$
		}
		if (label.getAutoSizePolicy() != 0) {
			encoder.addAttribute("autoSizePolicy", NodeLabelGraphicsEncoder.encodeAutoSizePolicy(label.getAutoSizePolicy())); //$NON-NLS-1$
		}
	}
}
