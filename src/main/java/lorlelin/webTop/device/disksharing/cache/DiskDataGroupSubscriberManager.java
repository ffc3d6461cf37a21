/*
 * Tracks, for each pair of subscriber device ID and internal device ID, when the subscriber last
 * accessed, whether it holds a data subscription and which version it has. Entries are created
 * only by updateSubcriberInfo, which first looks for the pair, so each pair has at most one entry.
 * The other methods scan the vector linearly for that pair. Activity is judged by isActive against
 * the current clock, so answers change with time even when nothing is updated. All instance
 * methods synchronize on the manager, and the two list methods return new objects filled from the
 * stored entries.
 */
package lorlelin.webTop.device.disksharing.cache;

import java.io.Serializable;
import java.util.Vector;

public class DiskDataGroupSubscriberManager implements Serializable {

	static final long serialVersionUID = 8875517125886487114L;
	
	/**
	 * Extra minute of tolerance, 60,000 ms, added to the two-hour activity window in isActive and
	 * isAnyUserActive.
	 */
	private static final transient int SAFETY_OFFSET = 1 * 60000;

	/* Vector([DiskDataGroupSubscriberInfo][DiskDataGroupSubscriberInfo]). */
	private Vector subscriberInfos = null;

	/**
	 * Starts with capacity 3 and grows by 3 elements at a time.
	 */
	public DiskDataGroupSubscriberManager() {
		/* Vector([DiskDataGroupSubscriberInfo][DiskDataGroupSubscriberInfo]). */
		subscriberInfos = new Vector(3, 3);
	}

	
	/**
	 * Looks up the entry for the pair and applies isActive to its last access time; an unknown
	 * pair counts as inactive.
	 */
	public synchronized boolean isActiveUser(final long subcriberDeviceID, final long subcriberInternalDeviceID) {
		DiskDataGroupSubscriberInfo subscriberInfo = null;
		for (int i = 0; i < subscriberInfos.size(); i++) {
			subscriberInfo = (DiskDataGroupSubscriberInfo) subscriberInfos
					.elementAt(i);
			if ((subscriberInfo.getSubcriberDeviceID() == subcriberDeviceID)
					&& (subscriberInfo.getSubcriberInternalDeviceID() == subcriberInternalDeviceID)) {
				return isActive(subscriberInfo.getLastAccessTime());
			}
		}
		return false;
	}
	
    
	/**
	 * Returns the stored last access time for the pair, or Long.MIN_VALUE when no entry matches,
	 * so callers can tell an unknown pair apart.
	 */
	public synchronized long getLastAccessTime(final long subcriberDeviceID, final long subcriberInternalDeviceID) {
		DiskDataGroupSubscriberInfo subscriberInfo = null;
		for (int i = 0; i < subscriberInfos.size(); i++) {
			subscriberInfo = (DiskDataGroupSubscriberInfo) subscriberInfos
					.elementAt(i);
			if ((subscriberInfo.getSubcriberDeviceID() == subcriberDeviceID)
					&& (subscriberInfo.getSubcriberInternalDeviceID() == subcriberInternalDeviceID)) {
				return subscriberInfo.getLastAccessTime();
			}
		}
		return Long.MIN_VALUE;
	}


	// IF USER IS ACTIVE AND IF USER IS DATA SUBSCRIBER.
	public synchronized boolean isActiveDataSubscriberAvailable() {
		// Stops at the first entry that is both inside the activity window and flagged as a data
		// subscriber; an empty vector gives false.
		DiskDataGroupSubscriberInfo subscriberInfo = null;
		for (int i = 0; i < subscriberInfos.size(); i++) {
			subscriberInfo = (DiskDataGroupSubscriberInfo) subscriberInfos.elementAt(i);
			if (isActive(subscriberInfo.getLastAccessTime())
					&& subscriberInfo.isDataSubcription()) {
				return true;
			}
		}
		return false;
	}


	// IF USER IS ACTIVE AND IF USER IS DATA SUBSCRIBER.
	public synchronized boolean isActiveDataUser(final long subcriberDeviceID, final long subcriberInternalDeviceID) {
		// An inactive entry returns false even if its data flag is still set, because that flag is
		// cleared only by the next updateSubcriberInfo for the pair.
		DiskDataGroupSubscriberInfo subscriberInfo = null;
		for (int i = 0; i < subscriberInfos.size(); i++) {
			subscriberInfo = (DiskDataGroupSubscriberInfo) subscriberInfos.elementAt(i);
			if (     (subscriberInfo.getSubcriberDeviceID() == subcriberDeviceID)
				  && (subscriberInfo.getSubcriberInternalDeviceID() == subcriberInternalDeviceID)) {
				return isActive(subscriberInfo.getLastAccessTime())
						&& subscriberInfo.isDataSubcription();
			}
		}
		return false;
	}


