/*
 * Renders list and table cells by delegating to replaceable renderers that fall back to Swing's
 * default list and table renderers. Values equal to OptionItem.UNDEFINED always go to the default
 * renderer with a null value, bypassing any custom renderer. setEditor passes the current editor
 * on to every held renderer that can take one.
 */
package app.option;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 *       Utility class that implements both
 *      {@link javax.swing.ListCellRenderer} and
 *      {@link javax.swing.table.TableCellRenderer} interfaces
 *      and is aware of {@link app.option.ItemEditor ItemEditor} instances.
 */
final class ItemCellRenderer implements ListCellRenderer, TableCellRenderer, TableEditorFactory.ItemEditorOwner {
  private ListCellRenderer listRenderer;
  private TableCellRenderer tableRenderer;
  /**
   * Fallback renderers kept for the object's lifetime; they also draw undefined values.
   */
  private final ListCellRenderer defaultListRenderer;
  private final TableCellRenderer defaultTableRenderer;
  private ItemEditor editor;

  public ItemCellRenderer() {
    this.defaultListRenderer = new DefaultListCellRenderer();
    this.listRenderer = defaultListRenderer;
    this.defaultTableRenderer = new DefaultTableCellRenderer();
    this.tableRenderer = defaultTableRenderer;
  }

  public ListCellRenderer getListRenderer() {
    return listRenderer;
  }

  public void setListRenderer(ListCellRenderer listRenderer) {
    // Null restores the default, so listRenderer is never null.
    if (listRenderer == null)
      this.listRenderer = defaultListRenderer;
    else
      this.listRenderer = listRenderer;
  }

  public Component getListCellRendererComponent(JList list, Object value, int index,
                                                boolean isSelected, boolean cellHasFocus) {
    // Identity check: only the UNDEFINED marker itself takes this branch, and passing null makes
    // the default renderer show empty text.
    if (value == OptionItem.UNDEFINED)
      return defaultListRenderer.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
    else
      return listRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
  }

  public TableCellRenderer getTableRenderer() {
    return tableRenderer;
  }

  public void setTableRenderer(TableCellRenderer tableRenderer) {
    // Same rule as setListRenderer: tableRenderer is never null.
    if (tableRenderer == null)
      this.tableRenderer = defaultTableRenderer;
    else
      this.tableRenderer = tableRenderer;
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                 boolean hasFocus, int row, int column) {
    if (value == OptionItem.UNDEFINED)
      return defaultTableRenderer.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
    else
      return tableRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
  }

  /**
   * The editor goes to both the default and the current renderer; when they are the same object it
   * simply receives it twice. A renderer installed later through a setter gets the editor only
   * when setEditor is called again.
   */
  public void setEditor(ItemEditor editor) {
    this.editor = editor;

    if (defaultTableRenderer instanceof TableEditorFactory.ItemEditorOwner)
      ((TableEditorFactory.ItemEditorOwner)defaultTableRenderer).setEditor(editor);
    if (tableRenderer instanceof TableEditorFactory.ItemEditorOwner)
      ((TableEditorFactory.ItemEditorOwner)tableRenderer).setEditor(editor);

    if (defaultListRenderer instanceof TableEditorFactory.ItemEditorOwner)
      ((TableEditorFactory.ItemEditorOwner)defaultListRenderer).setEditor(editor);
    if (listRenderer instanceof TableEditorFactory.ItemEditorOwner)
      ((TableEditorFactory.ItemEditorOwner)listRenderer).setEditor(editor);
  }

  public ItemEditor getEditor() {
    return editor;
  }
}
