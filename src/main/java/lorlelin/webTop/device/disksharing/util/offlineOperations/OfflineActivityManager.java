/*
 * Keeps the ordered list of pending offline activities. Every public method is synchronized on the
 * manager, and each change that adds or removes entries calls store, which asks the cache manager
 * to save. Subscriber-side entries are matched by IDs and activity code; device-side entries hold
 * either an update item or a subscriber key. One cursor, index, is shared by both take methods and
 * cleared by reset, so callers walk entries in order and call reset to start again. A device's
 * update items are handed out in batches through an UpdateCollection built by
 * resetUpdateItemsRetrival.
 */
package lorlelin.webTop.device.disksharing.util.offlineOperations;

import java.io.Serializable;
import java.util.Vector;

import lorlelin.util.b.LongVector;
import lorlelin.webTop.comm.SubscriberKey;
import lorlelin.webTop.device.disksharing.cache.CacheManager;
import lorlelin.webTop.device.disksharing.diskDevice.DiskDeviceDiskDataGroupUserManager;
import lorlelin.webTop.device.disksharing.diskDevice.fileSubscription.UpdateCollection;
import lorlelin.webTop.device.disksharing.diskDevice.fileSubscription.UpdateItem;

public class OfflineActivityManager implements Serializable {

	static final long serialVersionUID = -920414214646567061L;

	/**
	 * Holds OfflineActivity objects in insertion order; new entries are only ever appended with
	 * addElement.
	 */
	private Vector offlineActivities = null;

	private CacheManager cacheManager = null;

	/**
	 * Position where the next take call starts scanning; after a hit it points just past the entry
	 * returned.
	 */
	private int index = 0;

	/**
	 * Transient, so a deserialized manager starts with no batch retrieval in progress.
	 */
	private transient UpdateCollection updateCollection = null;

	public OfflineActivityManager( CacheManager cacheManager ) {

		// Initial capacity 8, growing by 8 at a time.
		offlineActivities = new Vector(8, 8);
		this.cacheManager = cacheManager;
	}

	/**
	 * True when any entry, from any subscriber, marks this device's file for deletion.
	 */
	public synchronized boolean isRegisteredForDeletion(long deviceID, long fileID) {
		OfflineActivity oa = null;
		for (int i=0; i<offlineActivities.size(); i++) {
			oa = (OfflineActivity)offlineActivities.elementAt(i);
			if (oa.getDeviceID() == deviceID && oa.getFileID() == fileID && oa.getActivityCode() == OfflineActivity.ACTIVITY_CODE_DELETE)
				return true;
		}
		return false;
	}

	/**
	 * Same scan, but for a pending rename.
	 */
	public synchronized boolean isRegisteredForRename(long deviceID, long fileID) {
		OfflineActivity oa = null;
		for (int i=0; i<offlineActivities.size(); i++) {
			oa = (OfflineActivity)offlineActivities.elementAt(i);
			if ( oa.getDeviceID() == deviceID && oa.getFileID() == fileID && oa.getActivityCode() == OfflineActivity.ACTIVITY_CODE_RENAME )
				return true;
		}
		return false;
	}

	/**
	 * Lists the files on this device whose rename entry has parentFileID as its newest target
	 * parent (parentFIleIDs[1]). Returns null rather than an empty array when none match.
	 */
	public synchronized long[] contentFileIDsToAdd(long deviceID, long parentFileID) {
		LongVector fileIDs = null;
		OfflineActivity oa = null;
		for (int i=0; i<offlineActivities.size(); i++) {
			oa = (OfflineActivity)offlineActivities.elementAt(i);
			if ( oa.getDeviceID() == deviceID && oa.getActivityCode() == OfflineActivity.ACTIVITY_CODE_RENAME
					&& oa.parentFIleIDs != null && oa.parentFIleIDs[1] == parentFileID ) {

				if ( fileIDs == null )
					fileIDs = new LongVector();
				fileIDs.addElement(new Long(oa.getFileID()));
			}
		}

		if (fileIDs == null)
			return null;

		return fileIDs.getArray();
	}

