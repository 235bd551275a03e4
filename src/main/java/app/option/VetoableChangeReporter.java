package app.option;

import java.beans.VetoableChangeListener;

/**
 * Something that asks VetoableChangeListeners before it changes a property.
 */
public interface VetoableChangeReporter {
	void addVetoableChangeListener(VetoableChangeListener listener);

	void removeVetoableChangeListener(VetoableChangeListener listener);

	/** Registers a listener for the named property only. */
	void addVetoableChangeListener(String name, VetoableChangeListener listener);

	void removeVetoableChangeListener(String name, VetoableChangeListener listener);
}
