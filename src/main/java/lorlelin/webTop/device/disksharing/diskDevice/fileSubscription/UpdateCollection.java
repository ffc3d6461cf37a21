/*
 * Keeps a list of pending file-change notifications and hands them out grouped by subscriber. Each
 * notification is keyed by subscriber device ID, subscriber internal ID, device ID and file ID,
 * and carries an action code. Rename, new-directory, new-file and attribute-change updates are
 * skipped when the same key already holds a delete or the same action. A delete first drops every
 * entry for its key and then appends itself. To read out, call resetCollectionRetrival to list the
 * distinct subscriber pairs, then call getNextUpdateCollection until it returns null; terminate
 * clears all state.
 */
package lorlelin.webTop.device.disksharing.diskDevice.fileSubscription;

import java.util.Vector;

/**
 * updateRegistry holds UpdateItem objects in insertion order, subscriberInfo holds two-element
 * long arrays {subscriber device ID, subscriber internal ID} built by resetCollectionRetrival, and
 * currentCollectionIndex is the read cursor into subscriberInfo.
 */
public class UpdateCollection
{

	/** Vector of UpdateItems */
	private Vector updateRegistry=null;

	/** subscriber device ID & internal ID*/
	private Vector subscriberInfo = null;

	/** collection index */
	private int currentCollectionIndex = 0;


	public UpdateCollection()
	{
		// Both vectors start with capacity 3 and grow by 3 elements whenever they fill.
		updateRegistry=new Vector(3,3);
		subscriberInfo=new Vector(3,3);
	}

	public void terminate()
	{
		updateRegistry.removeAllElements();
		subscriberInfo.removeAllElements();
		// With subscriberInfo emptied and the cursor at zero, getNextUpdateCollection returns null
		// until resetCollectionRetrival runs again.
		currentCollectionIndex=0;
	}

	
	public void addRenameUpdate(long subcriberDeviceID, long subcriberInternalDeviceID, long deviceID, long fileID )
	{
		//skip this operation if a delete or rename already exists
		UpdateItem updateItem=null;
		for(int i=0;i<updateRegistry.size();i++)
		{
			updateItem=(UpdateItem)updateRegistry.elementAt(i);
			// A match needs all four keys equal and the existing action to be delete or rename; a
			// pending new-file or attribute-change entry for the same file does not block the
			// rename, so different actions can coexist for one file.
			if(	updateItem.getSubcriberDeviceID() == subcriberDeviceID  &&
				updateItem.getSubcriberInternalDeviceID()==subcriberInternalDeviceID  &&
				updateItem.getDeviceID() == deviceID &&
				updateItem.getFileID() == fileID&&(
				updateItem.getActionCode()==UpdateItem.ACTION_CODE_DELETE||
				updateItem.getActionCode()==UpdateItem.ACTION_CODE_RENAME)
				)
			{
				return;
			}
		}

		// Example: three calls with (100,-100,8,1000) leave a single rename entry, because the
		// second and third return early from the loop above.
		updateItem=new UpdateItem(subcriberDeviceID,subcriberInternalDeviceID,
			deviceID,fileID,UpdateItem.ACTION_CODE_RENAME);

		updateRegistry.addElement(updateItem);
		
	}


	public void addNewDirectoryUpdate(long subcriberDeviceID, long subcriberInternalDeviceID, long deviceID, long fileID )
	{
		//skip this operation if a delete or new directory already exists
		UpdateItem updateItem=null;
		for(int i=0;i<updateRegistry.size();i++)
		{
			updateItem=(UpdateItem)updateRegistry.elementAt(i);
			if(	updateItem.getSubcriberDeviceID() == subcriberDeviceID  &&
				updateItem.getSubcriberInternalDeviceID()==subcriberInternalDeviceID  &&
				updateItem.getDeviceID() == deviceID &&
				updateItem.getFileID() == fileID &&(
				updateItem.getActionCode()==UpdateItem.ACTION_CODE_DELETE||
				updateItem.getActionCode()==UpdateItem.ACTION_CODE_ADD_NEW_DIRECTORY)
				)
			{
				return;
			}
		}

		updateItem=new UpdateItem(subcriberDeviceID,subcriberInternalDeviceID,
			deviceID,fileID,UpdateItem.ACTION_CODE_ADD_NEW_DIRECTORY);

		updateRegistry.addElement(updateItem);
	}