	/**
	 * Same scan as contentFileIDsToAdd, but against the original parent (parentFIleIDs[0]). This
	 * gives the files a pending rename moves out of parentFileID, or null when there are none.
	 */
	public synchronized long[] contentFileIDsToRemove(long deviceID, long parentFileID) {
		LongVector fileIDs = null;
		OfflineActivity oa = null;
		for (int i=0; i<offlineActivities.size(); i++) {
			oa = (OfflineActivity)offlineActivities.elementAt(i);
			if ( oa.getDeviceID() == deviceID && oa.getActivityCode() == OfflineActivity.ACTIVITY_CODE_RENAME
					&& oa.parentFIleIDs != null && oa.parentFIleIDs[0] == parentFileID ) {

				if ( fileIDs == null )
					fileIDs = new LongVector();
				fileIDs.addElement(new Long(oa.getFileID()));
			}
		}

		if (fileIDs == null)
			return null;

		return fileIDs.getArray();
	}

	public synchronized int getCount() {
		return offlineActivities.size();
	}

	public synchronized void reset() {
		index = 0;
	}

	/**
	 * Returns the next subscriber-side entry for subscriberID at or after the cursor and moves the
	 * cursor past it. Returns null, leaving the cursor unchanged, when no later entry matches. The
	 * cursor is shared with takeOfflineActivityForDeviceSide, so call reset before switching
	 * between the two, or earlier entries are passed over.
	 */
	public synchronized OfflineActivity takeOfflineActivity( long subscriberID ) {
		OfflineActivity oa = null;
		for( int i=index; i<offlineActivities.size(); i++ ) {
			oa = (OfflineActivity)offlineActivities.elementAt(i);
			if (!oa.isDeviceSide() && oa.getSubscriberID() == subscriberID) {
				index = i + 1;
				return oa;
			}
		}
		return null;
	}

	/**
	 * Device-side counterpart that only returns entries made by addFileIDsToUpdateDeviceSide
	 * (subscriber key set, no update item) for deviceID.
	 */
	public synchronized OfflineActivity takeOfflineActivityForDeviceSide( long deviceID ) {
		System.out.println( "takeOfflineActivityForDeviceSide 10: " + deviceID + ":" + offlineActivities.size() );
		OfflineActivity oa = null;
		for( int i=index; i<offlineActivities.size(); i++ ) {
			System.out.println( "takeOfflineActivityForDeviceSide 20: " + i );
			oa = (OfflineActivity)offlineActivities.elementAt(i);
			if ( oa.isDeviceSide() && oa.updateItem == null
					&& oa.getDeviceID() == deviceID && oa.getSubscriberIdentifier() != null ) {
				index = i + 1;
				System.out.println( "takeOfflineActivityForDeviceSide 30: " + i + ":" + index );
				return oa;
			}
		}
		return null;
	}

	/**
	 * Terminates and drops any earlier UpdateCollection, then gathers this device's update-item
	 * entries into a fresh collection and rewinds it. When the device has none, the collection
	 * stays null and getNextOfflineUpdateItemsForDeviceSide returns null.
	 */
	public synchronized void resetUpdateItemsRetrival( DiskDeviceDiskDataGroupUserManager dvi ) {

		if ( updateCollection != null ) {
			updateCollection.terminate();
			updateCollection = null;
		}

		Vector v = internalGetOfflineUpdateItemsForDeviceSide( dvi.getDeviceID() );
		if (v == null)
			return;

		updateCollection = new UpdateCollection();
		updateCollection.addUpdateItemsDirect(v);

		updateCollection.resetCollectionRetrival();
	}

	/**
	 * Hands out the next batch from the collection built by resetUpdateItemsRetrival; returns null
	 * when no collection exists.
	 */
	public synchronized Vector getNextOfflineUpdateItemsForDeviceSide() {

		if ( updateCollection == null )
			return null;

		return updateCollection.getNextUpdateCollection();
	}

