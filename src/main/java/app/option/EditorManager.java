package app.option;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the editors registered with a source and tells its Editor.Listeners of
 * registrations; applyToAll hands a change to every editor.
 */
final class EditorManager {
	/**
	 * Something done to each editor of a manager.
	 */
	interface EditorHandler {
		void applyTo(Editor editor);
	}

	private final Object source;
	private final List editors;
	private final List listeners = new ArrayList();

	EditorManager(Object source, int capacity) {
		this.source = source;
		this.editors = new ArrayList(capacity);
	}

	void addEditor(Editor editor) {
		editors.add(editor);
		for (int i = 0; i < listeners.size(); i++) {
			((Editor.Listener) listeners.get(i)).editorAdded(source, editor);
		}
	}

	void removeEditor(Editor editor) {
		if (editors.remove(editor)) {
			for (int i = 0; i < listeners.size(); i++) {
				((Editor.Listener) listeners.get(i)).editorRemoved(source, editor);
			}
		}
	}

	List getEditors() {
		return Collections.unmodifiableList(editors);
	}

	void addListener(Editor.Listener listener) {
		listeners.add(listener);
	}

	void removeListener(Editor.Listener listener) {
		listeners.remove(listener);
	}

	/** Applies the handler to each editor; editors added meanwhile are left out. */
	void applyToAll(EditorHandler handler) {
		final Object[] all = editors.toArray();
		for (int i = 0; i < all.length; i++) {
			handler.applyTo((Editor) all[i]);
		}
	}
}
