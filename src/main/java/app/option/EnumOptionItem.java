package app.option;

/**
 * Models an item whose value is one of a fixed array of values. Its class type is the
 * array's component type.
 */
public class EnumOptionItem extends ObjectOptionItem {
	/**
	 * Attribute key: Boolean.TRUE makes the default editor a group of radio buttons
	 * instead of a combo box.
	 */
	public static final String ATTRIBUTE_RADIO_BUTTONS = "EnumOptionItem.radioButtons"; //$NON-NLS-1$

	private final Object[] values;

	/** Creates an item whose value is <code>values[index]</code>. */
	public EnumOptionItem(String name, Object[] values, int index) {
		super(name, values[index]);
		this.values = values;
		setClassType(values.getClass().getComponentType());
	}

	/** Returns the values to choose from. */
	public Object[] getEnum() {
		return values;
	}

	/** Returns the identifier for this class: "Enum". */
	public String getType() {
		return "Enum"; //$NON-NLS-1$
	}

	/**
	 * Sets the value for this option item.
	 * @exception IllegalArgumentException if the value is not one of the enum's values
	 */
	public void setValue(Object value) {
		if (new ValueList(values).indexOf(value) < 0) {
			throw new IllegalArgumentException("not an enum value: " + value); //$NON-NLS-1$
		}
		super.setValue(value);
	}
}
