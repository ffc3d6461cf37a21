/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.datastructures.tabular;

import org.resilientefforts.exceptions.WrappedException;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * A table model over a Vector of row Vectors, with named columns, some of them sortable.
 */
public class GenericVoVTableModel extends AbstractTableModel {

	private Vector columnNames = new Vector();
	private final Vector rows = new Vector();
	private final Set sortableColumns = new HashSet();

	public void setColumnNames(Vector columnNames) {
		this.columnNames = new Vector(columnNames);
		fireTableStructureChanged();
	}

	public void setColumnSortable(String columnName, boolean sortable) {
		if (sortable)
			sortableColumns.add(columnName);
		else
			sortableColumns.remove(columnName);
	}

	public synchronized void addRow(Vector row) throws WrappedException {
		rows.add(row);
		fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
	}

	public synchronized void updateRow(int index, Vector row) throws WrappedException {
		rows.set(index, row);
		fireTableRowsUpdated(index, index);
	}

	public synchronized void deleteAllRows() {
		rows.clear();
		fireTableDataChanged();
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columnNames.size();
	}

	public String getColumnName(int column) {
		return String.valueOf(columnNames.get(column));
	}

	public synchronized Object getValueAt(int row, int column) {
		Vector values = (Vector) rows.get(row);
		return column < values.size() ? values.get(column) : null;
	}

	public Object getValueAt(int row, String columnName) {
		return getValueAt(row, columnNames.indexOf(columnName));
	}

	/** Sorts the rows by a sortable column (values compared as they compare, else as text). */
	public synchronized void sortByColumn(final int column) {
		if (!sortableColumns.contains(getColumnName(column)))
			return;
		Collections.sort(rows, new Comparator() {
			public int compare(Object a, Object b) {
				Object x = ((Vector) a).get(column), y = ((Vector) b).get(column);
				if (x == null || y == null)
					return x == null ? (y == null ? 0 : -1) : 1;
				if (x instanceof Comparable && x.getClass() == y.getClass())
					return ((Comparable) x).compareTo(y);
				return String.valueOf(x).compareTo(String.valueOf(y));
			}
		});
		fireTableDataChanged();
	}
}
