/*
 * Describes one NAS device as a drive to mount, with its display name, an identifier string
 * prefixed with "NAS", an SMB path fetched lazily, and a health check based on counting the
 * entries at that path. Only devices whose type value is 14 get their display name computed with
 * the root flag set.
 */
package lorlelin.webTop.device.disksharing.diskClient.driveMounting;

import com.priritia.communication.server.database.hibernate.DeviceItem;

import lorlelin.util.Log;
import lorlelin.webTop.client.apps.FileUtil;
import lorlelin.webTop.device.disksharing.diskClient.nas.NASConnector;

public class NASDrive
    implements DriveMountSpecifier
{

    public NASDrive(DeviceItem deviceData)
    {
        status = 2;
        smbPath = null;
        deviceItem = deviceData;
        boolean isRoot = deviceItem.getType().intValue() == 14;
        displayName = LorlelinMountingInfo.getDisplayedName(deviceItem, isRoot);
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public boolean isMountDesired()
    {
        return true;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getIdentifierStr()
    {
        return (new StringBuffer()).append("NAS").append(getDisplayName()).toString();
    }

    public DeviceItem getDeviceItem()
    {
        return deviceItem;
    }

    public String getName()
    {
        return deviceItem.getName();
    }

    public String getSMBPath()
    {
        // The path is fetched from NASConnector on first use and cached; a null result is not
        // cached, so the next call asks again.
        if(smbPath == null)
            smbPath = NASConnector.getSMBNameToOpen(deviceItem);
        return smbPath;
    }

    public boolean isHealthy()
    {
        // Reads the item count at the SMB path and reports the device healthy when that count is
        // not below minimumGoodItemCount; the repeated getSMBPath calls reuse the cached path.
        int minimumGoodItemCount = 0;
        Log.log("DISKMOUNT", (new StringBuffer()).append("MultiDeviceDrive:isHealthy()  Directory Item Count (start) smbPath=").append(getSMBPath()).append(" name=").append(getDisplayName()).toString());
        int itemCount = FileUtil.getDirItemCount(getSMBPath());
        Log.log("DISKMOUNT", (new StringBuffer()).append("MultiDeviceDrive:isHealthy()  Directory Item Count (finish) count=").append(itemCount).append(" smbPath=").append(getSMBPath()).append(" name=").append(getDisplayName()).toString());
        return itemCount >= minimumGoodItemCount;
    }

    private DeviceItem deviceItem;
    private String displayName;
    private int status;
    private String smbPath;
}
