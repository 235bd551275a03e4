/*
 * Edits one choice from a fixed list of values, with one radio button per value. All buttons share
 * one ButtonGroup with a hidden undefinedButton that is never added to the panel. Selecting that
 * hidden button clears every visible one, so its selection state is the undefined flag and its
 * enabled state is the editor's enabled flag. Values come from an EnumOptionItem or from the
 * caller, item attributes pick the panel layout and the button factory, and ValueList maps between
 * button index and value.
 */
package app.option;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;

import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import y.util.ObjectStringConversion;
import y.util.ObjectStringConverter;

/**
 *  Utility implementation of {@link app.option.ItemEditor}
 *        that uses {@link javax.swing.JRadioButton}
 *        instances to render and modify enumeration values in a user interface.
 */
class RadioButtonGroupEditor extends AbstractItemEditor {
  public static final String ALIGNMENT_KEY = "JRadioButtonGroupEditor.alignment";
  public static final String BUTTON_FACTORY_KEY = "JRadioButtonGroupEditor.buttonFactory";
  public static final String ALIGNMENT_ATTRIBUTE = "alignment";
  public static final String FACTORY_ATTRIBUTE = "factory";

  /**
   * Identity markers for the alignment attribute; LayoutMarker's private constructor allows no
   * others.
   */
  public static final LayoutMarker HORIZONTAL = new LayoutMarker();
  public static final LayoutMarker VERTICAL = new LayoutMarker();

  private JRadioButton[] radioButtons;
  private JRadioButton undefinedButton;
  private JPanel panel;
  /**
   * Index of the last chosen button, or -1 before any choice; it is kept while the value is
   * undefined so it can be restored.
   */
  private int selectedIndex;
  private ValueList valueList;
  private LayoutMarker alignment;
  private ButtonFactory buttonFactory;

  public RadioButtonGroupEditor(OptionItem forItem, GuiFactory factory) {
    super(forItem);

    if (forItem instanceof EnumOptionItem)
      initialize(forItem, factory, ((EnumOptionItem)forItem).getEnum());
    else
      initialize(forItem, factory, null);
  }

  public RadioButtonGroupEditor(OptionItem forItem, GuiFactory factory, Object[] values) {
    super(forItem);
    initialize(forItem, factory, values);
  }

