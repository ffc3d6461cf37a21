/*
 * Draws each DeviceItem in a JList as a label showing its node name, a dash and its device name,
 * with a small icon chosen from the device type and a white-on-gradient look when selected. The
 * renderer records the selection in a field that the inner HighlightLabel reads when it paints its
 * gradient background.
 */
package lorlelin.webTop.client.gui3.e.a;

import com.priritia.communication.server.database.hibernate.DeviceItem;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class DeviceListCellRenderer implements ListCellRenderer
{
	/**
	 * Written by every call to getListCellRendererComponent and read by
	 * HighlightLabel.paintComponent; this field is how the selection reaches the painted label.
	 */
	boolean isSelectedCell = false;
//////////////////////////////////////////////////////////////////////////////
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) 
	{
		// Only DeviceItem values get a component; any other value makes the renderer return null.
		if(value instanceof DeviceItem)
		{
			DeviceItem device = (DeviceItem)value;			
			// A new label is built for every cell; for a node named "Office" and a device named
			// "Photos" the text is "Office - Photos" passed through encloseInHTMLTags.
			SVStyleLabel label = new HighlightLabel(new SVNonConstantString(UIStrings.encloseInHTMLTags(new StringBuffer().append(device.getNode().getNodeName()).append(" - ").append(device.getName()).toString())),SVStyle.FONT_BUTTON_STANDARD);
			// Types 12, 14 and 10 get the video, drive and desktop icons; any other type is drawn
			// with text only.
			switch (device.getType())
			{				
				case 12 :
					label.setIcon(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_DEVICE_VIDEO_SMALL));
					break;
				case 14:
					label.setIcon(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_DEVICE_DRIVE_SMALL));									  
					break;
				case 10:
					label.setIcon(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_DEVICE_DESKTOP_SMALL));
					break;					
			}
			
			if(isSelected)
			{
				label.setForeground(java.awt.Color.white);
				isSelectedCell = true;
			}
			else
			{
				isSelectedCell = false;
				label.setForeground(java.awt.Color.black);
			}
			return label;
		}
		else
			return null;			
	}
//////////////////////////////////////////////////////////////////////////////
	class HighlightLabel extends SVStyleLabel
	{
	
		public HighlightLabel(SVNonConstantString text, int fontID)
		{
			super(text, fontID);
		}	
	
		public void paintComponent(Graphics g)
		{
			java.awt.Rectangle rect = getBounds();
			// The gradient runs from the top highlight colour at y 0 to the bottom colour at the
			// label's full height, and it is filled before super.paintComponent so the text is
			// drawn on top.
			if (isSelectedCell)
			{
				java.awt.GradientPaint gp = new java.awt.GradientPaint(0,0,SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_HILIGHT_TOP),0,rect.height,SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_HILIGHT_BOTTOM));

				Graphics2D g2D = (Graphics2D) g;
				g2D.setPaint(gp);
				g2D.fillRect(0,0,rect.width,rect.height);
			}
			super.paintComponent(g);
		}
	}
}
