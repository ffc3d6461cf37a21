package lorlelin.webTop.client.gui3.sharingDialogs.a;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;

/*
Keeps disabled entries of the attached user list from being selected.
Only the item at the end index of a selection request is considered.
*/
public class AttachedUserSelectionModel extends DefaultListSelectionModel
{
	
	private JList attachedUserList = null;
	/*
	Index of the last item the user clicked on.
	*/
	private int theUserLastClickedOn = 0;
	

	
	public AttachedUserSelectionModel(JList newAttachedUserList)
	{
		attachedUserList = newAttachedUserList;
	}
	
	
	
	
	public void addSelectionInterval (int startIndex, int endIndex)
	{		
		// Only the item at endIndex is looked up, so any range becomes a single item. A null or
		// non-UserListEntry item leaves both the selection and the last-clicked index unchanged.
		Object item = attachedUserList.getModel().getElementAt(endIndex);
		if (item != null)
		{
			if (item instanceof UserListEntry)
			{
				UserListEntry entry = (UserListEntry) item;
				if (entry.enabled)
					super.addSelectionInterval(endIndex, endIndex);
					
				// Recorded even when the entry is disabled and the selection stays as it was.
				theUserLastClickedOn = endIndex;
			}
			
		}
	}
	
	
	public void removeSelectionInterval (int startIndex, int endIndex)
	{
		// Unlike add and set, removal passes the whole range to super.
		theUserLastClickedOn = endIndex;
		super.removeSelectionInterval(startIndex, endIndex);
	}
	
	public void setSelectionInterval (int startIndex, int endIndex)
	{
		Object item = attachedUserList.getModel().getElementAt(endIndex);
		if (item != null)
		{
			if (item instanceof UserListEntry)
			{
				UserListEntry entry = (UserListEntry) item;
				if (entry.enabled)
					super.setSelectionInterval(endIndex, endIndex);
				
				theUserLastClickedOn = endIndex;
			}
			
		}
	}
	
	
	

	
	public int getLastItemUserClickedOn()
	{
		return theUserLastClickedOn;
	}
}
