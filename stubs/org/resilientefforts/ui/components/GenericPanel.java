/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.ui.components;

import java.awt.Color;

import javax.swing.JPanel;

public class GenericPanel extends JPanel {

	public static final Color DEFAULT_BACKGROUND = new Color(0xEE, 0xEE, 0xEE);
}
