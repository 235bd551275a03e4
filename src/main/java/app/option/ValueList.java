package app.option;

/**
 * The values an editor offers to choose from, by index.
 */
final class ValueList {
	private final Object[] values;

	ValueList(Object[] values) {
		this.values = values != null ? values : new Object[0];
	}

	/** Returns the value at the index, or null for an index outside the list such as -1. */
	Object valueAt(int index) {
		return index >= 0 && index < values.length ? values[index] : null;
	}

	/** Returns the index of the value, or -1 if the list does not hold it. */
	int indexOf(Object value) {
		for (int i = 0; i < values.length; i++) {
			if (!TooltipKeys.valuesDiffer(values[i], value)) {
				return i;
			}
		}
		return -1;
	}
}
