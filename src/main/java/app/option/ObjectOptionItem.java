/*
 * Keeps an arbitrary object as the option value, together with a backup that resetValue restores.
 * setValue asks vetoable listeners first, then stores the value, fires the property change and
 * pushes the value to auto-adopting editors.
 */
package app.option;

import java.beans.PropertyVetoException;

public class ObjectOptionItem extends OptionItem implements BackupValueOwner  {

	/**
	 * Package-private, so subclasses read it directly and bypass getValue.
	 */
	Object value;
	Object backupValue;

	/**
	 * Creates an option item with the given value, which also becomes its
	 * backup value.
	 */
	public ObjectOptionItem(String name, Object value) {
		super(objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass, name);
		this.value = value;
		this.backupValue = value;
	}

	/**
	 * Returns the identifier for this class: "Object".
	 */
	public String getType() {
		return "Object"; //$NON-NLS-1$
	}

	/**
	 * Returns the option value for this option item.
	 */
	public Object getValue() {
		return this.value;
	}

	/**
	 * Sets the option value for this option item. Fires an accompanying
	 * PropertyChangeEvent for the property "value". If the change is vetoed by a
	 * VetoableChangeListener, the previous value is published to the editors
	 * again.
	 */
	public void setValue(Object newValue) {
		final Object oldValue = this.value;
		if (! TooltipKeys.isChanged(oldValue, newValue)) {
			return;
		}
		try {
			fireVetoableChange(OptionItem.PROPERTY_VALUE, oldValue, newValue);
		} catch (PropertyVetoException ex) {
			// Editors that proposed the rejected value are set back to the old one.
			publishValue(oldValue);
			return;
		}
		// Assigned before firing, so listeners that call getValue see the new value.
		this.value = newValue;
		firePropertyChange(OptionItem.PROPERTY_VALUE, oldValue, this.value);
		publishValue(this.value);
	}

	/** Resets the value. */
	public void resetValue() {
		final Object oldValue = this.value;
		if (! TooltipKeys.isChanged(oldValue, this.backupValue)) {
			return;
		}
		// No vetoable check here: a reset always goes through when the value differs from the
		// backup.
		this.value = this.backupValue;
		firePropertyChange(OptionItem.PROPERTY_VALUE, oldValue, this.value);
		publishValue(this.value);
	}

	public Object getBackupValue() {
		return this.backupValue;
	}

	static Class objectClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException t) {
			throw new NoClassDefFoundError(t.getMessage());
		}

	}
}
