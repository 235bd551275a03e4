package app.option;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named set of option items in sections. Items go into the section last chosen
 * with useSection; items added before any section go into one unnamed section.
 * Each item and section gets the handler's name as its context, so the keys of
 * their texts read <code>handlerName.itemName</code>.
 * Values are read back by item name; an enum's value is its selected value.
 */
public class OptionHandler {
	private final String name;
	private final List sections = new ArrayList();
	private final Map items = new HashMap();
	private final Map attributes = new HashMap();
	private OptionSection section;
	private GuiFactory guiFactory;

	public OptionHandler(String name) {
		this.name = name;
	}

	/** Makes the named section, created if new, the one that later items go into. */
	public OptionSection useSection(String sectionName) {
		for (int i = 0; i < sections.size(); i++) {
			if (section(i).getName().equals(sectionName)) {
				return section = section(i);
			}
		}
		section = new OptionSection(sectionName);
		section.setAttribute(OptionSection.ATTRIBUTE_CONTEXT, name);
		sections.add(section);
		return section;
	}

	/** Adds the item to the current section. */
	public OptionItem addItem(OptionItem item) {
		if (section == null) {
			useSection("");
		}
		section.addItem(item);
		items.put(item.getName(), item);
		if (item.getAttribute(OptionItem.ATTRIBUTE_CONTEXT) == null) {
			item.setAttribute(OptionItem.ATTRIBUTE_CONTEXT, name);
		}
		return item;
	}

	public IntOptionItem addInt(String itemName, int value) {
		return (IntOptionItem) addItem(new IntOptionItem(itemName, value));
	}

	public IntOptionItem addInt(String itemName, int value, int min, int max) {
		return (IntOptionItem) addItem(new IntOptionItem(itemName, value, min, max));
	}

	public DoubleOptionItem addDouble(String itemName, double value) {
		return (DoubleOptionItem) addItem(new DoubleOptionItem(itemName, value));
	}

	public BoolOptionItem addBool(String itemName, boolean value) {
		return (BoolOptionItem) addItem(new BoolOptionItem(itemName, value));
	}

	public StringOptionItem addString(String itemName, String value) {
		return (StringOptionItem) addItem(new StringOptionItem(itemName, value));
	}

	/** Adds an item whose value is <code>values[index]</code>. */
	public EnumOptionItem addEnum(String itemName, Object[] values, int index) {
		return (EnumOptionItem) addItem(new EnumOptionItem(itemName, values, index));
	}

	/** Returns the item of that name, or null. */
	public OptionItem getItem(String itemName) {
		return (OptionItem) items.get(itemName);
	}

	/** Returns the value of the named item. */
	public Object get(String itemName) {
		return getItem(itemName).getValue();
	}

	public int getInt(String itemName) {
		return ((Number) get(itemName)).intValue();
	}

	public double getDouble(String itemName) {
		return ((Number) get(itemName)).doubleValue();
	}

	public boolean getBool(String itemName) {
		return ((Boolean) get(itemName)).booleanValue();
	}

	/** Returns the value of the named item as a string, or null for no value. */
	public String getString(String itemName) {
		final Object value = get(itemName);
		return value != null ? value.toString() : null;
	}

	public int sectionCount() {
		return sections.size();
	}

	public OptionSection section(int index) {
		return (OptionSection) sections.get(index);
	}

	public Object getAttribute(String attributeName) {
		return attributes.get(attributeName);
	}

	public void setAttribute(String attributeName, Object value) {
		attributes.put(attributeName, value);
	}

	/** Returns the source of the texts of this handler's editors, or null. */
	public GuiFactory getGuiFactory() {
		return guiFactory;
	}

	public void setGuiFactory(GuiFactory guiFactory) {
		this.guiFactory = guiFactory;
	}
}
