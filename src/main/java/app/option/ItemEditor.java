package app.option;

/**
 * An editor for the value of one OptionItem. It shows the value the item publishes
 * while it is auto-adopting, and hands the values the user enters to the item.
 */
public interface ItemEditor extends Editor {
	/** Property name of value changes. */
	String PROPERTY_VALUE = OptionItem.PROPERTY_VALUE;

	/** Returns the item this editor edits. */
	OptionItem getItem();

	Object getValue();

	void setValue(Object value);

	boolean isEnabled();

	void setEnabled(boolean enabled);

	boolean isValueUndefined();

	void setValueUndefined(boolean valueUndefined);

	/** Tells whether this editor takes over the value, enabled and undefined state its item publishes. */
	boolean isAutoAdopt();
}
