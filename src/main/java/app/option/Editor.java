package app.option;

import java.util.EventListener;

import javax.swing.JComponent;

/**
 * A part of a user interface that edits options.
 */
public interface Editor {
	/** Returns the Swing component of this editor; rows of a table have none. */
	JComponent getComponent();

	/**
	 * Hears of the editors that are registered with an option item or removed from it.
	 */
	interface Listener extends EventListener {
		/** Called after the editor was registered with the source. */
		void editorAdded(Object source, Editor editor);

		/** Called after the editor was removed from the source. */
		void editorRemoved(Object source, Editor editor);
	}
}
