/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.ui.components;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JTabbedPane;

/**
 * Tabs of a preferred size, each added under a handle (its name) and a title.
 */
public class GenericTabbedPane extends JTabbedPane {

	public GenericTabbedPane(int width, int height) {
		setPreferredSize(new Dimension(width, height));
	}

	public void addTab(String handle, String title, Component component) {
		component.setName(handle);
		addTab(title, component);
	}
}
