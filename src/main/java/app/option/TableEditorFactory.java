package app.option;

import java.awt.Color;
import java.awt.Component;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Makes the table editor of an OptionHandler: a table with a row for each section and item,
 * names on the left and values on the right, and an area that shows the long description
 * of the selected row. An item's attributes ATTRIBUTE_TABLE_RENDERER and
 * ATTRIBUTE_TABLE_EDITOR replace the default renderer and editor of its value cell;
 * ATTRIBUTE_INFO_POSITION and ATTRIBUTE_THEME, set on the handler or in the map given
 * to createEditor, place the description area and color the editor.
 * Names are looked up in the handler's GuiFactory.
 */
public class TableEditorFactory {
	/** Attribute key for an item's TableCellEditor. */
	public static final String ATTRIBUTE_TABLE_EDITOR = "TableEditorFactory.tableEditor"; //$NON-NLS-1$

	/** Attribute key for an item's TableCellRenderer. */
	public static final String ATTRIBUTE_TABLE_RENDERER = "TableEditorFactory.tableRenderer"; //$NON-NLS-1$

	/** Attribute key for the InfoPosition of the description area; SOUTH if not set. */
	public static final String ATTRIBUTE_INFO_POSITION = "TableEditorFactory.infoPosition"; //$NON-NLS-1$

	/** Attribute key for the Theme of the editor. */
	public static final String ATTRIBUTE_THEME = "TableEditorFactory.theme"; //$NON-NLS-1$

	private GuiFactory guiFactory;

	/** Makes the table editor of the handler. */
	public Editor createEditor(OptionHandler handler) {
		return createEditor(handler, null);
	}

	/** Makes the table editor of the handler; the map's attributes come before the handler's. */
	public Editor createEditor(OptionHandler handler, Map editorFactoryContexts) {
		guiFactory = handler.getGuiFactory();
		return new OptionTableEditor(handler, this, editorFactoryContexts);
	}

	/** Returns the GuiFactory of the handler whose editor was made last. */
	public GuiFactory getGuiFactory() {
		return guiFactory;
	}

	/** Returns a theme whose colors are all unset, so that the defaults apply. */
	public static Theme createTheme() {
		return new Theme();
	}

	/** Returns the default renderer of the item's value: a check box for a BoolOptionItem. */
	TableCellRenderer getDefaultRenderer(OptionItem item) {
		final ItemCellRenderer renderer = new ItemCellRenderer();
		if (item instanceof BoolOptionItem) {
			renderer.setTableRenderer(new CheckBoxRenderer());
		}
		return renderer;
	}

	/**
	 * Returns the default editor of the item's value: a check box for a BoolOptionItem,
	 * a combo box for an EnumOptionItem, else a text field for the value's string form.
	 */
	TableCellEditor getDefaultEditor(OptionItem item) {
		if (item instanceof BoolOptionItem) {
			// sets the value only: DefaultCellEditor would hand it to the table's renderer, which takes rows
			return new DefaultCellEditor(new JCheckBox()) {
				public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
						int column) {
					delegate.setValue(value);
					return editorComponent;
				}
			};
		} else if (item instanceof EnumOptionItem) {
			return new DefaultCellEditor(new JComboBox(((EnumOptionItem) item).getEnum()));
		}
		return new TextCellEditor(item);
	}

	/**
	 * The colors of a table editor; those left null are taken from the look and feel.
	 */
	public static final class Theme {
		public Color infoBackground;
		public Color infoForeground;
		public Color infoSelectionBackground;
		public Color infoSelectionForeground;
		public Color tableBackground;
		public Color tableForeground;
		public Color tableSelectionBackground;
		public Color tableSelectionForeground;
		public Color tableGridColor;
		public Color tableViewportBackground;

		private Theme() {
		}
	}

	/**
	 * Where the description area lies next to the table; NONE leaves it out.
	 */
	public static final class InfoPosition {
		public static final InfoPosition NONE = new InfoPosition("NONE");
		public static final InfoPosition NORTH = new InfoPosition("NORTH");
		public static final InfoPosition SOUTH = new InfoPosition("SOUTH");
		public static final InfoPosition EAST = new InfoPosition("EAST");
		public static final InfoPosition WEST = new InfoPosition("WEST");

		private final String name;

		private InfoPosition(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	/**
	 * A renderer or cell editor that is told which item editor (row) it works for.
	 */
	public interface ItemEditorOwner {
		void setEditor(ItemEditor editor);

		ItemEditor getEditor();
	}

	/**
	 * A cell editor component that can select its text, as a text field does when editing starts.
	 */
	public interface SelectableComponent {
		void selectText();
	}

	/**
	 * Shows a boolean value as a check box.
	 */
	static final class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			setSelected(Boolean.TRUE.equals(value));
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			return this;
		}
	}

	/**
	 * Edits the string form of a value; editing stops only on text that reads as a value of
	 * the item's class type.
	 */
	static final class TextCellEditor extends DefaultCellEditor {
		private final OptionItem item;
		private Object value;

		TextCellEditor(OptionItem item) {
			super(new JTextField());
			this.item = item;
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			return super.getTableCellEditorComponent(table, BaseItemEditor.toText(item, value), isSelected, row, column);
		}

		public boolean stopCellEditing() {
			try {
				value = BaseItemEditor.toValue(item, (String) super.getCellEditorValue());
			} catch (IllegalArgumentException e) {
				return false;
			}
			return super.stopCellEditing();
		}

		public Object getCellEditorValue() {
			return value;
		}
	}
}
