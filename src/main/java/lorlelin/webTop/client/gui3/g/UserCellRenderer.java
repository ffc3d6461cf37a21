/*
 * Draws one table cell as a styled label. For UserEntry values it picks the enabled look from the
 * entry's state, shows an icon or text with a tooltip, and sets colors from the selection and the
 * row's enabled flag. Selected cells get a vertical gradient. The choice of gradient is made
 * during rendering and kept in paintCode, which paintComponent then reads. String values only set
 * the text, so every other property keeps what the previous cell left.
 */
package lorlelin.webTop.client.gui3.g;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;

public class UserCellRenderer
	extends SVStyleLabel
	implements TableCellRenderer
{
	/**
	 * -1 means no gradient, and 1, 2 and 3 choose one of three gradients. It is set only for
	 * UserEntry values, so a String cell inherits the previous code.
	 */
	int paintCode = -1;
	public UserCellRenderer()
	{
		super(SVStyle.FONT_THEIR_STUFF);
		this.setOpaque(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		if (value instanceof UserEntry)
		{
			final UserEntry cast = (UserEntry)value;
			// Matches exact values only; a combined state such as 6 (offline plus pending) is drawn
			// disabled, as DeviceListRow.isEnabled treats any value it does not list.
			switch (cast.getState())
			{
				case UserEntry.STATE_NORMAL:
				{
					this.setEnabled(true);
				} break;
				case UserEntry.STATE_CONNECTING:
				{
					this.setEnabled(false);
				} break;
				case UserEntry.STATE_OFFLINE:
				{
					this.setEnabled(false);
				} break;
				case UserEntry.STATE_PENDING:
				{
					this.setEnabled(true);
				} break;
				case UserEntry.STATE_FAILED_MOUNT:
				{
					this.setEnabled(false);
				} break;
				case UserEntry.STATE_UNAVAILABLE_UNTIL_UPGRADE:
				{
					this.setEnabled(true);
				} break;
				default:
				{
					this.setEnabled(false);
				} break;
			}
			// Without an icon, a 2-pixel left inset keeps the text off the cell edge.
			if (cast.getIconID() == UserEntry.NO_ICON)
			{
				this.setIcon(null);
				this.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
			}
			else
			{
				this.setIcon(ImageUtilities.getImageIcon(cast.getIconID()));
				this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
				// with an icon, rows awaiting an upgrade are shown disabled
				switch (cast.getState())
				{
					case UserEntry.STATE_CONNECTING:
					{
						this.setEnabled(false);
					} break;
					case UserEntry.STATE_OFFLINE:
					{
						this.setEnabled(false);
					} break;
					case UserEntry.STATE_PENDING:
					{
						this.setEnabled(true);
					} break;
					case UserEntry.STATE_FAILED_MOUNT:
					{
						this.setEnabled(false);
					} break;
					case UserEntry.STATE_UNAVAILABLE_UNTIL_UPGRADE:
					{
						this.setEnabled(false);
					} break;
				}
			}
			this.setText(cast.getText());
			this.setToolTipText(cast.getToolTip());
			if (isSelected)
			{
				// Non-opaque so that the label's own background fill does not cover the gradient
				// that paintComponent draws first.
				this.setOpaque(false);
				this.setForeground(Color.white);
				// Uses the row's enabled flag, which is separate from the state-based setEnabled
				// calls above.
				if (cast.rowIBelongTo.enabled)
				{
					//no need to paint now, the paint will happen after this stored code
					if (cast.getState() == UserEntry.STATE_UNAVAILABLE_UNTIL_UPGRADE)
					{
						paintCode = 1;
					}
					else
					{
						this.setForeground(Color.white);
						paintCode = 2;
					}
				}
				else
				{
					paintCode = 3;
				}
			}
			else
			{
				paintCode = -1;
				// Even rows get a translucent gray stripe (alpha 100) and odd rows a fully
				// transparent background, so row 0 is striped and row 1 is not.
				if (row%2 == 0)
				{
					this.setBackground(new Color(210, 210, 210, 100));
				}
				else
				{
					this.setBackground(new Color(255, 255, 255, 0));
				}
				// Opaque again so the stripe background is filled, undoing the non-opaque setting
				// left by a selected cell.
				this.setOpaque(true);
				if (cast.rowIBelongTo.enabled)
				{
					if (cast.getState() == UserEntry.STATE_UNAVAILABLE_UNTIL_UPGRADE)
					{
						this.setForeground(SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE));
					}
					else
					{
						this.setForeground(Color.black);
					}
				}
				else
				{
					this.setForeground(Color.gray);
				}
			}
		}
		else if (value instanceof String)
		{
			final String cast = (String)value;
			this.setText(cast);
		}
		return this;
	}
	
	public void paintComponent(Graphics g)
	{
		GradientPaint gp = null;
		// Only width and height are used, so the gradient runs from y 0 at the top to the cell's
		// height at the bottom in the label's own coordinates.
		Rectangle r = this.getBounds();
		if (paintCode == 1)
		{
			gp = new GradientPaint(
				0, 0, SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE_TOP), 
				0, r.height, SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE_BOTTOM));
		} 
		else if (paintCode == 2)
		{
			gp = new GradientPaint(
				0, 0, SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_HILIGHT_TOP),
				0, r.height, SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_HILIGHT_BOTTOM));
		}
		else if (paintCode == 3)
		{
			gp = new GradientPaint(
				0, 0, SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_DISABLED_HILIGHT_TOP),
				0, r.height, SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_DISABLED_HILIGHT_BOTTOM));
		}
		
		// With paintCode -1 nothing is filled and only the label's normal painting happens.
		if (gp != null)
		{
			Graphics2D g2D = (Graphics2D)g;
			g2D.setPaint(gp);
			g2D.fillRect(0, 0, r.width, r.height);
		}
		
		// Called after the fill so that the icon and text are drawn on top of the gradient.
		super.paintComponent(g);
	}
}
