package app.option;

/**
 * Models an item that holds a boolean value.
 */
public class BoolOptionItem extends ObjectOptionItem {
	public BoolOptionItem(String name, boolean value) {
		super(name, TooltipKeys.toBoolean(value));
		setClassType(Boolean.TYPE);
	}

	/** Returns the identifier for this class: "Bool". */
	public String getType() {
		return "Bool"; //$NON-NLS-1$
	}

	/**
	 * Sets the value for this option item.
	 * @exception IllegalArgumentException if the value is neither a Boolean nor null
	 */
	public void setValue(Object value) {
		super.setValue(TooltipKeys.checkType(value, Boolean.class));
	}
}
