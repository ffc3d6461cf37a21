/*
 * Draws each NoteCell of the note table with one shared panel holding a single label, reconfigured
 * on every call: type cells show the small icon centered, subject cells the subject with tags
 * removed, date cells the short date, each with the cell's tooltip. Rows alternate between
 * translucent gray and transparent backgrounds, and selection overrides both.
 */
package lorlelin.webTop.client.gui3.d;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;

/**
 * Class for rendering different types of NoteCell in a NoteTable.
 * It basically determines how the NoteCell is shown in the Table.
 * There are three different types.
 */
public class NoteCellRenderer extends JPanel implements TableCellRenderer {

	// member fields
	private SVStyleLabel label;
	/**
	 * Kept so each render can switch the panel between centered and left alignment.
	 */
	private FlowLayout mainPanelLayout;

	public NoteCellRenderer() {
		// Zero gaps so the label sits flush against the cell edges.
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		
		mainPanelLayout = (FlowLayout) this.getLayout();
		
		label = new SVStyleLabel(SVStyle.FONT_BUTTON_STANDARD);
		label.setOpaque(false);
		this.add(label);
	}
	

	/**
	 * Deletes every run from a < up to the next >, so <b>Hi</b> becomes Hi; entities such as &amp;
	 * stay as they are.
	 */
	private String stripHTML(String hTMLToBeStripped) {
		String regex = "<[^>]*>";
		return hTMLToBeStripped.replaceAll(regex, "");
	}

	
	/** 
	 * Renders a NoteCell in a NoteTable
	 * as either an icon, the subject text or the date.
	 */
	public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column) {
		
		if (value instanceof NoteCell) {
			NoteCell cell = (NoteCell) value;
			
			// This one instance is reused for every cell, so each branch resets the icon, text and
			// alignment left over from the previous cell.
			switch (cell.getCellType()) {
				case NoteCell.CELL_TYPE_TYPE: {
					label.setIcon(cell.getImageIcon());
					label.setText(null);
					mainPanelLayout.setAlignment(FlowLayout.CENTER);
					label.setHorizontalAlignment(SVStyleLabel.CENTER);
					break;
				}
				case NoteCell.CELL_TYPE_SUBJECT: {
					label.setIcon(null);
					label.setText(stripHTML(cell.getSubject()));
					mainPanelLayout.setAlignment(FlowLayout.LEFT);
					label.setHorizontalAlignment(SVStyleLabel.LEFT);
					break;
				}
				case NoteCell.CELL_TYPE_DATE: {
					label.setIcon(null);
					label.setText(" " + cell.getShortDateString());
					mainPanelLayout.setAlignment(FlowLayout.LEFT);
					label.setHorizontalAlignment(SVStyleLabel.LEFT);
					break;
				}
				default:
					break;
			}
			label.setToolTipText(cell.getToolTip());

			// Even rows get gray at alpha 100 and odd rows alpha 0, giving stripes; selection then
			// replaces this with a black background and white text.
			if (row%2==0) {
				setBackground(new Color(210, 210, 210, 100));				
			}
			else {
				setBackground(new Color(255, 255, 255, 0));
			}
			if (isSelected) {
				label.setForeground(Color.white);
				setBackground(Color.black);
			} else {
				label.setForeground(Color.black);
			}
			return this;
		}
		else {
			// Values that are not NoteCells produce no component.
			return null;
		}
	}
	

}
