package app.option;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * Table model of an OptionTableEditor: one row for each section row and for each item row
 * of an expanded section, in three columns (toggle, name, value). Every cell holds the
 * row object itself. A changed item row repaints its row.
 */
final class OptionModel extends AbstractTableModel implements PropertyChangeListener {
	private final OptionTableEditor editor;
	private final List rows = new ArrayList();

	OptionModel(OptionTableEditor editor) {
		this.editor = editor;
		collectRows();
	}

	private void collectRows() {
		rows.clear();
		final List editors = editor.getEditors();
		for (int i = 0; i < editors.size(); i++) {
			final Object row = editors.get(i);
			rows.add(row);
			if (row instanceof GroupRow && ((GroupRow) row).isExpanded()) {
				rows.addAll(((GroupRow) row).getEditors());
			}
		}
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i) instanceof ItemRow) {
				final ItemRow row = (ItemRow) rows.get(i);
				row.removePropertyChangeListener(this);
				row.addPropertyChangeListener(this);
			}
		}
	}

	/** Collects the rows anew when the structure or all data changed, then notifies. */
	public void fireTableChanged(TableModelEvent e) {
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW || e.getLastRow() == Integer.MAX_VALUE) {
			collectRows();
		}
		super.fireTableChanged(e);
	}

	public void propertyChange(PropertyChangeEvent e) {
		final int row = rows.indexOf(e.getSource());
		if (row >= 0) {
			fireTableRowsUpdated(row, row);
		}
	}

	/** Tells whether the row index is that of a section row. */
	boolean isGroupRow(int row) {
		return row >= 0 && row < rows.size() && rows.get(row) instanceof GroupRow;
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return 3;
	}

	public Object getValueAt(int row, int column) {
		return rows.get(row);
	}

	/** Only the value cells of editable item rows can be edited. */
	public boolean isCellEditable(int row, int column) {
		final OptionRow r = (OptionRow) rows.get(row);
		return column == 2 && r.isItem() && r.isEditable();
	}

	public void setValueAt(Object value, int row, int column) {
		((ItemRow) rows.get(row)).setValue(value);
	}
}
