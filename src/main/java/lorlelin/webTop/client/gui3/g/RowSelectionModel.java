/*
 * A list selection model for a JTable. With blocking off it behaves like the default model. With
 * blocking on, a selection is accepted only when column 0 of the target model row holds a
 * UserEntry whose DeviceListRow has enabled set, and any interval is narrowed to its single end
 * row. Every index passed in is recorded as the last one clicked, whether or not the selection was
 * accepted.
 */
package lorlelin.webTop.client.gui3.g;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;

public class RowSelectionModel
	extends DefaultListSelectionModel
{
	private JTable attachedUserList;
	private int theUserLastClickedOn;
	private boolean blockDisabledSelection;
	
	public RowSelectionModel(final JTable newAttachedUserList, boolean newBlockDisabledSelection)
	{
		super();
		attachedUserList = newAttachedUserList;
		blockDisabledSelection = newBlockDisabledSelection;
		// -1 means no row has been passed in yet.
		theUserLastClickedOn = -1;
	}

	public void setLeadSelectionIndex(int leadIndex)
	{
		if (blockDisabledSelection)
		{
			// The index is used directly as a row of the table model, so it must be a valid model
			// row there.
			final Object selection = attachedUserList.getModel().getValueAt(leadIndex, 0);
		
			if ((selection != null) && (selection instanceof UserEntry))
			{
				final UserEntry cast = (UserEntry)selection;
				if (cast.rowIBelongTo.enabled)
				{
					super.setLeadSelectionIndex(leadIndex);
				}
			}
		}
		else
		{
			super.setLeadSelectionIndex(leadIndex);
		}
		// Recorded even when the row was refused, so getLastItemUserClickedOn can name a row that
		// is not selected.
		theUserLastClickedOn = leadIndex;
	}

	public void setSelectionInterval(int index0, int index1)
	{
		if (blockDisabledSelection)
		{
			final Object selection = attachedUserList.getModel().getValueAt(index1, 0);
		
			if ((selection != null) && (selection instanceof UserEntry))
			{
				final UserEntry cast = (UserEntry)selection;
				if (cast.rowIBelongTo.enabled)
				{
					// index1 is passed twice, so a drag across several rows selects only the row
					// the drag ended on.
					super.setSelectionInterval(index1, index1);
				}
			}
		}
		else
		{
			super.setSelectionInterval(index0, index1);
		}
		theUserLastClickedOn = index1;
	}
	
	public int getLastItemUserClickedOn()
	{
		return theUserLastClickedOn;
	}
}
