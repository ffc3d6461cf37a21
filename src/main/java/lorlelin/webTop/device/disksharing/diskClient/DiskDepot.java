/*
 * Keeps the DiskClient objects for one subscriber and routes disk requests to the matching client
 * by provider device ID, SMB shared name or global folder ID. The constructor registers this depot
 * with the SMB proxy and offline manager singletons, and terminate unregisters it, terminates
 * every client and empties the list. Every client created here shares the one DiskPermission built
 * in the constructor. The offline-initialized flag is passed to each client's rename worker, both
 * for clients already listed and for clients added later.
 */
package lorlelin.webTop.device.disksharing.diskClient;

import java.util.Vector;

import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.device.disksharing.diskClient.internal.AppDiskData;
import lorlelin.webTop.device.disksharing.diskClient.smb.LorlelinSMBServer;
import lorlelin.webTop.device.disksharing.util.offlineOperations.OfflineManager;

public class DiskDepot {
	private long subscriberID=-1;
	/**
	 * Holds DiskClient elements, starting with room for 8 and growing by 8; lookups and changes go
	 * through this depot's synchronized methods.
	 */
	private Vector diskClients=null;
	/**
	 * Set by setOfflineInitializedForRenameWorkers and cleared by terminate; addDiskClient reads
	 * it so clients added later still get their rename worker marked.
	 */
	private boolean isOfflineInitialized = false;
	private DiskPermission diskPermission = null;
	
	public DiskDepot(long subscriberID) {
		this.subscriberID=subscriberID;
		diskClients=new Vector(8,8);
		// Registering with both singletons lets them call back into this depot until terminate
		// sets them back to null.
		LorlelinSMBServer.getSMBProxy().setDiskDepot(this);
		OfflineManager.getOfflineManager().setDiskDepot(this);	
		diskPermission = new DiskPermission();
	}
	
	public void permissionInactiveInternal() {
		diskPermission.permissionInactiveInternal();
	}

	public long getSubscriberID() {
		return subscriberID;
	}

	public void terminate() {
		// Clearing the flag lets a later setOfflineInitializedForRenameWorkers call run its body
		// again instead of returning early.
		isOfflineInitialized = false;
		LorlelinSMBServer.getSMBProxy().setDiskDepot(null);
		OfflineManager.getOfflineManager().setDiskDepot(null);
		DiskClient diskClient=null;
		for(int i=0; i<diskClients.size(); i++) {
			diskClient=(DiskClient)diskClients.elementAt(i);
			diskClient.terminate();
		}
		diskClients.removeAllElements();
	}
	
	/**
	 * Returns null when no client exists for the provider device; otherwise the client does the
	 * lookup with the given timeout.
	 */
	public AppDiskData getAppDiskData(long providerDeviceID, long fileID, int timeout) {
		DiskClient diskClient=getDiskClient(providerDeviceID);
		if(diskClient==null) return null;
		
		return diskClient.getAppDiskData(fileID, timeout);
	}
	
	public boolean demoBatchOpenFileSubscriptions(long providerDeviceID, long[] fileIDs, int timeout) {
		DiskClient diskClient=getDiskClient(providerDeviceID);
		if(diskClient==null) return false;
		
		return diskClient.demoBatchOpenFileSubscriptions(fileIDs, timeout);
	}
	
	/**
	 * Linear scan that returns the first client reporting support for the share name, or null if
	 * none does.
	 */
	public synchronized DiskClient getDiskClient(String smbSharedName) {
		DiskClient diskClient=null;
		for(int i=0; i<diskClients.size(); i++) {
			diskClient=(DiskClient)diskClients.elementAt(i);
			if(diskClient.isSharedSMBSharedDiskSupported(smbSharedName)) {
				return diskClient;
			}
		}
		return null;
	}

	/**
	 * Does nothing once the application is exiting. Lookup and creation share one synchronized
	 * block, so two callers for the same provider cannot both create a client. The share is then
	 * added outside the lock, and with a null smbSharedName the call only makes sure the client
	 * exists.
	 */
	public void addRemoteDiskDevice(long providerDeviceID, String smbSharedName, long folderID, String multiSharedName, String rootDirectory, String parameterStr) throws Exception {
		if(AppRegistry.getTheApp().isExitPending())
			return;		
		DiskClient diskClient;
		synchronized (this) {
			diskClient = getDiskClient(providerDeviceID);
			if (diskClient == null) {
				diskClient = new DiskClient(providerDeviceID, subscriberID, parameterStr, diskPermission);
				addDiskClient(diskClient);
			}
		}
		if (smbSharedName != null)
			diskClient.addSMBSharedName(smbSharedName, multiSharedName, rootDirectory, folderID);
	}
	
