/*
 * Paints a check box indicator from preloaded images. For a JCheckBox, a base image is picked by
 * pressed, then rollover, then plain state. When selected, a checkmark is drawn over it, inverted
 * while armed; menu items get only this checkmark layer. The icon's size is taken from the
 * unchecked image.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;

public class SVStyleCheckBoxCheckIcon implements Icon
{
	private Image uncheckedIcon;
	/**
	 * Loaded at field initialisation, before the constructor body loads the other four images.
	 */
	private Image checkmarkIcon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_CHECKBOX_CHECKMARK).getImage();
	private Image checkmarkInverseIcon;
	private Image rolloverIcon;
	private Image pressedIcon;

	public SVStyleCheckBoxCheckIcon()
	{
		uncheckedIcon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_CHECKBOX_UNCHECKED).getImage();
		rolloverIcon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_CHECKBOX_ROLLOVER).getImage();
		pressedIcon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_CHECKBOX_PRESSSED).getImage();
		checkmarkInverseIcon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_CHECKBOX_CHECKMARK_INVERSE).getImage();
	}

	public void paintIcon(Component component, Graphics g, int x, int y)
	{
		// The button model, which supplies all four state flags, is taken from a JMenuItem or a
		// JCheckBox.
		ButtonModel model = null;
		if (component instanceof JMenuItem)
		{
			JMenuItem cast = (JMenuItem)component;
			model = cast.getModel();
		}
		else if (component instanceof JCheckBox)
		{
			JCheckBox cast = (JCheckBox)component;
			model = cast.getModel();
		}

		boolean isSelected = model.isSelected();
		boolean isRollover = model.isRollover();
		boolean isPressed  = model.isPressed();
		boolean isArmed   = model.isArmed();

		if (component instanceof JCheckBox)
		{
			// Pressed takes precedence over rollover.
			if (isPressed)
				g.drawImage(pressedIcon, x, y, null);
			else if (isRollover)
				g.drawImage(rolloverIcon, x, y, null);
			else
				g.drawImage(uncheckedIcon, x, y, null);
		}

		// Drawn after the base image so the checkmark appears on top of it.
		if (isSelected)
		{
			if (isArmed)
				g.drawImage(checkmarkInverseIcon, x, y, null);
			else
				g.drawImage(checkmarkIcon, x, y, null);
		}
	}

	public int getIconWidth()
	{
		// Passing a null observer returns the size known so far, which is -1 if the image has not
		// finished loading.
		return uncheckedIcon.getWidth(null);
	}

	public int getIconHeight()
	{
		return uncheckedIcon.getHeight(null);
	}
}
