package app.option;

/**
 * Models an item that holds a string.
 */
public class StringOptionItem extends ObjectOptionItem {
	/**
	 * Attribute key: Boolean.TRUE makes the default editor a line-wrapping text area.
	 */
	public static final String ATTRIBUTE_MULTILINE = "StringOptionItem.multiline"; //$NON-NLS-1$

	public StringOptionItem(String name, String value) {
		super(name, value);
		setClassType(String.class);
	}

	/** Returns the identifier for this class: "String". */
	public String getType() {
		return "String"; //$NON-NLS-1$
	}

	/**
	 * Sets the value for this option item.
	 * @exception IllegalArgumentException if the value is neither a String nor null
	 */
	public void setValue(Object value) {
		super.setValue(TooltipKeys.checkType(value, String.class));
	}
}
