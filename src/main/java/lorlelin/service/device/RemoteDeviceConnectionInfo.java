package lorlelin.service.device;

/**
 * This class is used to transport remote device connection
 * results from a remote device connection query
 * back to clients.
 */
public class RemoteDeviceConnectionInfo
{
    public long deviceID;
    public long deviceTypeID;
    public int connectionID;
    public int canID;
    public String deviceName;
    public boolean connectionStatus;
    
    public RemoteDeviceConnectionInfo(){}
    
    /**
     * Copies every field; the name String is shared, which strings allow since they cannot change.
     */
    public RemoteDeviceConnectionInfo(final RemoteDeviceConnectionInfo rdci){
        this.deviceID = rdci.deviceID;
        this.deviceTypeID = rdci.deviceTypeID;
        this.connectionID = rdci.connectionID;
        this.canID = rdci.canID;
        this.deviceName = rdci.deviceName;
        this.connectionStatus = rdci.connectionStatus;
    }
}
