/*
 * Decides, for files whose name ends with a given extension, whether a user on a node may access
 * the file given the accessors already recorded. Separate limits apply to the owner and to other
 * sharers, each clamped to at least zero. A rule also carries a Marker used to tag or detect
 * shared copies, and its mutable settings are read and changed through synchronized methods.
 */
package lorlelin.webTop.device.disksharing.util.drm.tracking.rule;

import lorlelin.webTop.device.disksharing.util.drm.tracking.TrackingUsage;

/**
 * Access tracking rule for files with a given extension.
 *
 */
public class Rule {
	public static final int NO_ACCESS_LIMIT=Integer.MAX_VALUE;
	private String fileExtention=null;
	private int limitAccessOwner=NO_ACCESS_LIMIT;
	private int limitAccessSharer=4;
	private boolean isBlacklisted = false;
	private Marker marker = new Marker();
	
	public Rule(String fileExtention) {
		this.fileExtention=fileExtention;
	}

	public String getFileExtention() {
		return fileExtention;
	}

	/**
	 * Case-insensitive suffix match: extension "mp3" matches "song.MP3"; a null extension matches
	 * nothing.
	 */
	protected boolean isRuleApplied(String filename) {
		if (fileExtention != null) {
			if (filename.length() < fileExtention.length()) {
				return false;
			} else {
				return (fileExtention.equalsIgnoreCase(filename.substring(filename.length() - fileExtention.length())));
			}
		} else {
			return false;
		}
	}

	public synchronized Marker getMarker() {
		return marker;
	}
	/**
	 * Null is ignored, so getMarker always returns a Marker.
	 */
	protected synchronized void setMarker(Marker marker) {
		if (marker == null) {
			return;
		}
		
		this.marker = marker;
	}
	protected synchronized int getLimitAccessSharer() {
		return limitAccessSharer;
	}
	protected synchronized void setLimitAccessSharer(int limitAccessSharer) {
		if (limitAccessSharer >= 0) {
			this.limitAccessSharer=limitAccessSharer;
		} else {
			this.limitAccessSharer=0;
		}
	}

	protected synchronized int getLimitAccessOwner() {
		return limitAccessOwner;
	}
	protected synchronized void setLimitAccessOwner(int limitAccessOwner) {
		if (limitAccessOwner >= 0) {
			this.limitAccessOwner=limitAccessOwner;
		} else {
			this.limitAccessOwner=0;
		}
	}
	
	protected synchronized void setBlacklisted(boolean blacklisted) {
		this.isBlacklisted = blacklisted;
	}
	public synchronized boolean isBlacklisted() {
		return this.isBlacklisted;
	}
	
	public synchronized boolean isAllow(long ownerUserID, long accessorUserID, long accessorNodeID, 
			TrackingUsage[] usages) {
		
		int numberOfNonOwnerAccesors = 0;
		TrackingUsage usage = null;
		
		for (int i = 0; i < usages.length; i++) {
			usage = usages[i];
			// A pair already on record is allowed at once, whatever the limits, and its
			// last-checked time is refreshed.
			if ((usage.getAccesorUserID() == accessorUserID) &&
					(usage.getAccessorNodeID() == accessorNodeID)) {
				usage.setLastDateChecked(System.currentTimeMillis());
				return true;
			} else {
				if (usage.getAccesorUserID() != ownerUserID) {
					numberOfNonOwnerAccesors++;
				}
			}
		}
		
		if (ownerUserID == accessorUserID) {//Access by the owner
			if (limitAccessOwner == Rule.NO_ACCESS_LIMIT) {
				return true;
			} else {//Access limit for owner
				// Entries not counted as non-owner belong to the owner, so this compares the
				// owner's recorded entries with its limit.
				return ((usages.length - numberOfNonOwnerAccesors) < limitAccessOwner);
			}
		} else {
			if (limitAccessSharer == Rule.NO_ACCESS_LIMIT) {
				return true;
			} else {
				// Example: owner 1 and usages (1,1), (3,7), (4,8) give 2 non-owner entries; a new
				// sharer passes since 2 < 4 with the default limit.
				return (numberOfNonOwnerAccesors < limitAccessSharer);
			}
		}
	}
}
