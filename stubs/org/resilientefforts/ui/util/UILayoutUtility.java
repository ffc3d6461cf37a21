/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.ui.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * Lays components out row by row in a GridBagLayout on the given container.
 */
public class UILayoutUtility {

	private final Container container;
	private int row;
	private int column;
	private Insets insets = new Insets(0, 0, 0, 0);

	public UILayoutUtility(Container container) {
		this.container = container;
		container.setLayout(new GridBagLayout());
	}

	/** Adds component after the last one of the current row. */
	public void appendToRowWeighted(Component component, int gridWidth, int gridHeight, int anchor, int fill,
			double weightX, double weightY, int padX, int padY) {
		GridBagConstraints constraints = new GridBagConstraints(column, row, gridWidth, gridHeight, weightX, weightY,
				anchor, fill, (Insets) insets.clone(), padX, padY);
		container.add(component, constraints);
		column += gridWidth;
	}

	public void nextRow() {
		row++;
		column = 0;
	}

	public void setInsets(int top, int left, int bottom, int right) {
		insets = new Insets(top, left, bottom, right);
	}

	public void resetInsets() {
		insets = new Insets(0, 0, 0, 0);
	}
}
