package app.option;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Ties the state of items of an OptionHandler to the values of other items.
 */
public class ConstraintManager {
	private final OptionHandler handler;

	public ConstraintManager(OptionHandler handler) {
		this.handler = handler;
	}

	/**
	 * Enables the target item exactly while the source item's value equals the given value,
	 * starting now.
	 */
	public void setEnabledOnValueEquals(String source, final Object value, String target) {
		final OptionItem sourceItem = handler.getItem(source);
		final OptionItem targetItem = handler.getItem(target);
		final PropertyChangeListener l = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				targetItem.setEnabled(!TooltipKeys.valuesDiffer(value, sourceItem.getValue()));
			}
		};
		sourceItem.addPropertyChangeListener(OptionItem.PROPERTY_VALUE, l);
		l.propertyChange(null);
	}
}
