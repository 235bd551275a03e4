package app.option;

import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

/**
 * Base of the item editors. It keeps the editor's value, enabled and undefined state,
 * asks its vetoable listeners before a value change, hands each new value and undefined
 * state to its item and reports the changes to its property change listeners.
 * Subclasses show the value in their component.
 */
abstract class AbstractItemEditor implements ItemEditor, PropertyChangeReporter, VetoableChangeReporter {
	/** The item this editor edits. */
	protected final OptionItem item;

	/** Whether the value shown is undefined. */
	protected boolean valueUndefined;

	/**
	 * Set while the component is updated from the value, and by subclasses while they hand on
	 * user input, so that neither echoes the other.
	 */
	boolean adjusting;

	private boolean enabled = true;
	private Object value;
	private final PropertyHolder support = new PropertyHolder(this);

	AbstractItemEditor(OptionItem item) {
		this.item = item;
		this.value = item.getValue();
	}

	public OptionItem getItem() {
		return item;
	}

	/** Tells whether the item's attribute "ItemEditor.autoAdopt" is not false. */
	public boolean isAutoAdopt() {
		return !Boolean.FALSE.equals(item.getAttribute("ItemEditor.autoAdopt"));
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Sets and shows the value unless a vetoable listener refuses it, then hands it to the item.
	 */
	public void setValue(Object newValue) {
		final Object oldValue = value;
		if (!TooltipKeys.valuesDiffer(oldValue, newValue)) {
			return;
		}
		try {
			fireVetoableChange(PROPERTY_VALUE, oldValue, newValue);
		} catch (PropertyVetoException e) {
			show(oldValue);
			return;
		}
		value = newValue;
		show(newValue);
		publishValueChange(oldValue, newValue);
	}

	/** Shows the value in the component; rows of a table have none. */
	void showValue(Object value) {
	}

	private void show(Object value) {
		if (!adjusting) {
			adjusting = true;
			try {
				showValue(value);
			} finally {
				adjusting = false;
			}
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			if (getComponent() != null) {
				getComponent().setEnabled(enabled);
			}
			publishEnabledChange(!enabled, enabled);
		}
	}

	public boolean isValueUndefined() {
		return valueUndefined;
	}

	public void setValueUndefined(boolean valueUndefined) {
		if (this.valueUndefined != valueUndefined) {
			this.valueUndefined = valueUndefined;
			publishValueUndefinedChange(!valueUndefined, valueUndefined);
		}
	}

	/**
	 * Hands a new value to the item and reports it. A value the item refuses, being of the
	 * wrong type, outside the item's min and max attributes or vetoed, gives way to the
	 * item's value again.
	 */
	protected void publishValueChange(Object oldValue, Object newValue) {
		if (inBounds(newValue)) {
			try {
				item.setValue(newValue);
			} catch (IllegalArgumentException e) {
				// refused: the item's value is shown again below
			}
		}
		if (TooltipKeys.valuesDiffer(item.getValue(), newValue)) {
			setValue(item.getValue());
		} else {
			support.firePropertyChange(PROPERTY_VALUE, oldValue, newValue);
		}
	}

	protected void publishEnabledChange(boolean oldEnabled, boolean newEnabled) {
		support.firePropertyChange(OptionItem.PROPERTY_ENABLED, TooltipKeys.toBoolean(oldEnabled),
				TooltipKeys.toBoolean(newEnabled));
	}

	/** Hands the undefined state to the item and reports it. */
	protected void publishValueUndefinedChange(boolean oldUndefined, boolean newUndefined) {
		item.setValueUndefined(newUndefined);
		support.firePropertyChange(OptionItem.PROPERTY_VALUE_UNDEFINED, TooltipKeys.toBoolean(oldUndefined),
				TooltipKeys.toBoolean(newUndefined));
	}

	protected void fireVetoableChange(String name, Object oldValue, Object newValue) throws PropertyVetoException {
		support.fireVetoableChange(name, oldValue, newValue);
	}

	/** Returns the item's min or max attribute, as an IntOptionItem or DoubleOptionItem keeps it. */
	static Object bound(OptionItem item, boolean max) {
		if (item instanceof DoubleOptionItem) {
			return item.getAttribute(max ? DoubleOptionItem.ATTRIBUTE_MAX_VALUE : DoubleOptionItem.ATTRIBUTE_MIN_VALUE);
		}
		return item.getAttribute(max ? IntOptionItem.ATTRIBUTE_MAX_VALUE : IntOptionItem.ATTRIBUTE_MIN_VALUE);
	}

	private boolean inBounds(Object value) {
		if (!(value instanceof Number)) {
			return true;
		}
		final double d = ((Number) value).doubleValue();
		final Object min = bound(item, false);
		final Object max = bound(item, true);
		return !(min instanceof Number && d < ((Number) min).doubleValue())
				&& !(max instanceof Number && d > ((Number) max).doubleValue());
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
		support.addPropertyChangeListener(name, listener);
	}

	public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
		support.removePropertyChangeListener(name, listener);
	}

	public void addVetoableChangeListener(VetoableChangeListener listener) {
		support.addVetoableChangeListener(listener);
	}

	public void removeVetoableChangeListener(VetoableChangeListener listener) {
		support.removeVetoableChangeListener(listener);
	}

	public void addVetoableChangeListener(String name, VetoableChangeListener listener) {
		support.addVetoableChangeListener(name, listener);
	}

	public void removeVetoableChangeListener(String name, VetoableChangeListener listener) {
		support.removeVetoableChangeListener(name, listener);
	}
}
