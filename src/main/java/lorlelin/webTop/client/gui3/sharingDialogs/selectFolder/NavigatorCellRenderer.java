/*
 * Renders each tree row as a styled label that shows a NavigatorNode's name with an open-folder
 * icon when expanded and a closed-folder icon otherwise. getTreeCellRendererComponent reconfigures
 * this single label for every row and records the row's background choice in paintCode. The
 * paintComponent call that follows reads paintCode and fills a vertical gradient before the label
 * draws its text and icon.
 */
package lorlelin.webTop.client.gui3.sharingDialogs.selectFolder;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;

public class NavigatorCellRenderer extends SVStyleLabel implements TreeCellRenderer
{
	/**
	 * Background choice shared between the two methods: 1 is a selected offline row, 2 a selected
	 * online row, and -1 means no gradient.
	 */
	int paintCode = -1;
	
	public NavigatorCellRenderer()
	{
		super(SVStyle.FONT_BUTTON_STANDARD);
		setOpaque(true);
		setIcon(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_FOLDER_CLOSED_SMALL));
	}
	
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{		
		
		if ((value instanceof NavigatorTreeNode))
		{
			NavigatorTreeNode navTreeNode = (NavigatorTreeNode) value;
			NavigatorNode cast = navTreeNode.getNavigatorNode();
			setText(cast.getName());

			if(expanded)
			{
				setIcon(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_DEVICE_FOLDER_SMALL));
			}
			else
			{
				setIcon(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_FOLDER_CLOSED_SMALL));
			}
			
			if(selected)
			{
				// The label stays non-opaque here and in the unselected branch, so the gradient,
				// when one is chosen, is the only row background.
				setOpaque(false);
				setForeground(Color.white);
				if(!cast.isOnline())
				{
					setEnabled(false);
					paintCode = 1;
				}
				else
				{
					setEnabled(true);
					paintCode = 2;
				}
			}
			else
			{
				// -1 clears a gradient left over from a previously rendered selected row, because
				// this one instance paints every row.
				paintCode = -1;
				if(!cast.isOnline())
				{
					setEnabled(false);				
					setForeground(Color.gray);
				}
				else
				{	
					setEnabled(true);
					setForeground(Color.black);
				}
				setOpaque(false);				
			}
			
			return this;
		}
		
		// Values that are not NavigatorTreeNode instances yield null rather than a component.
		return null;
	}
	
	public void paintComponent (Graphics g)
	{
		GradientPaint gp = null;
		// Only the width and height of the bounds are used; the gradient runs from the top colour
		// at y 0 to the bottom colour at the row height, so a 20-pixel row blends over 20 pixels.
		Rectangle rect = getBounds();
		
		if(paintCode == 1)
		{
			gp = new GradientPaint(0, 0, SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE_TOP), 0, rect.height, SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE_BOTTOM));
		}
		else if(paintCode == 2)
		{
			gp = new GradientPaint(0, 0, SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_HILIGHT_TOP), 0, rect.height, SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_HILIGHT_BOTTOM));						
		}
		else if(paintCode == 3)
		{
			gp = new GradientPaint(0, 0, SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_DISABLED_HILIGHT_TOP), 0, rect.height, SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_DISABLED_HILIGHT_BOTTOM));
		}		
			
		// With paintCode -1 nothing is filled, and only the label's own text and icon are drawn.
		if(gp != null)
		{
			Graphics2D g2D = (Graphics2D) g;
			g2D.setPaint(gp);
			g2D.fillRect(0,0,rect.width, rect.height);
		}
		super.paintComponent(g);
	}
}
