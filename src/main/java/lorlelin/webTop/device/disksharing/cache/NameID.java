package lorlelin.webTop.device.disksharing.cache;

import java.io.Serializable;

import lorlelin.webTop.device.disksharing.cache.nameIDKeys.NameIDKeyFilename;
import lorlelin.webTop.device.disksharing.cache.nameIDKeys.NameIDKeyID;

/**
 * Serializable mapping between a file name and its ID.
 */
public class NameID implements Serializable, Comparable {

	static final long serialVersionUID = -6599326316261528790L;

	public long deviceID = -1;

	public String path = null;

	public String filename = null;

	public long ID = -1;

	public long cacheSize = 0;

	public long lastCacheAccess = 0; // FOR LEAST RECENTLY USED..LESS RECENT IS SMALLER


	/**
	 * Orders by lastCacheAccess. The argument SHOULD BE OF TYPE NameID as well
	 */
	public int compareTo(Object nameID) {
		// Orders only by lastCacheAccess, so a sort puts the least recently used entry first.
		// Entries with equal access times compare as 0 even when their IDs differ, and an argument
		// of another type throws ClassCastException.
		if (lastCacheAccess < ((NameID) nameID).lastCacheAccess) {
			return -1;
		} else if (lastCacheAccess == ((NameID) nameID).lastCacheAccess) {
			return 0;
		} else
			return 1;
	}


	/**
	 * A new key is built on each call from the current fields, so changing deviceID or ID changes
	 * the key.
	 */
	public NameIDKeyID getNameIDKeyID() {
		return new NameIDKeyID(deviceID, ID);
	}


	public NameIDKeyFilename getNameIDKeyFilename() {
		return new NameIDKeyFilename(deviceID, path, filename);
	}
	
}
