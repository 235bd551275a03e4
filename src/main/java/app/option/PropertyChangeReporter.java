package app.option;

import java.beans.PropertyChangeListener;

/**
 * Something that reports changes of its properties to PropertyChangeListeners.
 */
public interface PropertyChangeReporter {
	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);

	/** Registers a listener for the named property only. */
	void addPropertyChangeListener(String name, PropertyChangeListener listener);

	void removePropertyChangeListener(String name, PropertyChangeListener listener);
}
