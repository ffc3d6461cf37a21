/*
 * Keeps at most one ActiveSyncer per device/file pair in a Vector, so only one subscriber at a
 * time can claim a given file. add claims a pair, get finds its current holder and remove releases
 * it; these three methods synchronize on the manager. remove matches on all four IDs, so a caller
 * must present the same subscriber identity it used in add. Every lookup is a linear scan of the
 * list.
 */
package lorlelin.webTop.device.disksharing.diskDevice.fileSubscription;

import java.util.Vector;

public class ActiveSyncerManager{
	private Vector activeSyncers = null;

	/**********************************************************************************************
	 * PUBLIC FUNCTIONS
	 **********************************************************************************************/
	public ActiveSyncerManager(){
		this.activeSyncers = new Vector(8, 8);
	}

	/**
	 * Drops every entry but keeps the Vector, so the manager can still be used afterwards.
	 */
	public void terminate(){
		if(this.activeSyncers != null){
			this.activeSyncers.removeAllElements();
		}
	}

	/**
	 * Returns true when the pair is newly claimed or is already held by this same subscriber, and
	 * false when another subscriber holds it. For example, if a pair is held by subscriber 5 with
	 * internal ID 1, add(d, f, 5, 2) returns false and leaves the list unchanged. An existing
	 * entry's timestamp is not refreshed here.
	 */
	public synchronized boolean add(long deviceID, long fileID, long subsriberID, long subsriberInternalID){
		ActiveSyncer activeSyncer = null;
		for(int i = 0; i < this.activeSyncers.size(); i++){
			activeSyncer = (ActiveSyncer)this.activeSyncers.elementAt(i);
			if(activeSyncer.getDeviceID() == deviceID && activeSyncer.getFileID() == fileID){
				if(activeSyncer.getSubscriberID() == subsriberID && activeSyncer.getSubscriberInternalID() == subsriberInternalID){
					return true;
				} else{
					return false;
				}
			}
		}

		activeSyncer = new ActiveSyncer(deviceID, fileID, subsriberID, subsriberInternalID);
		this.activeSyncers.addElement(activeSyncer);

		return true;
	}

	/**
	 * Finds the active syncer for the given device and file
	 * 
	 * @param deviceID
	 * @param fileID
	 */
	public synchronized ActiveSyncer get(long deviceID, long fileID){
		ActiveSyncer activeSyncer = null;
		for(int i = 0; i < this.activeSyncers.size(); i++){
			activeSyncer = (ActiveSyncer)this.activeSyncers.elementAt(i);
			if(activeSyncer.getDeviceID() == deviceID && activeSyncer.getFileID() == fileID){
				return activeSyncer;
			}
		}

		return null;
	}

	/**
	 * Matches by the four IDs, not by reference, so a separately built ActiveSyncer with equal IDs
	 * also removes the stored entry. Only the first match is removed, and add never stores a
	 * second one.
	 */
	public synchronized void remove(ActiveSyncer activeSyncerL){
		if(activeSyncerL == null){
			return;
		}

		ActiveSyncer activeSyncer = null;
		for(int i = 0; i < this.activeSyncers.size(); i++){
			activeSyncer = (ActiveSyncer)this.activeSyncers.elementAt(i);
			if(activeSyncer.getDeviceID() == activeSyncerL.getDeviceID() && activeSyncer.getFileID() == activeSyncerL.getFileID()
						&& activeSyncer.getSubscriberID() == activeSyncerL.getSubscriberID()
						&& activeSyncer.getSubscriberInternalID() == activeSyncerL.getSubscriberInternalID()){
				this.activeSyncers.removeElementAt(i);

				System.out.println("ActiveSyncerManager.remove deviceID=" + activeSyncer.getDeviceID() + " fileID=" + activeSyncer.getFileID()
							+ " subID=" + activeSyncer.getSubscriberID() + " subInternalID=" + activeSyncer.getSubscriberInternalID()
							+ " size=" + this.activeSyncers.size());
				return;
			}
		}
	}
}
