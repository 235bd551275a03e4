package app.option;

/**
 * Source of the texts a user interface shows, looked up by key.
 */
public interface GuiFactory {
	/**
	 * Returns the text for the given key, or the key itself if there is no text for it.
	 */
	String getString(String key);
}
