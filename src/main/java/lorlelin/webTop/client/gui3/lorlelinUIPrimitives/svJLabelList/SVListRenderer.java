/*
 * Draws each SVListRow cell by reusing this one label, switching colours, text and icon between
 * the row's selected and unselected forms.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svJLabelList;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class SVListRenderer extends JLabel implements ListCellRenderer
{
	public SVListRenderer()
	{
		// Opaque so the per-cell background set below is actually painted and the selection colour
		// shows.
		setOpaque(true);
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// Values that are not SVListRow yield no component.
		if (value instanceof SVListRow == false)
			return null;

		SVListRow listRow = (SVListRow)value;

		if (isSelected)
		{
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
			setText(listRow.selectedText);
			setIcon(listRow.selectedIcon);
		}
		else
		{
			setBackground(list.getBackground());
			setForeground(list.getForeground());
			setText(listRow.unselectedText);
			setIcon(listRow.unselectedIcon);
		}

		return this;
	}
}