  private void initialize(OptionItem forItem, GuiFactory factory, Object[] values) {
    Object attrib = forItem.getAttribute(ALIGNMENT_KEY);
    // Any attribute that is not a LayoutMarker falls back to VERTICAL.
    if (attrib != null && attrib instanceof LayoutMarker)
      alignment = (LayoutMarker)attrib;
    else
      alignment = VERTICAL;
    attrib = forItem.getAttribute(BUTTON_FACTORY_KEY);
    if (attrib != null && attrib instanceof ButtonFactory)
      buttonFactory = (ButtonFactory)attrib;
    else
      buttonFactory = new DefaultButtonFactory(factory);
    valueList = new ValueList(values);
    // Null values give an empty array and so no visible buttons.
    radioButtons = values != null ? new JRadioButton[values.length] : new JRadioButton[0];
    selectedIndex = -1;
    ButtonGroup buttonGroup = new ButtonGroup();
    undefinedButton = new JRadioButton();
    undefinedButton.setSelected(false);
    for (int i = 0; i < radioButtons.length; ++i) {
      final int index = i;
      radioButtons[i] = buttonFactory.createButton(values[i]);
      radioButtons[i].setSelected(false);
      // A click records the index and publishes directly; unlike setValue, it does not consult
      // vetoable listeners first.
      radioButtons[i].addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Object old = getValue();
          selectedIndex = index;
          publishValueChange(old, valueList.valueAt(index));
        }
      });
      buttonGroup.add(radioButtons[i]);
    }
    // Because the hidden button is in the group, selecting it deselects all real buttons, which is
    // how the undefined state is held.
    buttonGroup.add(undefinedButton);
    setValueUndefined(forItem.isValueUndefined());
    if (alignment == HORIZONTAL)
      buildGridBagPanel();
    else
      buildGridLayoutPanel();
    // Must follow panel creation, because setEnabled also changes the panel's enabled state.
    setEnabled(forItem.isEnabled());
    // Only a defined value is applied, and it goes through setValue so vetoable listeners see it.
    if (!isValueUndefined())
      setValue(forItem.getValue());
  }

  private void buildGridLayoutPanel() {
    panel = alignment == HORIZONTAL ?
        new JPanel(new GridLayout(1, radioButtons.length)) :
        new JPanel(new GridLayout(radioButtons.length, 1));
    for (int i = 0; i < radioButtons.length; ++i)
      panel.add(radioButtons[i]);
  }

  /**
   * All buttons sit in one row. Every button but the last keeps its natural width with a 5-pixel
   * gap on its right, and the last takes all the extra width, so the group stays packed to the
   * left.
   */
  private void buildGridBagPanel() {
    panel = new JPanel(new GridBagLayout());
    for (int i = 0; i < radioButtons.length; ++i) {
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.WEST;
      if (i < radioButtons.length - 1) {
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0d;
        gbc.insets = new Insets(0, 0, 0, 5);
      }
      else {
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0d;
      }
      gbc.gridx = i;
      gbc.gridy = 0;
      panel.add(radioButtons[i], gbc);
    }
  }

  public Object getValue() {
    return valueList.valueAt(selectedIndex);
  }

  public void setValue(Object newValue) {
    Object oldValue = getValue();
    if (TooltipKeys.valuesDiffer(oldValue, newValue)) {
      try {
        // On a veto, the button at selectedIndex is selected again so the group shows the value
        // still held.
        fireVetoableChange(PROPERTY_VALUE, oldValue, newValue);
      }
      catch (PropertyVetoException e) {
        if (selectedIndex >= 0)
          radioButtons[selectedIndex].setSelected(true);
        return;
      }
      int idx = valueList.indexOf(newValue);
      // A value not in the list is dropped after the veto check, leaving the selection as it was.
      if (idx < 0)
        return;
      else {
        selectedIndex = idx;
        // Selecting a real button also deselects the hidden one through the group, so the value
        // becomes defined.
        radioButtons[idx].setSelected(true);
        publishValueChange(oldValue, valueList.valueAt(idx));
      }
    }
  }

  public boolean isEnabled() {
    return undefinedButton.isEnabled();
  }

  public void setEnabled(boolean newEnabled) {
    boolean oldEnabled = undefinedButton.isEnabled(); //JRadioButton extends JComponent
    if (oldEnabled != newEnabled) {
      for (int i = 0; i < radioButtons.length; ++i)
        radioButtons[i].setEnabled(newEnabled);
      panel.setEnabled(newEnabled);
      undefinedButton.setEnabled(newEnabled);
      publishEnabledChange(oldEnabled, !oldEnabled);
    }
  }

  public boolean isValueUndefined() {
    return undefinedButton.isSelected();
  }

  public void setValueUndefined(boolean newUndefined) {
    boolean oldUndefined = undefinedButton.isSelected();
    if (oldUndefined != newUndefined) {
      // Clearing the undefined state restores the last chosen button; if none was ever chosen, the
      // whole group is cleared so that no button is selected.
      if (newUndefined)
        undefinedButton.setSelected(true);
      else if (selectedIndex >= 0)
        radioButtons[selectedIndex].setSelected(true);
      else
        ((DefaultButtonModel)undefinedButton.getModel()).getGroup().clearSelection();
      publishValueUndefinedChange(oldUndefined, newUndefined);
    }
  }

  public JComponent getComponent() {
    return panel;
  }

  interface ButtonFactory {
    JRadioButton createButton(Object value);
  }

  static final class LayoutMarker {
    private LayoutMarker() {}
  }

  class DefaultButtonFactory implements ButtonFactory {
    private GuiFactory guiFactory;
    private ObjectStringConverter converter;
    private final String keyPrefix;

    public DefaultButtonFactory(GuiFactory guiFactory) {
      this.guiFactory = guiFactory;
      this.converter = ObjectStringConversion.getInstance();
      Object context = item.getAttribute(OptionItem.ATTRIBUTE_CONTEXT);
      // Builds the lookup prefix from the item's context and name. For a context "view" and name
      // "mode" the prefix is "view.mode.VALUE.", and a value "FAST" is then looked up as
      // "view.mode.VALUE.FAST".
      this.keyPrefix = new StringBuffer()
          .append(context != null ? context.toString() + "." : "")
          .append(item.getName()).append(".VALUE.").toString();
    }

    public JRadioButton createButton(Object value) {
      String text;
      // The undefined marker gets an empty label. A null value, or a factory with no GuiFactory,
      // falls back to the string converter, with Object.class as the type for null.
      if (value == OptionItem.UNDEFINED)
        text = "";
      else
      if (value == null || guiFactory == null)
        text = converter.convertToString(value, value != null ? value.getClass() : Object.class);
      else
        text = guiFactory.getString(keyPrefix + value.toString());
      return new JRadioButton(text);
    }
  }
}
