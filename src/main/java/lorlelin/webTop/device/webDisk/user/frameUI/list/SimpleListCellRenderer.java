/*
 * A single reused label that paints every cell of a SimpleList. For each item it sets the full
 * name as the tooltip, shows the name without its extension, and shortens it in icon views. It
 * then picks the small, medium or large icon for the current view type and sizes it to the list's
 * cell. In icon views a non-null thumbnail replaces the icon, scaled inside a 1-pixel frame. Icons
 * of another size are centred on a white, framed cell. Alignment and borders are recomputed only
 * when the list's view type changes.
 */
package lorlelin.webTop.device.webDisk.user.frameUI.list;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;

public class SimpleListCellRenderer extends SVStyleLabel implements ListCellRenderer {

	private SimpleList simpleList; 
	
	private boolean hideFileExtensions = true;
	private static final int maxIconStringLength = 12;
	
/**
 * Strips only the last extension: "a.b.c" becomes "a.b", while "notes" and ".profile" (dot at
 * index 0) stay unchanged.
 */
private static String getNameWithoutExtension(String name) {
    int i = name.lastIndexOf('.');
    if (i == -1) {
    	return name;
    } else if (i == 0) {
	    return name;
    } else {
	    return name.substring(0, i);
    }
}

	/**
	 * The list view never shortens names. In icon views a name over 12 characters keeps its first
	 * 9 and gains "...", so "holiday_photos" (14) becomes "holiday_p...", 12 characters in all.
	 */
	private String getTruncatedName (String name) {
		
		if (simpleList.getViewType() == SimpleList.VIEW_TYPE_LIST)
			return name;
		
		if (name.length() <= maxIconStringLength)
			return name;
		
		name = name.substring(0, maxIconStringLength - 3) + "...";
		
		return name;
	}
	
	public SimpleListCellRenderer(SimpleList simpleList) {
		super (SVStyle.FONT_BUTTON_STANDARD, true);
		this.simpleList = simpleList;
		setOpaque(true);
		updateViewType();
	}
	
	/**
	 * -10 is no view type, so the first updateViewType always applies a layout.
	 */
	private int lastViewType = -10;
	
	/**
	 * Called on every render because the renderer is not told when SimpleList changes view; the
	 * cached value skips redundant border and alignment work.
	 */
	private void updateViewType() {
		
		int viewType = this.simpleList.getViewType();
		
		if (viewType == lastViewType)
			return;
		
		lastViewType = viewType;
		
		switch (viewType) {
			
			case (SimpleList.VIEW_TYPE_MEDIUM_ICON) :
			case (SimpleList.VIEW_TYPE_THUMBNAIL) : {
				setHorizontalAlignment(CENTER);
				setVerticalTextPosition(SwingConstants.BOTTOM);
				setHorizontalTextPosition(SwingConstants.CENTER);
				setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
				break;
			}
			
			case (SimpleList.VIEW_TYPE_LIST) :
			default : {
				setHorizontalAlignment(LEFT);
				setVerticalTextPosition(SwingConstants.CENTER);
				setHorizontalTextPosition(SwingConstants.RIGHT);
				setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
				break;
			}
			
		}
	}
	
	public Component getListCellRendererComponent(
		JList list, 
		Object value, 
		int index, 
		boolean isSelected, 
		boolean cellHasFocus)
	{
	
		// Every model element must implement SimpleListItem, otherwise this cast throws.
		SimpleListItem userObject = (SimpleListItem) value;
		
		updateViewType();
		
		String name = userObject.getName();
		
		setToolTipText(name);
			
		if (hideFileExtensions)
			name = getNameWithoutExtension(name);
		
		name = getTruncatedName(name);
		
		setText(name);
	
	    ImageIcon imageIcon = null;
		
		// The view type must be one of the three constants, since imageIcon is dereferenced right
		// after this switch.
		switch (simpleList.getViewType()) {
		
			case (SimpleList.VIEW_TYPE_MEDIUM_ICON) : {
			    imageIcon = userObject.getMediumImageIcon();
			    break;
			}
			
			case (SimpleList.VIEW_TYPE_LIST) : {
				imageIcon = userObject.getSmallImageIcon();;
			    break;
			}
			
			case (SimpleList.VIEW_TYPE_THUMBNAIL) : {
				imageIcon = userObject.getLargeImageIcon();;
			    break;
			}
			
		}

		Image buf = imageIcon.getImage();
		// The thumbnail is always requested at 96x96, whatever the view; null means the item has
		// none.
		Image thumbnailBuf = userObject.getThumbnail(SimpleList.thumbnailWidth, SimpleList.thumbnailHeight);

		int iconWidth = buf.getWidth(null);
		int iconHeight = buf.getHeight(null);

		int usableIconWidth = simpleList.getIconWidth();
		int usableIconHeight = simpleList.getIconHeight();
		
		// In icon views the thumbnail is scaled to the cell minus its frame: 30x30 in a 32 cell,
		// 96x96 in a 98 cell.
		if ((thumbnailBuf != null) &&
		    (simpleList.getViewType() != SimpleList.VIEW_TYPE_LIST)) {
		    	
			Image newBuf = list.createImage(usableIconWidth, usableIconHeight);
			Graphics newBufGraphics = newBuf.getGraphics();
			
			// First clear the background
			newBufGraphics.setColor(Color.white);
			newBufGraphics.fillRect(0, 0, usableIconWidth, usableIconHeight);
	
			newBufGraphics.drawImage(thumbnailBuf, 1, 1, usableIconWidth-2, usableIconHeight-2, null);
			
			newBufGraphics.setColor(Color.lightGray);
			newBufGraphics.drawRect(0, 0, usableIconWidth-1, usableIconHeight-1);
			
	        setIcon(new ImageIcon(newBuf));
		
		} else if ((iconWidth == usableIconWidth) && 
			       (iconHeight == usableIconHeight)) { 
		        setIcon(imageIcon);
		} else {
		    
		    Image newBuf = list.createImage(usableIconWidth, usableIconHeight);
			Graphics newBufGraphics = newBuf.getGraphics();
			
			// First clear the background
			newBufGraphics.setColor(Color.white);
			newBufGraphics.fillRect(0, 0, usableIconWidth, usableIconHeight);
	
			// Centres the icon; a 16x16 image in a 98x98 cell gets offsets (98-16)/2 = 41. A
			// larger image gives negative offsets and is clipped.
			int xOffset = (usableIconWidth - iconWidth)/2;
			int yOffset = (usableIconHeight - iconHeight)/2;
			
			// Now draw the icon image in the centered location
			newBufGraphics.drawImage(buf, xOffset, yOffset, iconWidth, iconHeight, null);
			
			// Draw the border
			newBufGraphics.setColor(Color.lightGray);
			newBufGraphics.drawRect(0, 0, usableIconWidth-1, usableIconHeight-1);
			
	        setIcon(new ImageIcon(newBuf));
	        
		}

		setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());

		return this;
	
	}	
	
}
