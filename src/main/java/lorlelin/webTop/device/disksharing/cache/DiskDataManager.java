/*
 * Keeps the loaded disk data groups of one device, at most one per file ID. On request it reuses a
 * loaded group, fetches one from the CacheManager or creates a new one. init must run before any
 * other call, because the list exists only from init until terminate. A plain removal ends a group
 * with finalTermination(true); a permanent removal also drops its name-ID mapping and uses
 * finalTermination(false).
 */
package lorlelin.webTop.device.disksharing.cache;

import java.util.Vector;

/**
 * Handles multiple disk files of one device.
 */
public class DiskDataManager {

	private long deviceID = -1;

	private Vector diskDataGroups = null;


	public void init(long deviceID) {
		this.deviceID = deviceID;
		diskDataGroups = new Vector(64, 64);
	}


	/**
	 * Ends every group with finalTermination(true); an exception from one group is printed and the
	 * loop goes on to the rest.
	 */
	public void terminate() {
		if (diskDataGroups != null) {
			for (int i = 0; i < diskDataGroups.size(); i++) {
				try {
					((DiskDataGroup) diskDataGroups.elementAt(i))
							.finalTermination(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			diskDataGroups.removeAllElements();
			diskDataGroups = null;
		}
	}


	public long getDeviceID() {
		return deviceID;
	}


	private synchronized boolean internalAddDiskDataGroup(DiskDataGroup diskDataGroup) {
		if (diskDataGroup == null) {
			return false;
		}
		// Groups that belong to another device are refused with false.
		if (diskDataGroup.getDeviceID() != this.deviceID) {
			return false;
		}
		DiskDataGroup diskDataGroupL = null;
		for (int i = 0; i < diskDataGroups.size(); i++) {
			diskDataGroupL = (DiskDataGroup) diskDataGroups.elementAt(i);
			// A file ID that is already loaded counts as success without adding, which keeps one
			// group per file.
			if(diskDataGroupL.getFileID() == diskDataGroup.getFileID()) {
				return true;
			}
		}
		diskDataGroups.addElement(diskDataGroup);
		return true;
	}


	private synchronized DiskDataGroup internalGetDiskDataGroup(long fileID) {
		DiskDataGroup diskDataGroup = null;
		for (int i = 0; i < diskDataGroups.size(); i++) {
			diskDataGroup = (DiskDataGroup) diskDataGroups.elementAt(i);
			if (diskDataGroup.getFileID() == fileID) {
				return diskDataGroup;
			}
		}
		return null;
	}


	public synchronized void removeDiskDataGroup(long fileID) {
		DiskDataGroup diskDataGroup = null;
		for (int i = 0; i < diskDataGroups.size(); i++) {
			diskDataGroup = (DiskDataGroup) diskDataGroups.elementAt(i);
			if (diskDataGroup.getFileID() == fileID) {
				diskDataGroup.finalTermination(true);
				diskDataGroups.removeElementAt(i);
				return;
			}
		}
	}


	public synchronized int getDiskDataGroupCount() {
		return diskDataGroups.size();
	}


	/**
	 * The mapping is removed first, and a failure there is ignored; the group is taken out of the
	 * list before finalTermination(false).
	 */
	public synchronized void removeDiskDataGroupPermanently(long fileID) {
		try {
			NameIDMapper.getNameIDMapper().remove(deviceID, fileID);
		} catch (Throwable t) {
			// ignored, the group is removed anyway
		}
		DiskDataGroup diskDataGroup = null;
		for (int i = 0; i < diskDataGroups.size(); i++) {
			diskDataGroup = (DiskDataGroup) diskDataGroups.elementAt(i);
			if (diskDataGroup.getFileID() == fileID) {
				diskDataGroups.removeElementAt(i);
				/* finalTermination(false). */
				diskDataGroup.finalTermination(false);
				return;
			}
		}
	}


	/**
	 * For a group not loaded here, removes its mapping (false on failure) and ends any group the
	 * CacheManager can fetch. A loaded group is removed only if both isReleasable and release
	 * succeed.
	 */
	public boolean removeReleasableDiskDataGroupPermanently(long fileID) {
		DiskDataGroup diskDataGroup = internalGetDiskDataGroup(fileID);
		if (diskDataGroup == null) {
			try {
				NameIDMapper.getNameIDMapper().remove(deviceID, fileID);
			} catch (Throwable t) {
				t.printStackTrace();
				return false;
			}
			diskDataGroup = CacheManager.getCacheManager().fetchDiskDataGroup(deviceID, fileID);
			if (diskDataGroup != null) {
				/* finalTermination(false). */
				diskDataGroup.finalTermination(false);
			}

			System.out.println("removeReleasableDiskDataGroupPermanently 10: "
							+ fileID);
			return true;
		} else {
			if (!diskDataGroup.isReleasable()) {
				return false;
			} else {
				if (!diskDataGroup.release()) {
					// NEARLY IMPOSSIBLE CASE THAT A DISK DATAGROUP IS NOT
					// RELEASABLE THOUGH diskDataGroup.isReleasable()
					return false;
				}
				removeDiskDataGroupPermanently(fileID);
				System.out.println("removeReleasableDiskDataGroupPermanently 20: "
								+ fileID);
				return true;
			}
		}
	}


	public synchronized DiskDataGroup getDiskDataGroup(long deviceID, long fileID) {
		try {
			if (this.deviceID != deviceID) {
				return null;
			}
			DiskDataGroup diskDataGroup = internalGetDiskDataGroup(fileID);
			if (diskDataGroup != null) {
				return diskDataGroup;
			}

			// When the group is not loaded, fetches it from the CacheManager or else builds a new
			// one. Any exception yields null, as does a foreign device ID.
			diskDataGroup = CacheManager.getCacheManager().fetchDiskDataGroup(deviceID, fileID);
			if (diskDataGroup == null) {
				diskDataGroup = new DiskDataGroup(deviceID, fileID);
			}
			internalAddDiskDataGroup(diskDataGroup);

			return diskDataGroup;
		} catch (Exception e) {
			System.out.println("Error in getDiskDataGroup: " + e);
			return null;
		}
	}


}
