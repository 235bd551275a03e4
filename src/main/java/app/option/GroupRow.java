package app.option;

import javax.swing.JComponent;

/**
 * The row of an OptionSection in the option table; its item rows show only while it is expanded.
 */
final class GroupRow extends DefaultCompoundEditor implements OptionRow {
	private final OptionSection section;
	private boolean expanded = true;

	GroupRow(OptionSection section) {
		this.section = section;
	}

	boolean isExpanded() {
		return expanded;
	}

	void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/** Returns null: the table draws the row. */
	public JComponent getComponent() {
		return null;
	}

	public boolean isGroup() {
		return true;
	}

	public boolean isSection() {
		return true;
	}

	public boolean isItem() {
		return false;
	}

	public boolean isEditable() {
		return false;
	}

	public Object getAttribute(String name) {
		return section.getAttribute(name);
	}

	public String getName() {
		return section.getName();
	}
}
