/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.ui.tables;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

import org.resilientefforts.datastructures.tabular.GenericVoVTableModel;
import org.resilientefforts.ui.events.GenericTableEvent;
import org.resilientefforts.ui.events.GenericTableListener;

/**
 * A table over a GenericVoVTableModel: clicking a sortable column's header sorts the rows by it,
 * and listeners hear of rows clicked the given number of times.
 */
public class GenericTable extends JTable {

	private final GenericVoVTableModel model;

	public GenericTable(final GenericVoVTableModel model) {
		super(model);
		this.model = model;
		getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int column = convertColumnIndexToModel(columnAtPoint(e.getPoint()));
				if (column >= 0)
					model.sortByColumn(column);
			}
		});
	}

	public void addTableListener(final GenericTableListener listener, final int clickCount) {
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int row = getSelectedRow();
				if (e.getClickCount() == clickCount && row >= 0)
					listener.tableCellSelected(new GenericTableEvent(GenericTable.this, model, convertRowIndexToModel(row)));
			}
		});
	}
}
