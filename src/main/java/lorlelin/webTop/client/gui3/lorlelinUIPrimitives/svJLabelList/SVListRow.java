/*
 * Holds the text and icons a list cell shows when selected or unselected; both constructors give
 * both states the same text, and only the second allows distinct icons.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svJLabelList;

import javax.swing.ImageIcon;

public class SVListRow
{
	String selectedText;
	String unselectedText;
	ImageIcon unselectedIcon;
	ImageIcon selectedIcon;

	public SVListRow(String text, ImageIcon icon)
	{
		selectedText = text;
		unselectedText = text;
		selectedIcon = icon;
		unselectedIcon = icon;
	}

	public SVListRow(String text, ImageIcon selectedIcon, ImageIcon unselectedIcon)
	{
		selectedText = text;
		unselectedText = text;
		this.selectedIcon = selectedIcon;
		this.unselectedIcon = unselectedIcon;
	}
}
