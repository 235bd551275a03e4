/*
 * Base class for option items: it keeps the name, class type, tip text and the enabled and
 * undefined flags, and stores attributes and listeners in a PropertyHolder. Each setter returns
 * early when nothing changed; otherwise it updates the field and fires a property change. For
 * value, enabled and undefined state it also publishes an EditorChange that the EditorManager
 * applies to every registered editor whose isAutoAdopt is true. Subclasses supply getValue,
 * setValue, resetValue and getType, and call publishValue after storing a value.
 */
package app.option;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import y.util.D;
import y.util.ObjectStringConversion;

public abstract class OptionItem implements PropertyChangeReporter,
VetoableChangeReporter {

	/**
	 * Color value that signals an unspecified value state of an
	 * <code>OptionItem</code>.
	 */
	public static final Color COLOR_UNDEFINED = Color.lightGray;

	/**
	 * Marker object for an unspecified value.
	 */
	public static final Object UNDEFINED = "y.option.OptionItem.UNDEFINED"; //$NON-NLS-1$

	/**
	 * Attribute key for context values attached to an item.
	 */
	public static final String ATTRIBUTE_CONTEXT = "OptionItem.context"; //$NON-NLS-1$

	/**
	 * Attribute key for Collections of OptionGroup instances that an OptionItem is associated with.
	 */
	public static final String ATTRIBUTE_GROUPS = "OptionItem.groups"; //$NON-NLS-1$

	/**
	 * Attribute key for long descriptions.
	 */
	public static final String ATTRIBUTE_LONG_DESCRIPTION = "OptionItem.longDescription"; //$NON-NLS-1$

	/**
	 * Property name for enabled/disabled states.
	 */
	public static final String PROPERTY_ENABLED = "enabled"; //$NON-NLS-1$

	/**
	 * Property key for both PropertyChange- and VetoableChange-events that are fired
	 * whenever the value of this item is changed.
	 */
	public static final String PROPERTY_VALUE = "value"; //$NON-NLS-1$

	/**
	 * Property name fired by setValueUndefined with the old and new flag.
	 */
	public static final String PROPERTY_VALUE_UNDEFINED = "valueUndefined"; //$NON-NLS-1$

	/**
	 * Property key for the <code>Class</code> type of this item.
	 */
	public static final String PROPERTY_CLASS_TYPE = "classType"; //$NON-NLS-1$

	/**
	 * Property key for tip text changes.
	 */
	public static final String PROPERTY_TIP_TEXT = "tipText"; //$NON-NLS-1$

	/**
	 * One factory is shared by all items; getEditor asks it for an editor on every call.
	 */
	private static final DefaultEditorFactory defaultEditorFactory = new DefaultEditorFactory();

	/**
	 * The name of this option item.
	 */
	protected String name;

	/**
	 * Whether the value of this item is undefined.
	 */
	boolean valueUndefined;

	/**
	 * The enabled status of this item.
	 */
	boolean enabled;

	/**
	 * Created lazily by addEditor or addEditorListener; null means no editor or listener was ever
	 * registered, which publishChange and the remove methods treat as nothing to do.
	 */
	private EditorManager editors;

	/**
	 * Holds the attributes and listeners of this item.
	 */
	private final PropertyHolder support;

	private String tipText;

	/**
	 * The item's optional class type.
	 */
	private Class classType;

	/**
	 * Creates an instance of OptionItem
	 */
	protected OptionItem() {
		// All constructors end in OptionItem(Class, String); this one leaves the class type null
		// and the name empty, so getStringValue returns null for non-null values and
		// setStringValue ignores anything but "<null/>".
		this((Class) null);
	}

	/**
	 * Creates an instance of OptionItem
	 */
	protected OptionItem(Class classType) {
		this(classType, ""); //$NON-NLS-1$
	}


	protected OptionItem(String name) {
		this(null, name);
	}

	/**
	 * Creates an instance of OptionItem
	 */
	protected OptionItem(Class classType, String name) {
		this.classType = classType;
		this.name = name;
		this.enabled = true;
		this.editors = null;
		support = new PropertyHolder(this);

		// Runs after support is assigned, since setAttribute writes into it; every item starts
		// with this attribute set to true.
		setAttribute("ItemEditor.autoAdopt", Boolean.TRUE);
	}

	/**
	 * Sets the Class type of this item.
	 */
	protected void setClassType(Class type) {
		// Subclass constructors call this to replace the class type passed to super; listeners get
		// a classType event only when the type actually changes.
		final Class oldType = this.classType;
		if (! TooltipKeys.isChanged(oldType, type)) {
			return;
		}
		this.classType = type;
		firePropertyChange(PROPERTY_CLASS_TYPE, oldType, type);
	}

	/**
	 * Returns the Class type of this item.
	 */
	public Class getClassType() {
		return this.classType;
	}

	/**
	 * Retrieves the name of this option item.
	 */
	public String getName() {
		return this.name;
	}

	public void setTipText(String tipText) {
		final String oldTipText = this.tipText;
		if (! TooltipKeys.isChanged(oldTipText, tipText)) {
			return;
		}
		this.tipText = tipText;
		firePropertyChange(PROPERTY_TIP_TEXT, oldTipText, tipText);
	}

	public String getTipText() {
		return tipText;
	}

	/**
	 * Signals whether this item is currently enabled.
	 */
	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Sets the enabled state of this item. This also sets the enabled state
	 * of any auto-adopting ItemEditor registered with this item.
	 */
	public void setEnabled(boolean enabled) {
		final boolean oldEnabled = this.enabled;
		if (oldEnabled != enabled) {
			this.enabled = enabled;
			// The flags are converted before firing because the property change methods take
			// Object values.
			firePropertyChange(PROPERTY_ENABLED, TooltipKeys.toBoolean(oldEnabled), TooltipKeys.toBoolean(enabled));
			publishEnabled(enabled);
		}
	}

	/**
	 * Signals whether this item wants its name to be displayed by its editor.
	 */
	public boolean wantsVisibleName() {
		return true;
	}

	/**
	 * Converts the value to a string by means of its class type.
	 */
	public String getStringValue() {
		// Example: a null value gives "<null/>", which setStringValue turns back into null; with
		// no class type, or when conversion throws IllegalArgumentException, the result is null.
		if (getValue() == null) {
			return "<null/>";
		}
		if (classType != null) {
			try {
				return ObjectStringConversion.getInstance().convertToString(getValue(),
						classType);
			} catch (IllegalArgumentException e) {
				return null;
			}

		} else
			return null;
	}

	/**
	 * Sets the value from a string by means of its class type.
	 */
	public void setStringValue(String stringValue) {
		// Only the exact text "<null/>" clears the value; with no class type any other string is
		// ignored, and a failed conversion is passed to D.bug and leaves the value as it was.
		if ("<null/>".equals(stringValue)) {
			setValue(null);
		} else if (classType != null) {
			try {
				setValue(ObjectStringConversion.getInstance().convertToObject(
						stringValue, classType));
			} catch (IllegalArgumentException e) {
				D.bug(e);
			}

		}
	}

	/**
	 * Returns a standard editor that can be used to change the value of this
	 * OptionItem implementation.
	 */
	public JComponent getEditor() {
		// Builds the editor through the shared factory and returns only its Swing component.
		return defaultEditorFactory.createEditor(this).getComponent();
	}

	/**
	 * Returns the standard editor; the arguments are ignored.
	 */
	public JComponent getEditor(GuiFactory guiFactory, String labelText) {
		return getEditor();
	}

	/**
	 * Always returns true.
	 */
	public boolean adoptEditorValue() {
		return true;
	}

	/**
	 * Resets the value of the option.
	 */
	public abstract void resetValue();

	/**
	 * Always returns true.
	 */
	public boolean checkEditorValue() {
		return true;
	}

	/**
	 * Signals whether this item has an undefined value.
	 */
	public boolean isValueUndefined() {
		return this.valueUndefined;
	}

	/**
	 * Signals that this item has an unspecified value.
	 */
	public void setValueUndefined(boolean valueUndefined) {
		final boolean oldValueUndefined = this.valueUndefined;
		if (oldValueUndefined == valueUndefined) {
			return;
		}
		this.valueUndefined = valueUndefined;
		// Same pattern as setEnabled: nothing happens when the flag is unchanged; otherwise an
		// event fires and auto-adopting editors get setValueUndefined.
		firePropertyChange(PROPERTY_VALUE_UNDEFINED, TooltipKeys.toBoolean(oldValueUndefined), TooltipKeys.toBoolean(valueUndefined));
		publishValueUndefined(valueUndefined);
	}

	/**
	 * Retrieves an optional annotation attribute.
	 */
	public Object getAttribute(String name) {
		return this.support.getProperty(name);
	}

	/**
	 * Removes an optional annotation attribute.
	 */
	public void removeAttribute(String name) {
		this.support.removeProperty(name);
	}

	/**
	 * Sets an optional annotation attribute.
	 */
	public void setAttribute(String name, Object value) {
		this.support.setProperty(name, value);
	}

	/**
	 * Returns the identifier for this OptionItem class.
	 */
	public abstract String getType();

	/**
	 * Returns the option value for this option item.
	 */
	public abstract Object getValue();

	/**
	 * Sets the option value for this option item.
	 */
	public abstract void setValue(Object value);

	/**
	 * Subclasses call this after storing a value, and also after a veto, to bring editors back in
	 * line with the item.
	 */
	protected void publishValue(Object value) {
		publishChange(new ValueChange(value));
	}

	protected void publishValueUndefined(boolean undef) {
		publishChange(new UndefinedChange(undef));
	}

	protected void publishEnabled(boolean enabled) {
		publishChange(new EnabledChange(enabled));
	}

	/**
	 * Registers an ItemEditor with this item. Changes of value, undefined state
	 * and enabled state of this item are passed on to registered editors that are
	 * <code>editor.isAutoAdopt()</code>.
	 */
	public ItemEditor addEditor(ItemEditor editor) {
		if (this.editors == null) {
			// The manager is shared by editors and editor listeners, so either kind of
			// registration creates it.
			this.editors = new EditorManager(this, 1);
		}
		this.editors.addEditor(editor);
		return editor;
	}


	/**
	 * Removes an ItemEditor from the set of dependent editors. Nothing is done if
	 * no editor was ever registered with this item.
	 * @see #addEditor(ItemEditor)
	 */
	public void removeEditor(ItemEditor editor) {
		if (this.editors == null) {
			return;
		}
		this.editors.removeEditor(editor);
	}

	/**
	 * Returns the ItemEditor instances registered with this item.
	 */
	public List getEditors() {
		if (this.editors == null) {
			// Returns the shared immutable empty list when nothing was registered.
			return Collections.EMPTY_LIST;
		} else {
			return this.editors.getEditors();
		}
	}


	/**
	 * Adds a Editor.Listener to the set of callback handlers.
	 */
	public void addEditorListener(Editor.Listener listener) {
		if (this.editors == null) {
			this.editors = new EditorManager(this, 1);
		}
		this.editors.addListener(listener);
	}

	/**
	 * Removes a Editor.Listener from the set of callback handlers.
	 */
	public void removeEditorListener(Editor.Listener listener) {
		if (this.editors == null) {
			return;
		}
		this.editors.removeListener(listener);
	}

	void publishChange(EditorChange ec) {
		// Without a manager there are no editors, so the change is dropped.
		if (this.editors != null) {
			this.editors.applyToAll(ec);
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		this.support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		this.support.removePropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
		this.support.addPropertyChangeListener(name, listener);
	}

	public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
		this.support.removePropertyChangeListener(name, listener);
	}

	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		this.support.firePropertyChange(propertyName, oldValue, newValue);
	}
	/**
	 * Passes a prebuilt event straight through, for callers that build the event themselves.
	 */
	protected void firePropertyChange(PropertyChangeEvent evt) {
		this.support.firePropertyChangeEvent(evt);
	}

	public void addVetoableChangeListener(VetoableChangeListener listener) {
		this.support.addVetoableChangeListener(listener);
	}

	public void removeVetoableChangeListener(VetoableChangeListener listener) {
		this.support.removeVetoableChangeListener(listener);
	}

	public void addVetoableChangeListener(String name, VetoableChangeListener listener) {
		this.support.addVetoableChangeListener(name, listener);
	}

	public void removeVetoableChangeListener(String name, VetoableChangeListener listener) {
		this.support.removeVetoableChangeListener(name, listener);
	}

	/**
	 * A PropertyVetoException from any listener propagates to the caller, which must then leave
	 * its value unchanged; ObjectOptionItem.setValue does so.
	 */
	protected void fireVetoableChange(String propertyName, Object oldValue, Object newValue)
	throws PropertyVetoException {
		this.support.fireVetoableChange(propertyName, oldValue, newValue);
	}

	protected void fireVetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
		this.support.fireVetoableChangeEvent(evt);
	}


	/**
	 * Carries a new undefined flag to editors; like the other changes it leaves editors whose
	 * isAutoAdopt is false untouched.
	 */
	private static final class UndefinedChange extends EditorChange {
		private boolean undefined;
		public UndefinedChange(boolean undefined) {
			this.undefined = undefined;
		}
		public void applyTo(ItemEditor editor) {
			if (editor.isAutoAdopt()) {
				editor.setValueUndefined(this.undefined);
			}
		}
	}


	/**
	 * Carries a new enabled flag; editors whose isAutoAdopt is false keep their own state.
	 */
	private static final class EnabledChange extends EditorChange {
		private boolean enabled;
		public EnabledChange(boolean enabled) {
			this.enabled = enabled;
		}
		public void applyTo(ItemEditor editor) {
			if (editor.isAutoAdopt()) {
				editor.setEnabled(this.enabled);
			}
		}
	}


	/**
	 * Carries a value to editors; the same object reference is passed on, not a copy.
	 */
	private static final class ValueChange extends EditorChange {
		private Object value;
		public ValueChange(Object value) {
			this.value = value;
		}
		public void applyTo(ItemEditor editor) {
			if (editor.isAutoAdopt()) {
				editor.setValue(this.value);
			}
		}
	}


	/**
	 * Lets the EditorManager apply a change to each editor through the EditorHandler interface;
	 * the generic applyTo casts, so every editor the manager holds must be an ItemEditor.
	 */
	abstract static class EditorChange implements EditorManager.EditorHandler {

		public void applyTo(Editor editor) {
			applyTo((ItemEditor) editor);
		}

		public abstract void applyTo(ItemEditor editor);
	}
}
