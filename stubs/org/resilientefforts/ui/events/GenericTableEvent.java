/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.ui.events;

import java.util.EventObject;

import org.resilientefforts.datastructures.tabular.GenericVoVTableModel;

/**
 * A row of a table selected by the user.
 */
public class GenericTableEvent extends EventObject {

	private final GenericVoVTableModel tableModel;
	private final int selectedRow;

	public GenericTableEvent(Object source, GenericVoVTableModel tableModel, int selectedRow) {
		super(source);
		this.tableModel = tableModel;
		this.selectedRow = selectedRow;
	}

	public GenericVoVTableModel getTableModel() {
		return tableModel;
	}

	/** The row in the model's order. */
	public int getSelectedRow() {
		return selectedRow;
	}
}