	/**
	 * Collects, in list order, the update items of device-side entries whose item belongs to
	 * deviceID; returns null rather than an empty Vector when there are none.
	 */
	private synchronized Vector internalGetOfflineUpdateItemsForDeviceSide( long deviceID ) {

		OfflineActivity oa = null;
		Vector v = null;

		for( int i=0; i<offlineActivities.size(); i++ ) {
			oa = (OfflineActivity)offlineActivities.elementAt(i);
			if ( oa.isDeviceSide() && oa.updateItem != null
					&& oa.updateItem.getDeviceID() == deviceID ) {

				if (v == null)
					v = new Vector();

				v.addElement(oa.updateItem);
			}
		}

		return v;
	}

	/**
	 * For each given update item, removes the first device-side entry whose update item has the
	 * same hashCode. Saves once at the end, and only if something was removed.
	 */
	public synchronized void removeOfflineActivities( Vector updateItems ) {
		if ( updateItems == null )
			return;

		boolean isStore = false;
		OfflineActivity oa = null;
		UpdateItem ui = null;

		for (int i=0; i<updateItems.size(); i++) {

			ui = (UpdateItem) updateItems.elementAt(i);
			for (int j=0; j<offlineActivities.size(); j++) {

				oa = (OfflineActivity)offlineActivities.elementAt(j);
				if ( oa.isDeviceSide() &&  oa.updateItem != null &&
							oa.updateItem.hashCode() == ui.hashCode() ) {
					// Breaking right after the removal keeps the inner loop from working on the
					// shifted elements.
					offlineActivities.removeElementAt(j);
					isStore = true;
					break;
				}
			}

		}

		if (isStore)
			store();
	}

	/**
	 * Removes the first entry with the same hashCode as oa and saves. Stepping index back when the
	 * removed entry sat before the cursor keeps the next take from skipping an entry: with index 4
	 * and entry 1 removed, the entry that was at 4 moves to 3 and index becomes 3.
	 */
	public synchronized void removeOfflineActivity( OfflineActivity oa ) {

		if ( oa == null )
			return;

		int hc = oa.hashCode();
		for (int i=0; i<offlineActivities.size(); i++) {

			if (offlineActivities.elementAt(i).hashCode() == hc) {
				System.out.println( "removeOfflineActivity removeOfflineActivity: " + oa.getFileID() );
				offlineActivities.removeElementAt(i);
				if (i < index)
					index--;
				store();
				return;
			}
		}
	}

	/**
	 * Nothing is saved when the constructor was given no cache manager.
	 */
	private void store() {
		if(cacheManager != null)
			cacheManager.saveCache();
	}

	/**
	 * Adds one device-side entry per file ID, unless one already exists with the same subscriber
	 * ID, internal ID, device and file. Saves once if any were added; fileIDs must not be null.
	 */
	public synchronized void addFileIDsToUpdateDeviceSide( SubscriberKey subId, long deviceID, long[] fileIDs ) {

		OfflineActivity oa = null;
		long fileID = Long.MIN_VALUE;
		boolean isExist = false, isStore = false;

		for ( int i=0; i<fileIDs.length; i++ ) {

			fileID = fileIDs[i];
			System.out.println( "addFileIDsToUpdateDeviceSide addFileIDsToUpdateDeviceSide 10: " + subId.subscriberID + ":" + subId.subsriberInternalID + ":" + deviceID + ":" + fileID );
			isExist = false;
			for (int j=0; j<offlineActivities.size(); j++) {

				oa = (OfflineActivity)offlineActivities.elementAt(j);
				if (oa.isDeviceSide() && oa.updateItem == null &&
							oa.getSubscriberIdentifier() != null &&
							oa.getSubscriberIdentifier().subscriberID == subId.subscriberID &&
							oa.getSubscriberIdentifier().subsriberInternalID == subId.subsriberInternalID &&
							oa.getDeviceID() == deviceID && oa.getFileID() == fileID ) {
					isExist = true;
					break;
				}
			}

			if ( isExist == false ) {
				oa = new OfflineActivity( subId, deviceID, fileID );
				offlineActivities.addElement( oa );
				isStore = true;
				System.out.println( "addFileIDsToUpdateDeviceSide addFileIDsToUpdateDeviceSide 20 (store)" );
			}
		}

		if (isStore)
			store();
	}