	public void addNewFileUpdate(long subcriberDeviceID, long subcriberInternalDeviceID, long deviceID, long fileID )
	{
		//skip this operation if a delete or new file already exists
		UpdateItem updateItem=null;
		for(int i=0;i<updateRegistry.size();i++)
		{
			updateItem=(UpdateItem)updateRegistry.elementAt(i);
			if(	updateItem.getSubcriberDeviceID() == subcriberDeviceID  &&
				updateItem.getSubcriberInternalDeviceID()==subcriberInternalDeviceID  &&
				updateItem.getDeviceID() == deviceID &&
				updateItem.getFileID() == fileID&&(
				updateItem.getActionCode()==UpdateItem.ACTION_CODE_DELETE||
				updateItem.getActionCode()==UpdateItem.ACTION_CODE_ADD_NEW_FILE)
				)
			{
				return;
			}
		}

		updateItem=new UpdateItem(subcriberDeviceID,subcriberInternalDeviceID,
			deviceID,fileID,UpdateItem.ACTION_CODE_ADD_NEW_FILE);

		updateRegistry.addElement(updateItem);
	}


	/**
	 * Same rule as the other add methods: skipped if the key already has a delete or an attribute
	 * change, otherwise appended at the end.
	 */
	public void addAttributeChangeUpdate(long subcriberDeviceID, long subcriberInternalDeviceID, long deviceID, long fileID )
	{
		UpdateItem updateItem=null;
		for(int i=0;i<updateRegistry.size();i++)
		{
			updateItem=(UpdateItem)updateRegistry.elementAt(i);
			if(	updateItem.getSubcriberDeviceID() == subcriberDeviceID  &&
				updateItem.getSubcriberInternalDeviceID()==subcriberInternalDeviceID  &&
				updateItem.getDeviceID() == deviceID &&
				updateItem.getFileID() == fileID  &&(
				updateItem.getActionCode()==UpdateItem.ACTION_CODE_DELETE||
				updateItem.getActionCode()==UpdateItem.ACTION_CODE_OVERHEAD_CHANGE))
			{
				return;
			}
		}

		updateItem=new UpdateItem(subcriberDeviceID,subcriberInternalDeviceID,
			deviceID,fileID,UpdateItem.ACTION_CODE_OVERHEAD_CHANGE);

		updateRegistry.addElement(updateItem);
	}

	public void addDeleteUpdate(long subcriberDeviceID, long subcriberInternalDeviceID, long deviceID, long fileID )
	{
		//remove any update items
		UpdateItem updateItem=null;
		for(int i=0;i<updateRegistry.size();i++)
		{
			updateItem=(UpdateItem)updateRegistry.elementAt(i);
			// Every entry for the key is dropped whatever its action, including an earlier delete,
			// so the registry ends up with at most one delete per key, placed last.
			if(	updateItem.getSubcriberDeviceID() == subcriberDeviceID  &&
				updateItem.getSubcriberInternalDeviceID()==subcriberInternalDeviceID  &&
				updateItem.getDeviceID() == deviceID &&
				updateItem.getFileID() == fileID)
			{
				updateRegistry.removeElementAt(i);
				// Stepping i back after removeElementAt re-examines the slot the next element
				// shifted into; without it, two adjacent matches would leave the second one in
				// place.
				i--;
			}
		}


		//add delete item
		updateItem=new UpdateItem(subcriberDeviceID,subcriberInternalDeviceID,
			deviceID,fileID,UpdateItem.ACTION_CODE_DELETE);
		updateRegistry.addElement(updateItem);
	}


	public void addUpdateItemsDirect( Vector updateItems )
	{

		// A null batch is ignored; the same input to addUpdateItems would throw.
		if(updateItems==null)
			return;
			
		Object updateItem=null;
		boolean isExist=false;
		for(int i=0;i<updateItems.size();i++)
		{
			isExist=false;
			updateItem=updateItems.elementAt(i);
			for(int j=0;j<updateRegistry.size();j++)
			{
				// Items count as the same only when their hashCode values are equal, so the result
				// depends entirely on UpdateItem.hashCode; none of the merge rules of the add
				// methods apply here.
				if(updateRegistry.elementAt(j).hashCode()==updateItem.hashCode())
				{
					isExist=true;
					break;
				}
			}
			
			if(isExist==false)
				updateRegistry.addElement(updateItem);
		}
	}


