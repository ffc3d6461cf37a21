/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.ui.components;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.resilientefforts.exceptions.WrappedException;

/**
 * The text of a GenericTextScrollPane.
 */
public class GenericTextDocument extends PlainDocument {

	public void clear() throws WrappedException {
		try {
			remove(0, getLength());
		} catch (BadLocationException e) {
			throw new WrappedException("GenericTextDocument.ErrorClearing", e);
		}
	}

	public void writeLine(String line) throws WrappedException {
		try {
			insertString(getLength(), line + "\n", null);
		} catch (BadLocationException e) {
			throw new WrappedException("GenericTextDocument.ErrorWriting", e);
		}
	}
}
