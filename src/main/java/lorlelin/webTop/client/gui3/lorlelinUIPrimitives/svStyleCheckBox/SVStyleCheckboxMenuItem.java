/*
 * Check box menu item with internationalized text and tooltip, an optional icon, and a foreground
 * colour that follows the armed state. Each constructor sets text and font, adds the item to a
 * non-null parent, and then calls Init. Init registers the item as its own change listener,
 * enables rollover, reapplies text, font and icon, attaches the action listener and clears the
 * associated component. stateChanged then recolours the item on every model change.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStringID;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class SVStyleCheckboxMenuItem extends JCheckBoxMenuItem implements ChangeListener
{
	/**
	 * Icon ID meaning no icon; Init skips setIcon when it receives this value.
	 */
	private final static int NONE = -1;
	/**
	 * Caller-defined component linked to this item; it is null after construction until
	 * setAssociatedComponent is called.
	 */
	Component associatedComponent;

	public SVStyleCheckboxMenuItem(SVStringID stringID, int fontID, int iconID, ActionListener actionListener, JComponent parent)
	{
		setText(UIStrings.getString(stringID).getString());
		setFont(SVStyle.getFont(fontID));
		setIcon(ImageUtilities.getImageIcon(iconID));

		if (parent != null)
			parent.add(this);

		Init(stringID, fontID, iconID, actionListener, parent);
	}

	public SVStyleCheckboxMenuItem(SVStringID stringID, int fontID, ActionListener actionListener, JComponent parent)
	{
		setText(UIStrings.getString(stringID).getString());
		setFont(SVStyle.getFont(fontID));

		if (parent != null)
			parent.add(this);

		Init(stringID, fontID, NONE, actionListener, parent);
	}

	private void Init(SVStringID stringID, int fontID, int iconID, ActionListener actionListener, JComponent parent)
	{
		addChangeListener(this);

		setRolloverEnabled(true);

		setText(UIStrings.getString(stringID).getString());
		setFont(SVStyle.getFont(fontID));

		if (iconID != NONE)
			setIcon(ImageUtilities.getImageIcon(iconID));

		if (actionListener != null)
			addActionListener(actionListener);

		if (parent != null)
			parent.add(this);

		associatedComponent = null;
	}

	public void setAssociatedComponent(Component associatedComponentIn)	
	{
		associatedComponent = associatedComponentIn;
	}	

	public Component getAssociatedComponent()	
	{
		return associatedComponent;
	}	

	public void setText(String text)
	{
		// Same rule as the check box: text longer than six characters that starts with "<HTML>"
		// gets false as the second flag, other non-null text gets true, and null passes through.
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
		if (text != null
			&& text.length() > 6 && text.substring(0, 6).equals("<HTML>"))
			super.setToolTipText(SVStyle.internationalizeText(text, false, false));
		else if (text == null)
			super.setToolTipText(null);
		else
			super.setToolTipText(SVStyle.internationalizeText(text, true, false));
	}

	public void stateChanged(ChangeEvent e)
	{
		// White while armed, meaning highlighted during menu navigation; otherwise the style's
		// list selection highlight colour.
		if (isArmed())
			setForeground(Color.white);
		else
			setForeground(SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_HILIGHT));
	}

}
