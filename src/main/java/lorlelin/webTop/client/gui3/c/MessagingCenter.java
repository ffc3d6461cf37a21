/*
 * Tracks the root user's notes and decides when the note popup should appear. One instance, made
 * lazily by getMessagingCenterSingleton, keeps a snapshot of the filtered note list and registers
 * as an authorization-change listener. Each change notification and each singleton access re-reads
 * the notes, compares them with the snapshot and may call PopupNoteDialog.showPopupNoteSingleton.
 * Reading the notes also deletes from the account any note that fails the filter. A flag records
 * that the count rose until a caller resets it, and killMessagingCenterSingleton unregisters the
 * listener and drops the instance.
 */
package lorlelin.webTop.client.gui3.c;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationChangeNotifyListener;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.NoteUtil;
import com.priritia.communication.authorization.dataObject.ClientNoteItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.NoteItem;
import com.priritia.util.exception.PririTiaAuthorizationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MessagingCenter implements AuthorizationChangeNotifyListener
	{
	/**
	 * Holds the single instance; it is created and cleared only inside the synchronized static
	 * accessors.
	 */
	public static MessagingCenter globalMessagingCenter = null;
	
	/**
	 * Snapshot of the filtered notes from the last check; the next check is compared against it.
	 */
	private List allMyNotesFromLastUpdate;
	private int newNoteCount;
	/**
	 * Set whenever a check finds more new notes than removed ones; only clearNewNotesCameInFlag
	 * resets it.
	 */
	private boolean newNotesCameInFlagForHomeFrameButtonFlash;
	/**
	 * True when the account already had notes at construction, so showInitialNotePopup has
	 * something to show.
	 */
	private boolean isInitialNotePopupPending = false;
	
	private MessagingCenter()
		{
		allMyNotesFromLastUpdate = getAllMyNotesFromTheDatabase();
		isInitialNotePopupPending = allMyNotesFromLastUpdate.size() > 0;
		newNoteCount = 0;
		
		// Registering here means every authorization change runs notifyAuthorizationChanged on
		// this instance until selfDestruct removes it.
		AuthorizationAgent userAuthorizationAgentSingleton = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
		userAuthorizationAgentSingleton.addDataSetListener(this);
		newNotesCameInFlagForHomeFrameButtonFlash = false;
		}
	
	public synchronized static MessagingCenter getMessagingCenterSingleton()
		{
		// Every access also runs a check, so a caller may trigger a popup simply by fetching the
		// instance.
		if (globalMessagingCenter == null) globalMessagingCenter = new MessagingCenter();
		
		// refresh the notes on every access.
		globalMessagingCenter.checkForNotes(false);
		return globalMessagingCenter;
		}
	
	/**
	 * Unregisters the listener so a dropped instance no longer reacts to authorization changes.
	 */
	private void selfDestruct()
		{
		AuthorizationAgent userAuthorizationAgentSingleton = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
		userAuthorizationAgentSingleton.removeDataSetListener(this);
		allMyNotesFromLastUpdate = new Vector(0,1);
		newNoteCount = 0;
		}
	
	public synchronized static void killMessagingCenterSingleton()
		{
		if (globalMessagingCenter != null)
			{
			globalMessagingCenter.selfDestruct();
			globalMessagingCenter = null;
			}
		}
	
	/**
	 * Shows the first note popup, as long as the account had notes when the messaging center was created.
	 */
	public void showInitialNotePopup()
		{
		// make sure we've seen notes.
		// don't waste processing power otherwise.
		if (isInitialNotePopupPending == false) return;
		// The flag is cleared before the check, so a second call returns at once.
		isInitialNotePopupPending = false;
		checkForNotes(true);
		}
	
	/**
	 * Keeps a note if it has an associated device, or if it has none and its type is 120; every
	 * other note is deleted from the account as it is read.
	 */
	private static List getAllMyNotesFromTheDatabase()
		{
		List notes = AuthorizationUtil.getRootUser().getNotes();
		
		List finalList = new ArrayList();
		
		for (int i = 0; i < notes.size(); i++)
			{
			NoteItem noteItem = (NoteItem)notes.get(i);
			DeviceItem deviceItem = NoteUtil.getAssociatedDeviceItem(noteItem);
			
			if ((deviceItem != null) 
					|| (deviceItem == null && noteItem.getType().intValue() == 120))
				{
				// there is a device item; the note is associated with a device
				// -- OR --
				// there is no device item, yet the note is of type 120.
				
				finalList.add(noteItem);
				}
			else
			  {
				// remove the notes that don't match.
				removeExpiredNotes(noteItem);
				}
			}
		
		notes = finalList;
		
		if (notes == null) notes = new ArrayList(0);		
		return notes;
		}
	
	/**
	 * Deletes the note through a cloned agent, commits, then removes the same note from the
	 * original agent's client data; on failure it only prints the note id and the note stays.
	 */
	private static void removeExpiredNotes(NoteItem noteItem)
		{
		final AuthorizationAgent userAuthorizationAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
		
		try
			{
			final AuthorizationAgent cloneAgent_for_CreateUser = userAuthorizationAgent.getClone();
			
			final ClientNoteItem deletedNote = (ClientNoteItem)cloneAgent_for_CreateUser.getLocalReference(noteItem);
			
			// delete the note from the account.
			deletedNote.delete();
			
			cloneAgent_for_CreateUser.commitTransaction();
			
			final List list = new ArrayList();
			list.add(noteItem);
			userAuthorizationAgent.removeClientDataObject(list);
			} 
		catch (PririTiaAuthorizationException e)
			{
			System.out.println("remove expired note failed! NoteId: " + noteItem.getNoteId());
			}
		}

	/**
	 * Returns the net change rather than the count of arrivals: with snapshot {A,B,C} and update
	 * {B,C,D,E}, new is {D,E} and removed is {A}, giving 2 - 1 = 1.
	 */
	private int getNumberOfNewNotesFromTheDatabaseUpdate()
		{
		List notesUpdate = getAllMyNotesFromTheDatabase();
		List newNotes = new ArrayList(notesUpdate);
		newNotes.removeAll(allMyNotesFromLastUpdate);
		List removedNotes = new ArrayList(allMyNotesFromLastUpdate);
		removedNotes.removeAll(notesUpdate);
		return (newNotes.size() - removedNotes.size());
		}

	/**
	 * A positive count sets the flash flag; a popup is requested after login or after any change,
	 * including a negative one, but only if notes remain.
	 */
	private void checkForNotes(boolean isJustLoggedIn)
		{
		newNoteCount = getNumberOfNewNotesFromTheDatabaseUpdate();
		allMyNotesFromLastUpdate = getAllMyNotesFromTheDatabase();
		if (newNoteCount > 0) newNotesCameInFlagForHomeFrameButtonFlash = true;
		if (isJustLoggedIn || (newNoteCount != 0))
			{
			if (getLastUpdatedNoteCount() > 0) PopupNoteDialog.showPopupNoteSingleton();
			}
		}
	
	public int getLastUpdatedNoteCount() { return allMyNotesFromLastUpdate.size(); }
	public boolean getWhetherNewNotesCameIn() { return newNotesCameInFlagForHomeFrameButtonFlash; }
	public void clearNewNotesCameInFlag() { newNotesCameInFlagForHomeFrameButtonFlash = false; }
	/**
	 * Runs the same check as an access, with the popup shown only when the count changed.
	 */
	public synchronized void notifyAuthorizationChanged() { checkForNotes(false); }
	}
