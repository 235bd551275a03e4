package app.option;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import y.util.ObjectStringConversion;

/**
 * Item editor over a text component. The text is the item's value in string form;
 * each edit that reads as a value of the item's class type is handed to the item.
 * While the value is undefined the text is not read.
 */
class BaseItemEditor extends AbstractItemEditor implements DocumentListener {
	/** The text component that shows and edits the value. */
	protected JTextComponent textArea;

	BaseItemEditor(OptionItem item, Map editorFactoryContexts, JTextComponent textArea) {
		super(item);
		this.textArea = textArea;
		textArea.getDocument().addDocumentListener(this);
		setEnabled(item.isEnabled());
		setValueUndefined(item.isValueUndefined());
	}

	/** Returns the text an editor for the item starts with: empty for an undefined value. */
	static String initialText(OptionItem item, Map editorFactoryContexts) {
		return item.isValueUndefined() ? "" : toText(item, item.getValue());
	}

	/** Returns the number of columns an editor for the item starts with. */
	static int initialColumns(OptionItem item, Map editorFactoryContexts) {
		return 20;
	}

	/** Returns the value in the string form of the item's class type; null gives "". */
	static String toText(OptionItem item, Object value) {
		if (value == null) {
			return "";
		}
		final Class type = item.getClassType();
		return type == null ? value.toString() : ObjectStringConversion.getInstance().convertToString(value, type);
	}

	/**
	 * Reads a value of the item's class type from the text.
	 * @throws IllegalArgumentException if the text is no such value
	 */
	static Object toValue(OptionItem item, String text) {
		final Class type = item.getClassType();
		return type == null ? text : ObjectStringConversion.getInstance().convertToObject(text, type);
	}

	public JComponent getComponent() {
		return textArea;
	}

	public void setEnabled(boolean enabled) {
		textArea.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	void showValue(Object value) {
		textArea.setText(toText(item, value));
	}

	public void insertUpdate(DocumentEvent e) {
		textChanged();
	}

	public void removeUpdate(DocumentEvent e) {
		textChanged();
	}

	public void changedUpdate(DocumentEvent e) {
		textChanged();
	}

	private void textChanged() {
		if (adjusting || valueUndefined) {
			return;
		}
		final Object value;
		try {
			value = toValue(item, textArea.getText());
		} catch (IllegalArgumentException e) {
			return; // not a value (yet): the item keeps its value
		}
		adjusting = true;
		try {
			setValue(value);
		} finally {
			adjusting = false;
		}
	}
}