	/**
	 * Wraps each update item not already present (compared by hashCode) in a device-side entry. A
	 * duplicate inside updateItems is added only once, because each new entry is already in the
	 * list when the next item is checked. Saves once if anything was added.
	 */
	public synchronized void addActivitiesDeviceSide( Vector updateItems ) {

		OfflineActivity oa = null;
		UpdateItem ui = null;
		boolean isExist = false, isStore = false;

		for (int i=0; i<updateItems.size(); i++) {

			ui = (UpdateItem)updateItems.elementAt(i);
			System.out.println( "addActivityDeviceSide addActivityDeviceSide 10: " + ui.getSubcriberDeviceID() + ":" + ui.getSubcriberInternalDeviceID() + ":" + ui.getDeviceID() + ":" + ui.getFileID() );
			isExist = false;
			for (int j=0; j<offlineActivities.size(); j++) {

				oa = (OfflineActivity)offlineActivities.elementAt(j);
				if ( oa.isDeviceSide() &&  oa.updateItem != null &&
							oa.updateItem.hashCode() == ui.hashCode() ) {
					isExist = true;
					break;
				}
			}

			if ( isExist == false ) {
				oa = new OfflineActivity( ui );
				offlineActivities.addElement( oa );
				isStore = true;
				System.out.println( "addActivityDeviceSide addActivityDeviceSide 20 (store)" );
			}
		}

		if (isStore)
			store();
	}

	/**
	 * Adds a modify entry unless one exists for the same subscriber, device and file, so repeated
	 * edits leave a single entry.
	 */
	public synchronized void addActivityModify( long subID, long deviceID, long fileID ) {
		System.out.println( "addActivityModify addActivityModify 10" );
		OfflineActivity oa = null;
		for (int i=0; i<offlineActivities.size(); i++) {
			oa = (OfflineActivity)offlineActivities.elementAt(i);
			if ( oa.getSubscriberID() == subID && oa.getDeviceID() == deviceID &&
								oa.getFileID() == fileID && oa.getActivityCode() == OfflineActivity.ACTIVITY_CODE_MODIFY ) {

				return;
			}
		}

		oa = new OfflineActivity( subID, deviceID, fileID );
		oa.setActivityCode( OfflineActivity.ACTIVITY_CODE_MODIFY );
		offlineActivities.addElement( oa );
		store();
		System.out.println( "addActivityModify addActivityModify 20 (store)" );
	}

	/**
	 * Adds one delete entry per file ID, skipping IDs already registered for this subscriber and
	 * device. A null array does nothing, and nothing is saved when every ID was already present.
	 */
	public synchronized void addActivityDelete( long subID, long deviceID, long[] fileIDs ) {

		if ( fileIDs == null )
			return;

		OfflineActivity oa = null;
		long df = Long.MIN_VALUE;
		boolean isExist = false, isStore = false;

		for (int i=0; i<fileIDs.length; i++) {

			df = fileIDs[i];
			System.out.println( "addActivityDelete addActivityDelete 10: " + subID + ":" + deviceID + ":" + df + ":" + fileIDs.length );
			isExist = false;
			for (int j=0; j<offlineActivities.size(); j++) {
				oa = (OfflineActivity)offlineActivities.elementAt(j);
				if ( oa.getSubscriberID() == subID && oa.getDeviceID() == deviceID &&
									oa.getFileID() == df && oa.getActivityCode() == OfflineActivity.ACTIVITY_CODE_DELETE ) {

					isExist = true;
					break;
				}
			}

			if ( isExist == false ) {
				oa = new OfflineActivity( subID, deviceID, df );
				oa.setActivityCode( OfflineActivity.ACTIVITY_CODE_DELETE );
				offlineActivities.addElement( oa );
				isStore = true;
				System.out.println( "addActivityDelete addActivityDelete 20 (store)" );
			}
		}

		if (isStore)
			store();
	}