	/**
	 * Returns the stored version for the pair, or Integer.MIN_VALUE when the pair is unknown, the
	 * same as getCurrentVersion.
	 */
	public synchronized int currentVersion(final long subcriberDeviceID, final long subcriberInternalDeviceID) {
		DiskDataGroupSubscriberInfo subscriberInfo = null;
		for (int i = 0; i < subscriberInfos.size(); i++) {
			subscriberInfo = (DiskDataGroupSubscriberInfo) subscriberInfos
					.elementAt(i);
			if ((subscriberInfo.getSubcriberDeviceID() == subcriberDeviceID)
					&& (subscriberInfo.getSubcriberInternalDeviceID() == subcriberInternalDeviceID)) {
				return subscriberInfo.getCurrentVersion();
			}
		}
		return Integer.MIN_VALUE;
	}

	
	/**
	 * Active means fewer than 7,260,000 ms (two hours plus SAFETY_OFFSET) have passed since
	 * lastAccessTime. Example: an access 7,250,000 ms ago is active, while one exactly 7,260,000
	 * ms ago is not, because the comparison is strict. Being static, it can be called without a
	 * manager.
	 */
	public static boolean isActive(final long lastAccessTime) {
		// ONE CAN TOLERATE MAXIMALLY 1 MINUTE DELAY
		return (System.currentTimeMillis() - lastAccessTime < 7200000L + SAFETY_OFFSET);
	}

	
	public synchronized boolean isAnyUserActive() {
		// Reads the clock once so every entry is compared against the same instant, using the same
		// bound as isActive.
		final long now = System.currentTimeMillis();
		DiskDataGroupSubscriberInfo subscriberInfo = null;
		for (int i = 0; i < subscriberInfos.size(); i++) {
			subscriberInfo = (DiskDataGroupSubscriberInfo) subscriberInfos
					.elementAt(i);
			if (now - subscriberInfo.getLastAccessTime() < 7200000L + SAFETY_OFFSET) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Same lookup as currentVersion, with Integer.MIN_VALUE for an unknown pair.
	 */
	public synchronized int getCurrentVersion(final long subcriberDeviceID, final long subcriberInternalDeviceID) {
		DiskDataGroupSubscriberInfo subscriberInfo = null;
		for (int i = 0; i < subscriberInfos.size(); i++) {
			subscriberInfo = (DiskDataGroupSubscriberInfo) subscriberInfos
					.elementAt(i);
			if ((subscriberInfo.getSubcriberDeviceID() == subcriberDeviceID)
					&& (subscriberInfo.getSubcriberInternalDeviceID() == subcriberInternalDeviceID)) {
				return subscriberInfo.getCurrentVersion();
			}
		}
		return Integer.MIN_VALUE;
	}


	/**
	 * Same result as getLastAccessTime, including Long.MIN_VALUE when no entry matches.
	 */
	public synchronized long getLastAccessTimes(final long subcriberDeviceID, final long subcriberInternalDeviceID) {
		DiskDataGroupSubscriberInfo subscriberInfo = null;
		for (int i = 0; i < subscriberInfos.size(); i++) {
			subscriberInfo = (DiskDataGroupSubscriberInfo) subscriberInfos
					.elementAt(i);
			if ((subscriberInfo.getSubcriberDeviceID() == subcriberDeviceID)
					&& (subscriberInfo.getSubcriberInternalDeviceID() == subcriberInternalDeviceID)) {
				return subscriberInfo.getLastAccessTime();
			}
		}
		return Long.MIN_VALUE;
	}

	
	/**
	 * Overwrites the version on each matching entry and leaves the data flag and access time
	 * untouched; an unknown pair is ignored rather than added.
	 */
	public synchronized void setCurrentVersion(final long subcriberDeviceID, final long subcriberInternalDeviceID, final int currentVersion) {
		DiskDataGroupSubscriberInfo subscriberInfo = null;
		for (int i = 0; i < subscriberInfos.size(); i++) {
			subscriberInfo = (DiskDataGroupSubscriberInfo) subscriberInfos
					.elementAt(i);
			if ((subscriberInfo.getSubcriberDeviceID() == subcriberDeviceID)
					&& (subscriberInfo.getSubcriberInternalDeviceID() == subcriberInternalDeviceID)) {
				subscriberInfo.setCurrentVersion(currentVersion);
			}
		}
	}


	/**
	 * Overwrites only the access time of matching entries; unlike updateSubcriberInfo it neither
	 * creates an entry nor clears a lapsed data flag.
	 */
	public synchronized void setLastAccessTimes(final long subcriberDeviceID, final long subcriberInternalDeviceID, final long lastAccessTime) {
		DiskDataGroupSubscriberInfo subscriberInfo = null;
		for (int i = 0; i < subscriberInfos.size(); i++) {
			subscriberInfo = (DiskDataGroupSubscriberInfo) subscriberInfos
					.elementAt(i);
			if ((subscriberInfo.getSubcriberDeviceID() == subcriberDeviceID)
					&& (subscriberInfo.getSubcriberInternalDeviceID() == subcriberInternalDeviceID)) {
				subscriberInfo.setLastAccessTime(lastAccessTime);
			}
		}
	}

	
	/**
	 * Writes the entry count, then each entry's two IDs, access time, data flag and version, to
	 * standard output.
	 */
	private synchronized void printInfo() {
		System.out.println("updateSubcriberInfo updateSubcriberInfo updateSubcriberInfo 10: "
						+ subscriberInfos.size());
						
		for (int i = 0; i < subscriberInfos.size(); i++) {
			final DiskDataGroupSubscriberInfo diskDataGroupSubscriberInfo = (DiskDataGroupSubscriberInfo) subscriberInfos.elementAt(i);
			System.out.println("updateSubcriberInfo 1 ***: "
							+ diskDataGroupSubscriberInfo.getSubcriberDeviceID());
			System.out.println("updateSubcriberInfo 2 ***: "
							+ diskDataGroupSubscriberInfo.getSubcriberInternalDeviceID());
			System.out.println("updateSubcriberInfo 3 ***: "
							+ diskDataGroupSubscriberInfo.getLastAccessTime());
			System.out.println("updateSubcriberInfo 4 ***: "
							+ diskDataGroupSubscriberInfo.isDataSubcription());
			System.out.println("updateSubcriberInfo 5 ***: "
							+ diskDataGroupSubscriberInfo.getCurrentVersion());
			System.out.println("***");

		}
	}

	/**
	 * Inserts or refreshes the entry for the pair. An existing entry always gets the new access
	 * time. If isDataSubcription is true, the entry also becomes a data subscriber with the given
	 * version; otherwise its flag and version stay as they were.
	 */
	public synchronized void updateSubcriberInfo(final long subcriberDeviceID,
			final long subcriberInternalDeviceID, final long lastAccessTime,
			final boolean isDataSubcription, final int currentVersion) {
		
		// SEARCH FOR INFO AGAINST SUBCRIBER
		DiskDataGroupSubscriberInfo subscriberInfo = null;
		for (int i = 0; i < subscriberInfos.size(); i++) {
			subscriberInfo = (DiskDataGroupSubscriberInfo) subscriberInfos
					.elementAt(i);
			if ((subscriberInfo.getSubcriberDeviceID() == subcriberDeviceID)
					&& (subscriberInfo.getSubcriberInternalDeviceID() == subcriberInternalDeviceID)) {
				// A lapsed entry loses its data subscription before it is refreshed, so a
				// returning subscriber must pass true again. Example: for a last access three
				// hours ago, a call with false leaves the entry active but not a data subscriber,
				// while the same call one hour after the access keeps the flag.
				if (!isActive(subscriberInfo.getLastAccessTime())) {
					subscriberInfo.setIsDataSubcription(false);
				}
				subscriberInfo.setLastAccessTime(lastAccessTime);
                if (isDataSubcription) {
                	subscriberInfo.setIsDataSubcription(true);
                	subscriberInfo.setCurrentVersion(currentVersion);
                }
				// Returning here keeps the pair from being added a second time below.
				return;
			}
		}

		// SUBCRIBER INFO NOT FOUND, HENCE CREATE ONE
		// FIRST CREATE
		subscriberInfo = new DiskDataGroupSubscriberInfo(subcriberDeviceID,
						subcriberInternalDeviceID);
		// A new entry gets the access time; its data flag and version are set only when the caller
		// asks for a data subscription, and otherwise keep whatever the constructor gives them.
		subscriberInfo.setLastAccessTime(lastAccessTime);
        if (isDataSubcription) {
        	subscriberInfo.setIsDataSubcription(true);
        	subscriberInfo.setCurrentVersion(currentVersion);
        }
		
		// ADD INTO THE VECTOR
		subscriberInfos.addElement(subscriberInfo);
	}


	/**
	 * Removes the first entry for the pair and stops; an unknown pair changes nothing.
	 */
	public synchronized void removeSubcriberInfo(final long subcriberDeviceID, final long subcriberInternalDeviceID) {
		DiskDataGroupSubscriberInfo subscriberInfo = null;
		for (int i = 0; i < subscriberInfos.size(); i++) {
			subscriberInfo = (DiskDataGroupSubscriberInfo) subscriberInfos.elementAt(i);
			if ((subscriberInfo.getSubcriberDeviceID() == subcriberDeviceID)
					&& (subscriberInfo.getSubcriberInternalDeviceID() == subcriberInternalDeviceID)) {
				subscriberInfos.removeElementAt(i);
				return;
			}
		}
	}
	
	
	/**
	 * Returns the stored entry itself, not a copy, so the caller shares it with this manager;
	 * returns null when the pair is unknown.
	 */
	public synchronized DiskDataGroupSubscriberInfo getSubcriberInfo(final long subcriberDeviceID, final long subcriberInternalDeviceID) {
		DiskDataGroupSubscriberInfo subscriberInfo = null;
		for (int i = 0; i < subscriberInfos.size(); i++) {
			subscriberInfo = (DiskDataGroupSubscriberInfo) subscriberInfos.elementAt(i);
			if ((subscriberInfo.getSubcriberDeviceID() == subcriberDeviceID)
					&& (subscriberInfo.getSubcriberInternalDeviceID() == subcriberInternalDeviceID)) {
				return subscriberInfo;
			}
		}
		return null;
	}


	// CALLER SHOULD CAST THE RETURNED VECTOR
	public synchronized Vector getActiveSubscriberInfo() {
		// Fills a new DiskDataGroupSubscriberInfo from each active entry. The result vector is
		// created lazily, so null rather than an empty vector comes back when no entry is active.
		DiskDataGroupSubscriberInfo infoCopy = null;
		Vector result = null;
		for (int i = 0; i < subscriberInfos.size(); i++) {
			final DiskDataGroupSubscriberInfo subscriberInfo = (DiskDataGroupSubscriberInfo) subscriberInfos.elementAt(i);
			if (isActive(subscriberInfo.getLastAccessTime())) {
				infoCopy = new DiskDataGroupSubscriberInfo(subscriberInfo.getSubcriberDeviceID(), subscriberInfo.getSubcriberInternalDeviceID());
				infoCopy.setLastAccessTime(subscriberInfo.getLastAccessTime());
				infoCopy.setIsDataSubcription(subscriberInfo.isDataSubcription());
				infoCopy.setCurrentVersion(subscriberInfo.getCurrentVersion());
				if (result == null) {
					result = new Vector();
				}
				result.addElement(infoCopy);
			}
		}
		return result;
	}
	

	// CALLER SHOULD CAST THE RETURNED VECTOR
	public synchronized Vector getAllSubscriberInfo() {
		// Copies every entry, whatever its activity, into new objects; unlike
		// getActiveSubscriberInfo it returns an empty vector when there are no entries.
		DiskDataGroupSubscriberInfo infoCopy = null;
		Vector result = new Vector();
		for (int i = 0; i < subscriberInfos.size(); i++) {
			final DiskDataGroupSubscriberInfo subscriberInfo = (DiskDataGroupSubscriberInfo) subscriberInfos.elementAt(i);
			infoCopy = new DiskDataGroupSubscriberInfo(subscriberInfo.getSubcriberDeviceID(), subscriberInfo.getSubcriberInternalDeviceID());
			infoCopy.setLastAccessTime(subscriberInfo.getLastAccessTime());
			infoCopy.setIsDataSubcription(subscriberInfo.isDataSubcription());
			infoCopy.setCurrentVersion(subscriberInfo.getCurrentVersion());
			result.addElement(infoCopy);
		}
		return result;
	}
	
}
