package y.io.gml;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects the attributes of one GML section and makes an item of them, for
 * example a realizer. Use: {@link #begin()}, {@link #addAttribute(String, Object)}
 * for each attribute, {@link #end()}, then {@link #getItem()}. The typed getters
 * give defaults for absent attributes and convert between numbers, booleans and
 * strings as GML and XGML write them.
 */
public abstract class ItemParser {
	/** The attributes of the current section, by key; a later value replaces an earlier one. */
	protected Map attributes = new HashMap();

	/** Starts a new section: forgets the attributes of the last one. */
	public void begin() {
		attributes.clear();
	}

	/** Ends the section; subclasses make their item here. */
	public void end() {
	}

	/** Adds an attribute of the current section. */
	public void addAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	/** Returns the item made of the last section. */
	public abstract Object getItem();

	/** Returns the value as a string, or "" if there is none. */
	public String getString(String key) {
		Object value = attributes.get(key);
		return value == null ? "" : value.toString(); //$NON-NLS-1$
	}

	/** Returns the value as int, or 0 if there is none. */
	public int getInt(String key) {
		return (int) getDouble(key, 0);
	}

	/** Returns the value as double, or 0 if there is none. */
	public double getDouble(String key) {
		return getDouble(key, 0);
	}

	/** Returns the value as double, or the default if there is none. */
	public double getDouble(String key, double defaultValue) {
		Object value = attributes.get(key);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		} else if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? 1 : 0;
		} else if (value != null) {
			try {
				return Double.parseDouble(value.toString().trim());
			} catch (NumberFormatException e) {
				// not a number: the default
			}
		}
		return defaultValue;
	}

	/** Returns whether the value is true, a non-zero number or "true"; false if there is none. */
	public boolean getBoolean(String key) {
		Object value = attributes.get(key);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		} else if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		return value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equals("1")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
