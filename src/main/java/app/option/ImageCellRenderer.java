/*
 * Both render paths set this one label's colors and then share showImage. showImage either shows
 * the text for no image, or draws the image scaled into a width by height ARGB icon. Every image
 * therefore gets the same size, whatever its own size or aspect. The same component is returned
 * for every cell, so each call sets both icon and text.
 */
package app.option;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders an image value (an Image or a URLImageWrapper) in a list or a table as an icon
 * of a fixed size; no image is shown as the text <code>ImageOptionItem.NONE</code>
 * of the GuiFactory, or "&lt;NONE&gt;" without one.
 */
class ImageCellRenderer extends DefaultTableCellRenderer implements ListCellRenderer {
	private final GuiFactory guiFactory;
	private final int width;
	private final int height;

	ImageCellRenderer(GuiFactory guiFactory, int width, int height) {
		this.guiFactory = guiFactory;
		this.width = width;
		this.height = height;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// Passing null instead of the value lets the superclass set colors and border without
		// putting the value's text on the label.
		super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
		showImage(value);
		return this;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
		showImage(value);
		return this;
	}

	private void showImage(Object value) {
		final Image image = value instanceof URLImageWrapper ? ((URLImageWrapper) value).getImage()
				: value instanceof Image ? (Image) value : null;
		if (image == null) {
			setIcon(null);
			setText(guiFactory != null ? guiFactory.getString("ImageOptionItem.NONE") : "<NONE>");
		} else {
			// A new icon is drawn on each call: a 100 by 50 image in a 20 by 20 renderer is
			// squeezed to 20 by 20 with bilinear smoothing.
			final BufferedImage icon = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			final Graphics2D g = icon.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, width, height, null);
			g.dispose();
			setIcon(new ImageIcon(icon));
			setText("");
		}
	}
}
