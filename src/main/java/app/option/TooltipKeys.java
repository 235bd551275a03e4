package app.option;

/**
 * Small helpers of the option classes: value comparison, flag boxing and the
 * resource key of an item.
 */
final class TooltipKeys {
	private TooltipKeys() {
	}

	/** Tells whether a property changes from the old to the new value. */
	static boolean isChanged(Object oldValue, Object newValue) {
		return valuesDiffer(oldValue, newValue);
	}

	/** Tells whether two values differ; null equals only null. */
	static boolean valuesDiffer(Object v1, Object v2) {
		return v1 == null ? v2 != null : !v1.equals(v2);
	}

	static Boolean toBoolean(boolean b) {
		return b ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * Returns the value if it is null or of the type.
	 * @exception IllegalArgumentException otherwise
	 */
	static Object checkType(Object value, Class type) {
		if (value != null && !type.isInstance(value)) {
			throw new IllegalArgumentException("argument type mismatch"); //$NON-NLS-1$
		}
		return value;
	}

	/** Returns the resource key of an item: its context, a period and its name. */
	static String tooltipKey(OptionItem item) {
		final Object context = item.getAttribute(OptionItem.ATTRIBUTE_CONTEXT);
		return context != null && context.toString().length() > 0 ? context + "." + item.getName() : item.getName();
	}
}
