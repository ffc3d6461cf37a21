/*
 * Represents one device as a drive that can be mounted. Its display name is fixed when the object
 * is built, and its SMB path is derived from that name. Registration adds the device as a
 * file-system participant and then a virtual directory, named after the display name, under the
 * root. Unregistration removes the two in reverse order. Health is judged by whether the native
 * SMB server returns file info for the path.
 */
package lorlelin.webTop.device.disksharing.diskClient.driveMounting;

import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.integration.FileSystemUserStack;

import lorlelin.util.Log;
import lorlelin.webTop.client.apps.FileUtil;

public class SingleDeviceDrive implements DriveMountSpecifier
{
	private DeviceItem deviceItem;
	private String displayName;
	/**
	 * Status starts at 2 and changes only through setStatus.
	 */
	private int status = 2;
	private FileIdentifier virtualIdentifier;
	private boolean doMount = false;

	public SingleDeviceDrive(DeviceItem deviceItem, boolean doMount)
	{
		this.deviceItem = deviceItem;
		// The name is computed once, in root mode, so it has no shared label; later changes to the
		// device do not rename the drive.
		this.displayName = LorlelinMountingInfo.getDisplayedName(deviceItem, true);
		this.doMount = doMount;
	}

	public int getStatus()
	{
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public DeviceItem getDeviceItem() {
		return this.deviceItem;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public String getIdentifierStr() {
		// A device with id 42 yields "Single42".
		return "Single" + this.deviceItem.getDeviceItemId();
	}

	public boolean isMountDesired() {
		return this.doMount;
	}

	public String getSMBPath() {
		return LorlelinMountingInfo.getSMBName(getDisplayName());
	}

	public void registerWithFileSystem() {
		try {
			SessionIdentifier session = FileSystemUserStack.getSession();

			String virtualPath = "/" + getDisplayName();
			// The identifier is kept so unregisterWithFileSystem can remove the same directory, so
			// registration must run before unregistration.
			this.virtualIdentifier = new FileIdentifier(session, virtualPath);

			System.out.println("SINGLE DEVICE DRIVE STEP1");
			FileSystemUserStack.addParticipant(session, CommunicationUtility.generateDeviceParticipantId(this.deviceItem));
			System.out.println("SINGLE DEVICE DRIVE STEP2");

			FileSystemUserStack.addVirtualDirectory(FileSystemUserStack.getRootIdentifier(), this.virtualIdentifier, this.deviceItem);
			System.out.println("SINGLE DEVICE DRIVE STEP3");

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void unregisterWithFileSystem()
	{
		try {
			SessionIdentifier session = FileSystemUserStack.getSession();

			// The directory is removed before the participant, the reverse of the order used in
			// registerWithFileSystem.
			FileSystemUserStack.removeVirtualDirectory(this.virtualIdentifier);

			FileSystemUserStack.removeParticipant(session, CommunicationUtility.generateDeviceParticipantId(this.deviceItem));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	int displayLogCounter = 0;

	public boolean isHealthy()
	{
		Log.log("DISKMOUNT", "SingleDeviceDrive:isHealthy() Mount: testing isDiskPrepared smbPath=" + getSMBPath() + " name=" + getDisplayName());
		// The only test is whether file info can be read through the SMB path.
		if (!FileUtil.canGetFileInfoFromNativeSmbServer(getSMBPath()))
		{
			return false;
		}
		return true;
	}
}
