package app.option;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Makes the editor of an item by its type: a check box for a BoolOptionItem, radio buttons
 * for an EnumOptionItem with ATTRIBUTE_RADIO_BUTTONS set, else a combo box, a combo box of
 * images for an ImageOptionItem, a spinner within the min and max attributes for an
 * IntOptionItem or DoubleOptionItem, a CommentEditor for a StringOptionItem with
 * ATTRIBUTE_MULTILINE set and a text field for any other item. The editor is registered
 * with its item.
 */
class DefaultEditorFactory {
	ItemEditor createEditor(OptionItem item) {
		final ItemEditor editor;
		if (item instanceof BoolOptionItem) {
			editor = new ComponentEditor(item, new JCheckBox());
		} else if (item instanceof EnumOptionItem) {
			editor = Boolean.TRUE.equals(item.getAttribute(EnumOptionItem.ATTRIBUTE_RADIO_BUTTONS))
					? (ItemEditor) new RadioButtonGroupEditor(item, null)
					: new ComponentEditor(item, new JComboBox(((EnumOptionItem) item).getEnum()));
		} else if (item instanceof ImageOptionItem) {
			editor = new ComponentEditor(item, new ImageTableEditor((ImageOptionItem) item, null).getComponent());
		} else if ((item instanceof IntOptionItem || item instanceof DoubleOptionItem) && item.getValue() != null) {
			final SpinnerNumberModel model = new SpinnerNumberModel((Number) item.getValue(), null, null, new Integer(1));
			model.setMinimum((Comparable) AbstractItemEditor.bound(item, false));
			model.setMaximum((Comparable) AbstractItemEditor.bound(item, true));
			editor = new ComponentEditor(item, new JSpinner(model));
		} else if (Boolean.TRUE.equals(item.getAttribute(StringOptionItem.ATTRIBUTE_MULTILINE))) {
			editor = new CommentEditor(item, null);
		} else {
			editor = new BaseItemEditor(item, null, new JTextField(BaseItemEditor.initialText(item, null),
					BaseItemEditor.initialColumns(item, null)));
		}
		return item.addEditor(editor);
	}

	/**
	 * Item editor over a check box, a spinner or a combo box.
	 */
	static final class ComponentEditor extends AbstractItemEditor implements ActionListener, ChangeListener {
		private final JComponent component;

		ComponentEditor(OptionItem item, Component component) {
			super(item);
			this.component = (JComponent) component;
			if (component instanceof JSpinner) {
				((JSpinner) component).addChangeListener(this);
			} else if (component instanceof JComboBox) {
				((JComboBox) component).addActionListener(this);
			} else {
				((JCheckBox) component).addActionListener(this);
			}
			showValue(getValue());
			setEnabled(item.isEnabled());
			setValueUndefined(item.isValueUndefined());
		}

		public JComponent getComponent() {
			return component;
		}

		void showValue(Object value) {
			if (component instanceof JSpinner) {
				if (value != null) {
					((JSpinner) component).setValue(value);
				}
			} else if (component instanceof JComboBox) {
				final JComboBox box = (JComboBox) component;
				if (value != null && ((DefaultComboBoxModel) box.getModel()).getIndexOf(value) < 0) {
					box.addItem(value); // a new image, say
				}
				box.setSelectedItem(value);
			} else {
				((JCheckBox) component).setSelected(Boolean.TRUE.equals(value));
			}
		}

		/** Hands the value the user chose on. */
		public void actionPerformed(ActionEvent e) {
			if (!adjusting) {
				setValue(component instanceof JComboBox ? ((JComboBox) component).getSelectedItem()
						: TooltipKeys.toBoolean(((JCheckBox) component).isSelected()));
			}
		}

		/** Hands the value the user chose on. */
		public void stateChanged(ChangeEvent e) {
			if (!adjusting) {
				setValue(((JSpinner) component).getValue());
			}
		}
	}
}
