/*
 * Holds per-destination discovery state, keyed by a user ID and a can ID. This covers the local
 * identifiers and address data learned from probing, the peer client once one is established, a
 * relay channel ("outlet") with its destination node and sync state, and a flag saying whether
 * fresh probe information is needed. Almost all accessors lock on the instance, so probe threads
 * and other callers see consistent values. The probe flag follows a cycle: resetShouldProbe arms
 * it, setInfoTimeStamp clears it when information arrives, and resetShouldProbeWithTimeout re-arms
 * it only after a minimum interval. Changes to the replacement identifier are reported to an
 * optional listener.
 */
package lorlelin.communication.server.localdiscovery;

import lorlelin.communication.client.p;
import lorlelin.communication.oasis.client.a.OasisChannel;

public class LocalConnectionInfo {
	
	private int userID = -1;
	private int canID = -1;
	
	private int userIDP2PReplacement = -1;
	private int canIDP2PReplacement = -1;
	
	private long localauth = -1;
	
	private int[] localCanIDs = null;
	private int[] localKeyIDs = null;
	private int[] localAuthCode = null;
	
	private ConnData[] conndatas = null;
	private long infoTimeStamp = -1;
	private boolean shouldProbe = true;
	
	private p establishedP2PLabClient = null;
	
	private OasisChannel outlet = null;
	private long outletDestNodeID = -1;
	private boolean outletSyncProcessStatus = false;
	private long outletDestinationSyncTime = -1;
	/**
	 * Starting at 0 means the first timed re-arm succeeds, because the current time minus 0 is far
	 * beyond the interval.
	 */
	private long shouldProbeSettingTimeStamp = 0;
	
	/**
	 * 3 * 60000 = 180000 ms, which is three minutes.
	 */
	private static final int MIN_PROBE_INTERVAL = 3 * 60000;
	
	private ConnStatusListener eventReceiver = null;
	
	public LocalConnectionInfo(int userID, int canID) {
		this.userID = userID;
		this.canID = canID;
		eventReceiver = null;
	}
	
	public LocalConnectionInfo(int userID, int canID, ConnStatusListener eventReceiver) {
		this.userID = userID;
		this.canID = canID;
		this.eventReceiver = eventReceiver;
	}
	
	public int getCanID() {
		return canID;
	}
	public int getUserID() {
		return userID;
	}

	public synchronized OasisChannel getOutlet() {
		return outlet;
	}

	public synchronized void setOutlet(OasisChannel outlet) {
		this.outlet = outlet;
	}

	public synchronized long getOutletDestinationSyncTime() {
		return outletDestinationSyncTime;
	}

	public synchronized void setOutletDestinationSyncTime(
			long outletDestinationSyncTime) {
		this.outletDestinationSyncTime = outletDestinationSyncTime;
	}
	
	
	public synchronized boolean getOutletSyncProcessStatus() {
		return outletSyncProcessStatus;
	}

	public synchronized void setOutletSyncProcessStatus(
			boolean status) {
		outletSyncProcessStatus = status;
	}

	public synchronized long getOutletDestNodeID() {
		return outletDestNodeID;
	}

	public synchronized void setOutletDestNodeID(long outletDestNodeID) {
		this.outletDestNodeID = outletDestNodeID;
	}
	
	public synchronized boolean isLocalConnectionIsSet() {
		return (establishedP2PLabClient != null);
	}
	
	public synchronized p getEstablishedP2PLabClient() {
		return establishedP2PLabClient;
	}
	public synchronized void setEstablishedP2PLabClient(
			p establishedP2PLabClient) {
		this.establishedP2PLabClient = establishedP2PLabClient;
	}

	public synchronized void setLocalauth(long localauth) {
		this.localauth = localauth;
	}
	
	public synchronized long getLocalauth() {
		return localauth;
	}
	
