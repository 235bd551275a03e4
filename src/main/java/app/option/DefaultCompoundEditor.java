package app.option;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An editor made of other editors, which may be compound editors in turn.
 */
abstract class DefaultCompoundEditor implements Editor {
	private final List editors = new ArrayList();

	DefaultCompoundEditor() {
	}

	void addEditor(Editor editor) {
		editors.add(editor);
	}

	void clearEditors() {
		editors.clear();
	}

	/** Returns the child editors in the order they were added. */
	List getEditors() {
		return Collections.unmodifiableList(editors);
	}

	/** Enables or disables every item editor within the compound editor, nested ones included. */
	static void setAllEnabled(boolean enabled, DefaultCompoundEditor compound) {
		setAll(compound, false, enabled);
	}

	/** Makes every item row within the compound editor, nested ones included, editable or not. */
	static void setAllEditable(boolean editable, DefaultCompoundEditor compound) {
		setAll(compound, true, editable);
	}

	private static void setAll(DefaultCompoundEditor compound, boolean editable, boolean flag) {
		for (int i = 0; i < compound.editors.size(); i++) {
			final Object editor = compound.editors.get(i);
			if (editor instanceof DefaultCompoundEditor) {
				setAll((DefaultCompoundEditor) editor, editable, flag);
			} else if (editable && editor instanceof ItemRow) {
				((ItemRow) editor).setEditable(flag);
			} else if (!editable && editor instanceof ItemEditor) {
				((ItemEditor) editor).setEnabled(flag);
			}
		}
	}
}
