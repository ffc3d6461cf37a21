/*
 * Answers folder permission checks for the current user by passing the folder's ID, taken from
 * GlobalIds, and a fixed permission index to ManagementFrame. Once permissionInactiveInternal has
 * been called, every check returns true.
 */
package lorlelin.webTop.device.disksharing.diskClient;

import lorlelin.webTop.comm.GlobalIds;
import lorlelin.webTop.device.fastDesktop.client.ManagementFrame;

public class DiskPermission {

	private boolean isPermissionActive = true;

	public void permissionInactiveInternal() {
		isPermissionActive = false;
	}

	public boolean isReadOnlyPermission(long globalFolderDeviceID) {
		return isPermissionAllowed(globalFolderDeviceID, 10);
	}

	public boolean isAllPermissions(long globalFolderDeviceID) {
		boolean isReadWrite = isPermissionAllowed(globalFolderDeviceID, 2);
		// The result is true if either index 2 or index 11 is allowed.
		isReadWrite |= isPermissionAllowed(globalFolderDeviceID, 11);
		
		return isReadWrite;
	}

	private boolean isPermissionAllowed(long folderID, int permissionIndex) {
		if (!isPermissionActive)
			return true;
		return ManagementFrame.getIsPermissionEnabledForCurrentUser((int)GlobalIds.getID(folderID), permissionIndex);
	}
}
