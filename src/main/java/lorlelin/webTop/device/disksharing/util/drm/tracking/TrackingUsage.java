/*
 * Records one accessor of a shared file as a user ID and node ID pair fixed at construction, with
 * a last-checked time that Rule.isAllow refreshes when the pair matches; that time is read and set
 * under the object's lock.
 */
package lorlelin.webTop.device.disksharing.util.drm.tracking;

import java.io.Serializable;

public class TrackingUsage implements Serializable {
	static final long serialVersionUID = 4877177745271256308L;
	
	/**
	 * Widened to long when used as the default for the ID fields below.
	 */
	public static final int NULL_ID=Integer.MIN_VALUE;//Our own null, to prevent ambiguous meaning
	private long accessorUserID=NULL_ID;
	private long accessorNodeID=NULL_ID;
	private long lastDateBrowsed=0L;
	private long lastDateChecked=0L;
	
	public TrackingUsage(long accessorUserID, long accessorNodeID) {
		this.accessorUserID=accessorUserID;
		this.accessorNodeID=accessorNodeID;
	}
	
	public long getAccesorUserID() {
		return accessorUserID;
	}
	public long getAccessorNodeID() {
		return accessorNodeID;
	}
	public synchronized long getLastDateChecked() {
		return lastDateChecked;
	}
	public synchronized void setLastDateChecked(long lastDateChecked) {
		this.lastDateChecked = lastDateChecked;
	}
}
