/*
 * Transparent check box whose text and tooltip pass through SVStyle.internationalizeText and which
 * draws its own dotted focus rectangle. Each constructor adds a FocusState listener that sets the
 * border flag on focus gain and clears it on loss. paintComponent reads that flag after the normal
 * painting.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JCheckBox;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStringID;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class SVStyleCheckBox extends JCheckBox
{
	/**
	 * True while the box has focus; read by paintComponent to decide whether to draw the focus
	 * rectangle.
	 */
	private boolean border = false;

	public class FocusState extends FocusAdapter
	{
		SVStyleCheckBox checkBox;

		public FocusState(SVStyleCheckBox aRadioButton)
		{
			checkBox = aRadioButton;
		}

		public void focusGained(FocusEvent e)
		{
			checkBox.setPaintBorder(true);
		}

		public void focusLost(FocusEvent e)
		{
			checkBox.setPaintBorder(false);
		}	  
	}

	public SVStyleCheckBox(SVNonConstantString string, int fontID, boolean selected)
	{
		setText(string.getString());
		setFont(SVStyle.getFont(fontID));
		setSelected(selected);
		setOpaque(false);
		addFocusListener(new FocusState(this));
	}

	public SVStyleCheckBox(SVStringID stringID, int fontID, boolean selected)
	{
		setText(UIStrings.getString(stringID).getString());
		setFont(SVStyle.getFont(fontID));
		setSelected(selected);
		setOpaque(false);
		addFocusListener(new FocusState(this));
	}

	public SVStyleCheckBox(SVStringID stringID, int fontID, int colorID, boolean selected)
	{
		setText(UIStrings.getString(stringID).getString());
		setFont(SVStyle.getFont(fontID));
		setForeground(SVStyle.getColor(colorID));
		setSelected(selected);
		setOpaque(false);
		addFocusListener(new FocusState(this));
	}

	public void setText(String text)
	{
		// Text longer than six characters that starts with "<HTML>" is passed with false as the
		// second flag, other non-null text with true, and null is set unchanged; "<HTML>" alone is
		// exactly six characters and takes the true branch.
		if (text != null
			&& text.length() > 6 && text.substring(0, 6).equals("<HTML>"))
			super.setText(SVStyle.internationalizeText(text, false, false));
		else if (text == null)
			super.setText(null);
		else
			super.setText(SVStyle.internationalizeText(text, true, false));
	}

	public void setToolTipText(String text)
	{
		// Same prefix rule as setText, applied to the tooltip.
		if (text != null
			&& text.length() > 6 && text.substring(0, 6).equals("<HTML>"))
			super.setToolTipText(SVStyle.internationalizeText(text, false, false));
		else if (text == null)
			super.setToolTipText(null);
		else
			super.setToolTipText(SVStyle.internationalizeText(text, true, false));
	}

	public void setPaintBorder(boolean aValue)
	{
		border = aValue;
	}

	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		if (border)
		{
			// Dotted focus rectangle around the whole check box
			Graphics2D g2D = (Graphics2D)g;
			// The line colour comes from SVStyle.getComplementaryColor applied to the parent's
			// background, not to this component's.
			g2D.setColor(SVStyle.getComplementaryColor(getParent().getBackground()));
			// A one-pixel dash followed by a one-pixel gap gives a dotted line.
			float dashPatern[] = {1f, 1f};
			g2D.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 0f, dashPatern, 1f));
			// Width and height minus one keep the one-pixel outline inside the component's bounds.
			g2D.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
	}
}
