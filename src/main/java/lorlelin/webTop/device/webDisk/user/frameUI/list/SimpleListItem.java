/*
 * Supplies each list entry's display name, an icon for each view size, and an optional thumbnail
 * that the renderer treats as absent when null.
 */
package lorlelin.webTop.device.webDisk.user.frameUI.list;

import java.awt.Image;

import javax.swing.ImageIcon;

public interface SimpleListItem {
	
	public String getName();

	public ImageIcon getSmallImageIcon();
	public ImageIcon getMediumImageIcon();
	public ImageIcon getLargeImageIcon();
	
	public Image getThumbnail(int thumbnailIconWidth, int thumbnailIconHeight);
	
}
