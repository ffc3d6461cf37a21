package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicRadioButtonUI;

/**
 * Radio button look for SVStyleRadioButton: the basic look on a transparent background, with
 * antialiased text.
 */
public class SVStyleRadioButtonUI extends BasicRadioButtonUI
{
	public void installUI(JComponent c)
	{
		super.installUI(c);
		c.setOpaque(false);
	}

	public void paint(Graphics g, JComponent c)
	{
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		super.paint(g, c);
	}
}
