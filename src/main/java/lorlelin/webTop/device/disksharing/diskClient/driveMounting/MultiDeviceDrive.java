/*
 * Groups several devices under one named SMB share and one virtual directory under the file-system
 * root, with each sub-device added as a child directory and a session participant. Integer status
 * codes on the drive and its sub-devices support a refresh sweep. setStatus(1) marks everything,
 * findOrCreateSubDevice marks each device still present as 3 and adds unseen ones at 2,
 * removeOldSubDevices unregisters and drops those left at 1, and registerNewSubDevices registers
 * those at 2. The drive's registerWithFileSystem must run before any sub-device registers, since
 * sub-devices build their path from its virtualIdentifier.
 */
package lorlelin.webTop.device.disksharing.diskClient.driveMounting;

import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.integration.FileSystemUserStack;

import java.util.ArrayList;
import java.util.List;

import lorlelin.util.Log;
import lorlelin.webTop.client.apps.FileUtil;

public class MultiDeviceDrive
    implements DriveMountSpecifier
{
    public class SubDevice
    {

        /**
         * The child directory is named by the sub-device's display name. Any exception is printed
         * and swallowed, so a registration that fails leaves only the stack trace behind.
         */
        public void registerWithFileSystem()
        {
            try
            {
                SessionIdentifier session = FileSystemUserStack.getSession();
                subVirtualIdentifier = virtualIdentifier.getChild(displayName);
                FileSystemUserStack.addParticipant(session, CommunicationUtility.generateDeviceParticipantId(subDeviceItem));
                FileSystemUserStack.addVirtualDirectory(virtualIdentifier, subVirtualIdentifier, subDeviceItem);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Undoes registration in reverse order: the directory first, then the participant.
         */
        public void unregisterWithFileSystem()
        {
            try
            {
                SessionIdentifier session = FileSystemUserStack.getSession();
                FileSystemUserStack.removeVirtualDirectory(subVirtualIdentifier);
                FileSystemUserStack.removeParticipant(session, CommunicationUtility.generateDeviceParticipantId(subDeviceItem));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        public DeviceItem getDeviceItem()
        {
            return subDeviceItem;
        }

        DeviceItem subDeviceItem;
        private String displayName;
        int status;
        private FileIdentifier subVirtualIdentifier;

        public SubDevice(DeviceItem subDeviceItem)
        {
            this.subDeviceItem = subDeviceItem;
            displayName = LorlelinMountingInfo.getDisplayedName(subDeviceItem, false);
            // New sub-devices start at status 2, the status registerNewSubDevices picks up.
            status = 2;
        }
    }


    public MultiDeviceDrive(String multiDriveName)
    {
        subDevices = new ArrayList(5);
        status = 2;
        name = multiDriveName;
    }

    public String getName()
    {
        return name;
    }

    public boolean isMountDesired()
    {
        return true;
    }

    public String getSMBPath()
    {
        // The SMB path is derived from the drive name, so it changes only with the name.
        return LorlelinMountingInfo.getSMBName(getDisplayName());
    }

    public void setStatus(int status)
    {
        this.status = status;
        // Also overwrites every sub-device's status, which is how a sweep first marks all entries.
        setStatusForAllSubDevices(status);
    }

    public int getStatus()
    {
        return status;
    }

    public void registerWithFileSystem()
    {
        try
        {
            SessionIdentifier session = FileSystemUserStack.getSession();
            virtualIdentifier = new FileIdentifier(session, (new StringBuffer()).append("/").append(getDisplayName()).toString());
            FileSystemUserStack.addVirtualDirectory(FileSystemUserStack.getRootIdentifier(), virtualIdentifier);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void unregisterWithFileSystem()
    {
        try
        {
            FileSystemUserStack.removeVirtualDirectory(virtualIdentifier);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void addSubDevice(DeviceItem subDeviceItem)
    {
        subDevices.add(new SubDevice(subDeviceItem));
    }

    public void setStatusForAllSubDevices(int status)
    {
        for(int i = 0; i < subDevices.size(); i++)
        {
            SubDevice subFolder = (SubDevice)subDevices.get(i);
            subFolder.status = status;
        }

    }

    public void removeOldSubDevices()
    {
        // Walks backwards so that removing index i does not shift the entries still to be visited.
        for(int i = subDevices.size() - 1; i >= 0; i--)
        {
            SubDevice subDevice = (SubDevice)subDevices.get(i);
            if(subDevice.status == 1)
            {
                subDevice.unregisterWithFileSystem();
                subDevices.remove(i);
            }
        }

    }

    /**
     * Returns the sub-device's display name, which is its child directory under this drive, or
     * null when the device is not part of this drive.
     */
    public String getSubPath(DeviceItem deviceItem)
    {
        SubDevice matchingSubDevice = getSubDevice(deviceItem);
        if(matchingSubDevice == null)
            return null;
        else
            return matchingSubDevice.displayName;
    }

    private SubDevice getSubDevice(DeviceItem deviceItem)
    {
        for(int i = 0; i < subDevices.size(); i++)
        {
            SubDevice subDevice = (SubDevice)subDevices.get(i);
            // Matching uses DeviceItem.equals, not identity.
            if(subDevice.getDeviceItem().equals(deviceItem))
                return subDevice;
        }

        return null;
    }

    public String getDisplayName()
    {
        return name;
    }

    public String getIdentifierStr()
    {
        // For example, the name "PririTiaShares" gives "MultiPririTiaShares".
        return (new StringBuffer()).append("Multi").append(name).toString();
    }

    public boolean isHealthy()
    {
        Log.log("DISKMOUNT", "MultiDeviceDrive:isHealthy() Mount: Trying to check health");
        // The drive counts as healthy when file info for its SMB path can be read from the native
        // SMB server.
        return FileUtil.canGetFileInfoFromNativeSmbServer(getSMBPath());
    }

    public void registerNewSubDevices()
    {
        for(int i = 0; i < subDevices.size(); i++)
        {
            SubDevice subDevice = (SubDevice)subDevices.get(i);
            if(subDevice.status == 2)
                subDevice.registerWithFileSystem();
        }

    }

    public void findOrCreateSubDevice(DeviceItem subDeviceItem)
    {
        // A drive at status 1 becomes 3 as soon as any device is reported for it.
        if(status == 1)
            status = 3;
        for(int i = 0; i < subDevices.size(); i++)
        {
            SubDevice subDevice = (SubDevice)subDevices.get(i);
            if(subDevice.subDeviceItem.equals(subDeviceItem))
            {
                // A found device is marked 3, so neither the removal pass nor the registration
                // pass touches it.
                subDevice.status = 3;
                return;
            }
        }

        // A device not found is appended at status 2 without being registered;
        // registerNewSubDevices does that later.
        SubDevice subDevice = new SubDevice(subDeviceItem);
        subDevices.add(subDevice);
    }

    public boolean containsDeviceItem(DeviceItem subDeviceItem)
    {
        for(int i = 0; i < subDevices.size(); i++)
        {
            SubDevice subDevice = (SubDevice)subDevices.get(i);
            if(subDevice.subDeviceItem.equals(subDeviceItem))
                return true;
        }

        return false;
    }

    public List getSubDevices()
    {
        // Returns a shallow copy, so callers can change the list without altering this drive's
        // membership, though the SubDevice objects are shared.
        ArrayList list = new ArrayList(subDevices.size());
        list.addAll(subDevices);
        return list;
    }

    public static final String ALL_SHARES_NAME = "PririTiaShares";
    private String name;
    private ArrayList subDevices;
    private FileIdentifier virtualIdentifier;
    private int status;
}