	/**
	 * Lets the client that claims the global folder ID prepare that folder; returns false when no
	 * client claims it.
	 */
	public boolean readyRemoteDiskDevice(long globalFolderID) {
		DiskClient diskClient = getDiskClientBasedOnGlobalFolderID(globalFolderID);
		if (diskClient == null)
			return false;
		return diskClient.readyRemoteDiskDevice(globalFolderID);
	}
	
    /**
     * With a share name only that share leaves the client; with null the client is first taken out
     * of the list and then terminated.
     */
    public void removeRemoteDiskDevice(long providerDeviceID, String smbSharedName) {

        DiskClient diskClient=getDiskClient(providerDeviceID);
            if(diskClient==null) return;

            if(smbSharedName!=null) {
                    diskClient.removeSMBSharedName(smbSharedName);
            }
            else {
                    // no shared name given: drop the whole DiskClient
            	removeDiskClient(diskClient.getProviderDeviceID());
                diskClient.terminate();             
            }       
    }
    
    /**
     * Works like the two-argument form, but passes the multi-shared name along when a single share
     * is removed.
     */
    public void removeRemoteDiskDevice(long providerDeviceID, String smbSharedName, String multiSharedName) {

        DiskClient diskClient=getDiskClient(providerDeviceID);
            if(diskClient==null) return;

            if(smbSharedName!=null) {
                // for normal situation, we remove the folder only.
                diskClient.removeSMBSharedName(smbSharedName, multiSharedName);
            }
            else {
                // no shared name given: drop the whole DiskClient
            	removeDiskClient(diskClient.getProviderDeviceID());
                diskClient.terminate();             
            }       
    }

	
	/**
	 * Takes matching entries out of the list without terminating them; callers terminate the
	 * client themselves.
	 */
	private synchronized DiskClient removeDiskClient(long providerDeviceID) {
		DiskClient diskClient=null;
		for(int i=0; i<diskClients.size(); i++) {
			diskClient=(DiskClient)diskClients.elementAt(i);
			if(diskClient.getProviderDeviceID()==providerDeviceID) {
				diskClients.removeElementAt(i);
			}
		}
		return null;
	}
	
	/**
	 * If offline initialization already happened, the rename worker is marked here, because the
	 * one-time broadcast in setOfflineInitializedForRenameWorkers has already run. A provider
	 * device ID that is already listed is not added a second time.
	 */
	private synchronized void addDiskClient(DiskClient diskClient) {
		if (isOfflineInitialized)
			diskClient.getRenameWorker().setOfflineInitialized();
		if(getDiskClient(diskClient.getProviderDeviceID())==null)
			diskClients.addElement(diskClient);
	}
	
	/**
	 * Returns the first client whose provider device ID matches, or null.
	 */
	public synchronized DiskClient getDiskClient(long providerDeviceID) {
		DiskClient diskClient=null;
		for(int i=0; i<diskClients.size(); i++) {
			diskClient=(DiskClient)diskClients.elementAt(i);
			if(diskClient.getProviderDeviceID()==providerDeviceID) {
				return diskClient;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first client that reports it supports the global folder ID, or null.
	 */
	private synchronized DiskClient getDiskClientBasedOnGlobalFolderID(long globalFolderID) {
		DiskClient diskClient=null;
		for(int i=0; i<diskClients.size(); i++) {
			diskClient=(DiskClient)diskClients.elementAt(i);
			if (diskClient.isGlobalFolderIDSupported(globalFolderID))
				return diskClient;
		}
		return null;
	}
	
	/**
	 * Its body runs once until terminate clears the flag. It marks every current client's rename
	 * worker, and addDiskClient covers clients added afterwards.
	 */
	public synchronized void setOfflineInitializedForRenameWorkers() {
		if (isOfflineInitialized) return;
		isOfflineInitialized = true;
		
		System.out.println("setOfflineInitializedForRenameWorkers ### @@@ ### @@@ ###");
		DiskClient diskClient=null;
		for(int i=0; i<diskClients.size(); i++) {
			diskClient=(DiskClient)diskClients.elementAt(i);
			diskClient.getRenameWorker().setOfflineInitialized();
		}
	}
}
