package app.option;

/**
 * Models an item that holds a double value. Its editors keep the value within the
 * ATTRIBUTE_MIN_VALUE and ATTRIBUTE_MAX_VALUE attributes, where set.
 */
public class DoubleOptionItem extends ObjectOptionItem {
	/** Attribute key for the minimum allowed double value. */
	public static final String ATTRIBUTE_MIN_VALUE = "DoubleOptionItem.minValue"; //$NON-NLS-1$

	/** Attribute key for the maximum allowed double value. */
	public static final String ATTRIBUTE_MAX_VALUE = "DoubleOptionItem.maxValue"; //$NON-NLS-1$

	public DoubleOptionItem(String name, double value) {
		super(name, new Double(value));
		setClassType(Double.TYPE);
	}

	/** Returns the identifier for this class: "Double". */
	public String getType() {
		return "Double"; //$NON-NLS-1$
	}

	/**
	 * Sets the value for this option item.
	 * @exception IllegalArgumentException if the value is neither a Double nor null
	 */
	public void setValue(Object value) {
		super.setValue(TooltipKeys.checkType(value, Double.class));
	}
}
