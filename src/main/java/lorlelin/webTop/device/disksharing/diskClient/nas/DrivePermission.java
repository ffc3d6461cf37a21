/*
 * Pairs a device record with the SMB path that was authorized for it, so NASConnector can later
 * find and undo that same mapping.
 */
package lorlelin.webTop.device.disksharing.diskClient.nas;

import com.priritia.communication.server.database.hibernate.DeviceItem;

class DrivePermission {
    DeviceItem deviceData;
    String smbName;

    public DrivePermission(DeviceItem deviceData, String smbName) {
        this.smbName = smbName;
        this.deviceData = deviceData;
    }

    public String getSMBName() {
        return smbName;
    }

    public DeviceItem getDeviceItem() {
        return deviceData;
    }

}