	/**
	 * Tags oa as a create and appends it unless an entry with the same device, file and code
	 * exists; unlike modify and delete, the subscriber is not compared. An oa without newDirPath
	 * is ignored, and oa's code is set even when it turns out to be a duplicate.
	 */
	public synchronized void addActivityCreate( OfflineActivity oa ) {

		System.out.println( "addActivityCreate addActivityCreate 10" );
		if ( oa == null )
			return;

		if ( oa.newDirPath == null )
			return;

		oa.setActivityCode( OfflineActivity.ACTIVITY_CODE_CREATE );

		OfflineActivity oaL = null;
		for (int i=0; i<offlineActivities.size(); i++) {
			oaL = (OfflineActivity)offlineActivities.elementAt(i);
			if ( oaL.getDeviceID() == oa.getDeviceID() && oaL.getFileID() == oa.getFileID() &&
										oaL.getActivityCode() == oa.getActivityCode() ) {
				return;
			}
		}

		offlineActivities.addElement( oa );
		store();
		System.out.println( "addActivityCreate addActivityCreate 20 (store)" );
	}


	/**
	 * Replaces any earlier rename entry for the same subscriber, device and file with a new one at
	 * the end of the list. Element i of oldnames, newnames and parentFileIDs belongs to
	 * fileIDs[i], and each parentFileIDs element is a two-long array of old and new parent.
	 * Example: file 7 moved from parent 3 to 5 stores {3, 5}; renaming it again with {5, 9}
	 * removes that entry and stores {3, 9}, so the file counts as leaving 3 and arriving in 9.
	 */
	public synchronized void addActivityRename( long subID, long deviceID, long[] fileIDs, Vector oldnames, Vector newnames, Vector parentFileIDs ) {

		if ( fileIDs == null )
			return;

		if ( oldnames == null )
			return;

		if ( newnames == null )
			return;

		if ( parentFileIDs == null )
			return;

		OfflineActivity oa = null;
		long fileID = Long.MIN_VALUE;
		long oldParentFileID = Long.MIN_VALUE;

		for (int i=0; i<fileIDs.length; i++) {

			// Reset for each file so one file's earlier parent never carries over to the next.
			oldParentFileID = Long.MIN_VALUE;
			fileID = fileIDs[i];
			System.out.println( "addActivityRename addActivityRename 10: " + subID + ":" + deviceID + ":" + fileID + ":" + fileIDs.length );
			for (int j=0; j<offlineActivities.size(); j++) {

				oa = (OfflineActivity)offlineActivities.elementAt(j);
				if ( oa.getSubscriberID() == subID && oa.getDeviceID() == deviceID &&
									oa.getFileID() == fileID && oa.getActivityCode() == OfflineActivity.ACTIVITY_CODE_RENAME ) {
					oldParentFileID = oa.parentFIleIDs[0];
					offlineActivities.removeElementAt(j);
					System.out.println( "addActivityRename addActivityRename 20 (exist)" );
					break;
				}
			}

			oa = new OfflineActivity( subID, deviceID, fileID  );
			oa.setActivityCode( OfflineActivity.ACTIVITY_CODE_RENAME );
			oa.oldNames = (String[])oldnames.elementAt( i );
			oa.newNames = (String[])newnames.elementAt( i );
			if ( oldParentFileID != Long.MIN_VALUE )
				oa.parentFIleIDs = new long[] { oldParentFileID, ((long[])parentFileIDs.elementAt( i ))[1] };
			else
				oa.parentFIleIDs = (long[])parentFileIDs.elementAt( i );
			offlineActivities.addElement( oa );
			System.out.println( "addActivityRename addActivityRename 30 (new)" );
		}

		// Saves even when fileIDs is empty.
		store();
	}

	/**
	 * Writes the entry count, then each entry's device, file and activity code, to standard
	 * output.
	 */
	public synchronized void print() {

		System.out.println( "OfflineActivityManager OfflineActivityManager ***()()(): " + getCount() );

		OfflineActivity oa = null;
		for (int i=0; i<offlineActivities.size(); i++) {
			oa = (OfflineActivity)offlineActivities.elementAt(i);
			System.out.println( "OfflineActivityManager ### : " + oa.getDeviceID() + " : " + oa.getFileID() + " : " + oa.getActivityCode() );
		}
	}
}