	/**
	 * The arrays are stored as given, not copied. The default getters below read element 0 of each
	 * one.
	 */
	public synchronized void setLocalConnAttributes(int[] localCanIDs, 
	int[] localKeyIDs, int[] localAuthCode, ConnData[] conndatas) {
		this.localCanIDs = localCanIDs;
		this.localKeyIDs = localKeyIDs;
		this.localAuthCode = localAuthCode;
		this.conndatas = conndatas;
	}
	/**
	 * Returns -1 when the can-ID array is null or empty. Otherwise it returns the first entry.
	 */
	public synchronized int getDefaultLocalCanID() {
		
		if (localCanIDs == null) return -1;
		if (localCanIDs.length <= 0) return -1;
		return localCanIDs[0];
	}
	
	public synchronized int getDefaultLocalKeyID() {
		
		if (localKeyIDs == null) return -1;
		if (localKeyIDs.length <= 0) return -1;
		return localKeyIDs[0];
	}
	
	public synchronized int getDefaultLocalAuthCode() {
		
		if (localAuthCode == null) return -1;
		if (localAuthCode.length <= 0) return -1;
		return localAuthCode[0];		
	}

	public synchronized void resetShouldProbe() {
		shouldProbe = true;
		shouldProbeSettingTimeStamp = System.currentTimeMillis();
	}
	
	public synchronized void resetShouldProbeWithTimeout() {
		
		// Re-arms only once the interval has passed. If the flag was armed at time t, a call at
		// t+120000 changes nothing, while a call at t+180001 re-arms it and moves the timestamp
		// forward.
		if (System.currentTimeMillis() - shouldProbeSettingTimeStamp > MIN_PROBE_INTERVAL) {
			shouldProbe = true;
			shouldProbeSettingTimeStamp = System.currentTimeMillis();
		}
	}
	
	/**
	 * Clearing the flag here is what ends ProbeWorker's polling in obtainProbeInformation, which
	 * exits as soon as isShouldProbe turns false.
	 */
	public synchronized void setInfoTimeStamp() {
		infoTimeStamp = System.currentTimeMillis();
		shouldProbe = false;
	}
	
	public synchronized boolean isShouldProbe() {
		return shouldProbe;
	}
	
	public ConnData getConnDataPrivate() {
		return getConnData(1);
	}
	
	public ConnData getConnDataPublic() {
		return getConnData(2);
	}
		
	/**
	 * Returns the first entry whose address type matches, or null when the array is unset or has
	 * no match. Array elements must be non-null.
	 */
	private synchronized ConnData getConnData(int addressType) {
		
		if (conndatas == null) return null;
		
		for (int i = 0; i < conndatas.length; i++) {
			if ( conndatas[i].getAddressType() == addressType ) {
				return conndatas[i];
			}
		}
		
		return null;
	}
	
	/**
	 * Returns a new two-element array {user, can} on each call. {-1, -1} means no replacement is
	 * set.
	 */
	public synchronized int[] getP2PReplacementIdentifier(){
		return new int[]{userIDP2PReplacement, canIDP2PReplacement};
	}
	
	/**
	 * The compare-and-set runs under the lock, but the listener is called after the lock is
	 * released, and only on a real change. Setting the same pair twice, for example (-1, -1)
	 * repeatedly, fires no event.
	 */
	public void setP2PReplacementIdentifier(int userIDP2PReplacement, int canIDP2PReplacement) {
		
		boolean isModified = setP2PReplacementIdentifierInternal(userIDP2PReplacement, canIDP2PReplacement);
		if (isModified && eventReceiver != null) {
			eventReceiver.modifyStatus(this);
		}
	}
	
	private synchronized boolean setP2PReplacementIdentifierInternal(int userIDP2PReplacement, int canIDP2PReplacement) {
		
		if (this.userIDP2PReplacement == userIDP2PReplacement && this.canIDP2PReplacement == canIDP2PReplacement) {
			return false;
		}
		
		this.userIDP2PReplacement = userIDP2PReplacement;
		this.canIDP2PReplacement = canIDP2PReplacement;
		
		return true;
	}
}
