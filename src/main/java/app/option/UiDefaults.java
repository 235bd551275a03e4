package app.option;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
 * Colors and icons of the option editors, taken from the look and feel.
 */
final class UiDefaults {
	private UiDefaults() {
	}

	static Color getColor(String key) {
		return UIManager.getColor(key);
	}

	/** Returns the look and feel's color for the key, or the given color if it has none. */
	static Color getColor(String key, Color defaultColor) {
		final Color c = UIManager.getColor(key);
		return c != null ? c : defaultColor;
	}

	/** Returns the background of values that are undefined. */
	static Color getUndefinedColor() {
		return getColor("OptionItem.undefinedColor", OptionItem.COLOR_UNDEFINED);
	}

	/** Returns the icon of a collapsed section. */
	static Icon getItemIcon() {
		return getIcon("Tree.collapsedIcon");
	}

	/** Returns the icon of an expanded section. */
	static Icon getSectionIcon() {
		return getIcon("Tree.expandedIcon");
	}

	private static Icon getIcon(String key) {
		final Icon icon = UIManager.getIcon(key);
		return icon != null ? icon : new ImageIcon(new BufferedImage(9, 9, BufferedImage.TYPE_INT_ARGB));
	}
}
