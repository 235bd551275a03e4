package app.option;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named group of the items of an OptionHandler, in the order they were added.
 */
public class OptionSection {
	/** Attribute key for long descriptions. */
	public static final String ATTRIBUTE_LONG_DESCRIPTION = "OptionSection.longDescription"; //$NON-NLS-1$

	/** Attribute key for the context of the section's resource keys. */
	public static final String ATTRIBUTE_CONTEXT = "OptionSection.context"; //$NON-NLS-1$

	private final String name;
	private final List items = new ArrayList();
	private final Map attributes = new HashMap();

	public OptionSection(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addItem(OptionItem item) {
		items.add(item);
	}

	public int itemCount() {
		return items.size();
	}

	public OptionItem item(int index) {
		return (OptionItem) items.get(index);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
}
