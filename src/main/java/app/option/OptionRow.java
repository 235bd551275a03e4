package app.option;

/**
 * A row of the option table: a section or an item.
 */
interface OptionRow {
	/** Tells whether the row holds other rows that can be collapsed. */
	boolean isGroup();

	boolean isSection();

	boolean isItem();

	/** Tells whether the row's value can be edited now. */
	boolean isEditable();

	/** Returns the attribute of the section or item of the row. */
	Object getAttribute(String name);

	String getName();
}
