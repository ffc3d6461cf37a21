/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.ui.components;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.resilientefforts.exceptions.WrappedException;

/**
 * A scrolled, read-only text area of a preferred size that lines are written to.
 */
public class GenericTextScrollPane extends JScrollPane {

	private final GenericTextDocument document = new GenericTextDocument();

	public GenericTextScrollPane(int width, int height) {
		JTextArea text = new JTextArea(document);
		text.setEditable(false);
		setViewportView(text);
		setPreferredSize(new Dimension(width, height));
	}

	public GenericTextDocument getDocument() {
		return document;
	}

	public void writeLine(String line) throws WrappedException {
		document.writeLine(line);
	}
}
