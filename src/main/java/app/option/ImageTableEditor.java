package app.option;

import java.awt.Component;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;

/**
 * Table cell editor of an ImageOptionItem: a combo box of the images its provider offers,
 * the current value and, if ALLOW_EMPTY_IMAGE is true, no image.
 */
class ImageTableEditor extends DefaultCellEditor {
	private final ImageOptionItem item;

	ImageTableEditor(ImageOptionItem item, GuiFactory guiFactory) {
		super(new JComboBox());
		this.item = item;
		((JComboBox) getComponent()).setRenderer(new ImageCellRenderer(guiFactory, 24, 24));
		fill(item.getValue());
	}

	/** Fills the combo box anew and selects the value. */
	void fill(Object value) {
		final Vector choices = new Vector();
		if (Boolean.TRUE.equals(item.getAttribute(ImageOptionItem.ALLOW_EMPTY_IMAGE))) {
			choices.add(null);
		}
		if (item.getImageProvider() != null) {
			choices.addAll(item.getImageProvider().getAvailableImages());
		}
		if (value != null && !choices.contains(value)) {
			choices.add(value);
		}
		final JComboBox box = (JComboBox) getComponent();
		box.setModel(new DefaultComboBoxModel(choices));
		box.setSelectedItem(value);
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
			int column) {
		fill(value);
		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}
}
