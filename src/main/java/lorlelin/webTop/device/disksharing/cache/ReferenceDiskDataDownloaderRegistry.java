/*
 * Records a set of subscribers, each identified by a (subscriberID, subscriberInternalID) pair
 * stored as a long[2] in a Vector. Every method is synchronized and does a linear scan. Adding a
 * pair that is already present has no effect.
 */
package lorlelin.webTop.device.disksharing.cache;

import java.util.Vector;

public class ReferenceDiskDataDownloaderRegistry {
	private Vector subscribers = null;
		
	public ReferenceDiskDataDownloaderRegistry() {
		this.subscribers = new Vector();
	}
	
	/**
	 * A pair that is already present is not added again, so each pair appears at most once.
	 */
	public synchronized void add(long subscriberID, long subscriberInternalID) {
		long[] subcriber = null;
		for (int i = 0; i < this.subscribers.size(); i++) {
			subcriber = (long[]) this.subscribers.elementAt(i);	
			if (subcriber[0] == subscriberID
					&& subcriber[1] == subscriberInternalID) {
				return;
			}
		}
		
		subcriber = new long[2];
		subcriber[0] = subscriberID;
		subcriber[1] = subscriberInternalID;
		
		this.subscribers.addElement(subcriber);
	}
	
	/**
	 * Removes the first matching pair; absent pairs are ignored.
	 */
	public synchronized void remove(long subscriberID, long subscriberInternalID) {
		long[] subcriber = null;
		for (int i = 0; i < this.subscribers.size(); i++) {
			subcriber = (long[]) this.subscribers.elementAt(i);	
			if (subcriber[0] == subscriberID
					&& subcriber[1] == subscriberInternalID) {
				this.subscribers.removeElementAt(i);
				return;
			}
		}
	}
	
	public synchronized boolean isExist(long subscriberID, long subscriberInternalID) {
		long[] subcriber = null;
		for (int i = 0; i < this.subscribers.size(); i++) {
			subcriber = (long[]) this.subscribers.elementAt(i);	
			if (subcriber[0] == subscriberID && subcriber[1] == subscriberInternalID) {
				return true;
			}
		}
		
		return false;
	}
	
	public synchronized int getCount() {
		return this.subscribers.size();
	}
}
