/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.ui.tables;

import javax.swing.JScrollPane;

import org.resilientefforts.datastructures.tabular.GenericVoVTableModel;

/**
 * A scrolled GenericTable with its own model.
 */
public class GenericTableScrollPane extends JScrollPane {

	private final GenericVoVTableModel tableModel = new GenericVoVTableModel();
	private final GenericTable table = new GenericTable(tableModel);

	public GenericTableScrollPane() {
		setViewportView(table);
	}

	public GenericVoVTableModel getTableModel() {
		return tableModel;
	}

	public GenericTable getTable() {
		return table;
	}
}
