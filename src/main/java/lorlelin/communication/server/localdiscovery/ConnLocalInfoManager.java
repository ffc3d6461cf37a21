/*
 * Keeps an in-memory list of LocalConnectionInfo entries and pushes a snapshot array of the whole
 * list to a single registered ConnLocalInfoListener. Connection events arrive through
 * receiveConnEvent, which either refreshes the entry for that user ID and CAN ID pair or appends a
 * new one and notifies. Status changes arrive through modifyStatus, which also notifies. The
 * lookup methods scan the same list under the instance lock, matching by outlet node ID, by user
 * and CAN ID, by CAN ID alone, or by whether the local connection is set.
 */
package lorlelin.communication.server.localdiscovery;

import java.util.Vector;

public class ConnLocalInfoManager implements ConnStatusListener {

    /**
     * Entries keep insertion order; receiveConnEvent only appends and no code here removes one, so
     * the list grows for the life of the manager.
     */
    private Vector              connLocalInfos = null;
	private ConnLocalInfoListener listener = null;

    public ConnLocalInfoManager() {
        // Initial capacity 32, growing 32 slots at a time.
        connLocalInfos = new Vector(32, 32);
    }

    public void terminate() {
    }
	
	public synchronized void setListener(ConnLocalInfoListener listener) {
		this.listener = listener;
	}

    /**
     * Linear scan for an entry with the same user and CAN IDs. A match only has its probe timing
     * reset and returns without notifying the listener, so this path keeps at most one entry per
     * pair and the listener hears only about new entries. The new entry is given this manager as
     * its ConnStatusListener.
     */
    public synchronized void receiveConnEvent(int destUserID, int destCanID) {
        LocalConnectionInfo connLocalInfo = null;
        for (int i=0; i<connLocalInfos.size(); i++) {
            connLocalInfo = (LocalConnectionInfo) connLocalInfos.elementAt(i);

            if (connLocalInfo.getUserID() == destUserID
				&& connLocalInfo.getCanID() == destCanID) {

				// Update the shouldProbe time
				connLocalInfo.resetShouldProbe();
                return;
            }
        }
        connLocalInfos.addElement( new LocalConnectionInfo(destUserID, destCanID, this) );
		
		informListener();
    }

    /**
     * Not synchronized itself, but informListener takes the instance lock. The changed entry is
     * only printed; the listener always receives the whole list, not just this entry.
     */
    public void modifyStatus(LocalConnectionInfo connLocalInfo) {
		System.out.println("modifyStatus 1: " + connLocalInfo.getUserID() + ":" + connLocalInfo.getCanID() );

		System.out.println("modifyStatus 2: " + connLocalInfo.getUserID() + ":" + connLocalInfo.getCanID() );

		System.out.println("modifyStatus 3: " + connLocalInfo.getUserID() + ":" + connLocalInfo.getCanID() );
		
		informListener();
    }
	
	/**
	 * Copies the Vector into a new array, so the listener gets its own array while the entries in
	 * it stay the same objects. The callback runs while this manager's lock is held. Does nothing
	 * until setListener has been given a non-null listener.
	 */
	public synchronized void informListener() {
		if (listener == null) {
			return;
		}
		
		LocalConnectionInfo result[] = new LocalConnectionInfo[connLocalInfos.size()];
		for (int i=0; i<connLocalInfos.size(); i++) {
			result[i] = (LocalConnectionInfo) connLocalInfos.elementAt(i);
		}

		listener.receiveConnLocalInfo(result);
	}

    /**
     * Returns the first entry whose outlet destination node ID matches, or null. Because an int
     * overload exists, a caller holding an int must cast it to long to reach this method;
     * otherwise getConnLocalInfos(int) is chosen and an array comes back.
     */
    public synchronized LocalConnectionInfo getConnLocalInfos(long outletDestNodeID) {

        LocalConnectionInfo connLocalInfo = null;
        for (int i=0; i<connLocalInfos.size(); i++) {
            connLocalInfo = (LocalConnectionInfo) connLocalInfos.elementAt(i);

            if (connLocalInfo.getOutletDestNodeID() == outletDestNodeID ) {
                return connLocalInfo;
            }
	    }
        return null;
    }
    
    public synchronized LocalConnectionInfo getConnLocalInfos(int destUserID, int destCanID) {

        LocalConnectionInfo connLocalInfo = null;
        for (int i=0; i<connLocalInfos.size(); i++) {
            connLocalInfo = (LocalConnectionInfo) connLocalInfos.elementAt(i);

            if (connLocalInfo.getUserID() == destUserID && 
				connLocalInfo.getCanID() == destCanID ) {
				
                return connLocalInfo;
            }
	    }
        return null;
    }
    
    /**
     * Returns all entries with the given CAN ID in list order, and an empty array rather than null
     * when none match. For example, entries with CAN IDs 200, 300 and 200 give a two-element array
     * for 200.
     */
    public synchronized LocalConnectionInfo[] getConnLocalInfos(int canID) {
        java.util.Vector result = null;
        LocalConnectionInfo connLocalInfo = null;
        for (int i=0; i<connLocalInfos.size(); i++) {
            connLocalInfo = (LocalConnectionInfo) connLocalInfos.elementAt(i);
            
            if (connLocalInfo.getCanID() == canID) {
                if (result == null) {
                    result = new Vector();
                }
                result.addElement(connLocalInfo);
            }
        }
        
        if (result == null) {
            return new LocalConnectionInfo[0];
        }
        else {
            LocalConnectionInfo[] resultArr = new LocalConnectionInfo[result.size()];
            for (int i=0; i<resultArr.length; i++) {
                resultArr[i] = (LocalConnectionInfo) result.elementAt(i);
            }
            return resultArr;
        }
    }
    
    /**
     * Same shape as the CAN ID filter, but keeps entries whose isLocalConnectionIsSet() is true;
     * the temporary Vector is only created on the first hit.
     */
    public synchronized LocalConnectionInfo[] getConnLocalInfosWithSetConnection() {
        java.util.Vector result = null;
        LocalConnectionInfo connLocalInfo = null;
        for (int i=0; i<connLocalInfos.size(); i++) {
            connLocalInfo = (LocalConnectionInfo) connLocalInfos.elementAt(i);
            
            if (connLocalInfo.isLocalConnectionIsSet()) {
                if (result == null) {
                    result = new java.util.Vector();
                }
                result.addElement( connLocalInfo );
            }
        }
        
        if (result == null) {
            return new LocalConnectionInfo[0];
        }
        else {
            LocalConnectionInfo[] resultArr = new LocalConnectionInfo[result.size()];
            for (int i=0; i<resultArr.length; i++) {
                resultArr[i] = (LocalConnectionInfo) result.elementAt(i);
            }
            return resultArr;
        }
    }
}
