package app.option;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * GuiFactory that looks texts up in resource bundles, the first added first.
 */
public class ResourceBundleGuiFactory implements GuiFactory {
	private final List bundles = new ArrayList();

	/**
	 * Adds the bundle of that base name for the default locale.
	 * @throws MissingResourceException if there is no such bundle
	 */
	public void addBundle(String name) throws MissingResourceException {
		bundles.add(ResourceBundle.getBundle(name));
	}

	/** Returns the text of the first bundle that has the key, else the key itself. */
	public String getString(String key) {
		for (int i = 0; i < bundles.size(); i++) {
			final ResourceBundle bundle = (ResourceBundle) bundles.get(i);
			if (bundle.containsKey(key)) {
				return bundle.getString(key);
			}
		}
		return key;
	}
}