	private void addMasterSyncStatusUpdate( long subcriberDeviceID, long subcriberInternalDeviceID, 
		long deviceID, long fileID, byte actionCode )
	{

		UpdateItem updateItem=null;
		// Any action code other than the with-back-up code is stored as the no-back-up code, and
		// nothing is checked for duplicates, so repeated statuses for one file all accumulate.
		if(actionCode==UpdateItem.ACTION_CODE_MASTER_SYNC_FAIL_WITH_BACK_UP)
		{
			updateItem=new UpdateItem(subcriberDeviceID,
				subcriberInternalDeviceID,deviceID,fileID,UpdateItem.ACTION_CODE_MASTER_SYNC_FAIL_WITH_BACK_UP);

		}
		else
		{
			updateItem=new UpdateItem(subcriberDeviceID,
				subcriberInternalDeviceID,deviceID,fileID,UpdateItem.ACTION_CODE_MASTER_SYNC_FAIL_NO_BACK_UP);

		}

		updateRegistry.addElement(updateItem);
	}	



	/**
	 * Each item is taken apart and re-added through the matching add method, so a batch follows
	 * the same merge rules as changes arriving one by one; action codes not listed in the switch
	 * are dropped silently.
	 */
	public void addUpdateItems( Vector updateItems )
	{
		UpdateItem updateItem=null;
			for(int i=0;i<updateItems.size();i++)
			{
				updateItem=(UpdateItem)updateItems.elementAt(i);
				switch(updateItem.getActionCode())
				{
				case UpdateItem.ACTION_CODE_RENAME:
					addRenameUpdate(updateItem.getSubcriberDeviceID(),
					updateItem.getSubcriberInternalDeviceID(),
					updateItem.getDeviceID(),
					updateItem.getFileID());
					break;
				case UpdateItem.ACTION_CODE_DELETE:
					addDeleteUpdate(updateItem.getSubcriberDeviceID(),
					updateItem.getSubcriberInternalDeviceID(),
					updateItem.getDeviceID(),
					updateItem.getFileID());
					break;
				case UpdateItem.ACTION_CODE_OVERHEAD_CHANGE:
					addAttributeChangeUpdate(updateItem.getSubcriberDeviceID(),
					updateItem.getSubcriberInternalDeviceID(),
					updateItem.getDeviceID(),
					updateItem.getFileID());
					break;
				case UpdateItem.ACTION_CODE_ADD_NEW_FILE:
					addNewFileUpdate(updateItem.getSubcriberDeviceID(),
					updateItem.getSubcriberInternalDeviceID(),
					updateItem.getDeviceID(),
					updateItem.getFileID());
					break;
				case UpdateItem.ACTION_CODE_ADD_NEW_DIRECTORY:
					addNewDirectoryUpdate(updateItem.getSubcriberDeviceID(),
					updateItem.getSubcriberInternalDeviceID(),
					updateItem.getDeviceID(),
					updateItem.getFileID());
					break;
				case UpdateItem.ACTION_CODE_MASTER_SYNC_FAIL_WITH_BACK_UP:
				case UpdateItem.ACTION_CODE_MASTER_SYNC_FAIL_NO_BACK_UP:
					addMasterSyncStatusUpdate(updateItem.getSubcriberDeviceID(),
					updateItem.getSubcriberInternalDeviceID(),
					updateItem.getDeviceID(),
					updateItem.getFileID(),
					updateItem.getActionCode());
					break;
				}
			}
	}

	public void removeUpdateItems( Vector updateItems )
	{
		Object objectToDelete=null;
		for(int i=0;i<updateItems.size();i++)
		{
			objectToDelete=updateItems.elementAt(i);
			for(int j=0;j<updateRegistry.size();j++)
			{
				// Per input item only the first registry entry with an equal hash code is removed;
				// the break then moves on to the next input item.
				if(updateRegistry.elementAt(j).hashCode()==objectToDelete.hashCode())
				{
					updateRegistry.removeElementAt(j);
					break;
				}
			}
		}
	}
	

