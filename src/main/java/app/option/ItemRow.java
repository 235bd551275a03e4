package app.option;

import javax.swing.JComponent;

/**
 * The row of an OptionItem in the option table; the table edits its value. It can be
 * edited while it is enabled and editable.
 */
final class ItemRow extends AbstractItemEditor implements OptionRow {
	private boolean editable = true;

	private ItemRow(OptionItem item) {
		super(item);
		setEnabled(item.isEnabled());
		setValueUndefined(item.isValueUndefined());
	}

	/** Creates the row of an item. */
	static ItemRow create(OptionItem item) {
		return new ItemRow(item);
	}

	/** Returns null: the table draws the row. */
	public JComponent getComponent() {
		return null;
	}

	void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isGroup() {
		return false;
	}

	public boolean isSection() {
		return false;
	}

	public boolean isItem() {
		return true;
	}

	public boolean isEditable() {
		return editable && isEnabled();
	}

	public Object getAttribute(String name) {
		return item.getAttribute(name);
	}

	public String getName() {
		return item.getName();
	}
}