	/**
	 * subscriberInfo is a snapshot: a subscriber pair first seen after this call is not handed out
	 * until the next reset. Pairs already listed still pick up newer items, because each
	 * collection is built when it is requested.
	 */
	public void resetCollectionRetrival()
	{
		currentCollectionIndex = 0;
		subscriberInfo.removeAllElements();
		UpdateItem updateItem=null;
		long[] subscriberIDInfoL=null;
		for(int i=0;i<updateRegistry.size();i++)
		{
			updateItem=(UpdateItem)updateRegistry.elementAt(i);
			boolean newDevice=true;
			for(int j=0;j<subscriberInfo.size();j++)
			{
				subscriberIDInfoL=(long[])subscriberInfo.elementAt(j);
				if(subscriberIDInfoL[0]==updateItem.getSubcriberDeviceID() &&
					subscriberIDInfoL[1]==updateItem.getSubcriberInternalDeviceID())
				{
					newDevice=false;
					break;
				}
			}

			// Pairs are recorded in order of first appearance; in main this gives (100,-100),
			// (100,-101), (100,-102), (100,-103), (101,-104), (102,-106), (103,-107).
			if(newDevice==true)
			{
				subscriberIDInfoL= new long[]
					{updateItem.getSubcriberDeviceID(),updateItem.getSubcriberInternalDeviceID()};
				subscriberInfo.addElement(subscriberIDInfoL);
			}
		}
	}


	public Vector getNextUpdateCollection()
	{
		// Also returns null straight away if reset was never called or the registry was empty at
		// reset time.
		if(currentCollectionIndex >=subscriberInfo.size())
			return null;

		long[] subscriberIDInfoL=(long[])subscriberInfo.elementAt(currentCollectionIndex);
		currentCollectionIndex++;

		// Reading a collection removes nothing; items stay in the registry until
		// removeUpdateItems, addDeleteUpdate or terminate takes them out.
		return getUpdateCollection( subscriberIDInfoL[0], subscriberIDInfoL[1]);
	}


	public Vector getUpdateCollection(long subcriberDeviceID, long subcriberInternalDeviceID)
	{
		UpdateItem updateItem=null;
		// A fresh Vector holding references to the matching registry items in registry order; it
		// is empty when the pair has no items.
		Vector result = new Vector();
		for(int i=0;i<updateRegistry.size();i++)
		{
			updateItem=(UpdateItem)updateRegistry.elementAt(i);
			if( updateItem.getSubcriberDeviceID()==subcriberDeviceID &&
				updateItem.getSubcriberInternalDeviceID()==subcriberInternalDeviceID )
			{
				result.addElement(updateItem);
			}
		}

		return result;
	}

	/**
	 * The four identical rename calls collapse to one entry, so the first printed group,
	 * (100,-100), lists four items for files 1000 to 1003, and seven groups are printed in all.
	 */
	public static void main(String args[])
	{
		System.out.println("start ...................................");

		UpdateCollection updateCollection=new UpdateCollection();

		updateCollection.addRenameUpdate(100,-100,8,1000);
		updateCollection.addRenameUpdate(100,-100,8,1000);
		updateCollection.addRenameUpdate(100,-100,8,1000);
		updateCollection.addRenameUpdate(100,-100,8,1000);
		updateCollection.addRenameUpdate(100,-100,8,1001);
		updateCollection.addRenameUpdate(100,-100,8,1002);
		updateCollection.addRenameUpdate(100,-100,8,1003);

		updateCollection.addRenameUpdate(100,-101,8,1001);
		updateCollection.addRenameUpdate(100,-102,8,1002);
		updateCollection.addRenameUpdate(100,-103,8,1003);
		updateCollection.addRenameUpdate(100,-101,8,1004);
		updateCollection.addRenameUpdate(100,-102,8,1005);
		updateCollection.addRenameUpdate(100,-103,8,1006);

		updateCollection.addRenameUpdate(101,-104,8,1001);
		updateCollection.addRenameUpdate(102,-106,8,1002);
		updateCollection.addRenameUpdate(103,-107,8,1003);

		UpdateItem updateItem=null;

		updateCollection.resetCollectionRetrival();
		Vector update=null;
		while(true)
		{
			update = updateCollection.getNextUpdateCollection();
			if(update == null)
				break;

			System.out.println("update item: -------------------------------------");
			for(int i=0; i<update.size(); i++)
			{
				updateItem= (UpdateItem)update.elementAt(i);
				System.out.println("update item: "+updateItem.getSubcriberDeviceID()+":"
					+updateItem.getSubcriberInternalDeviceID()+":"
					+updateItem.getDeviceID()+":"
					+updateItem.getFileID()+":"
					+updateItem.getActionCode());
			}
		}

	}

}
