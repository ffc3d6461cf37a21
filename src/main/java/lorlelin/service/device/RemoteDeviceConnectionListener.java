/*
 * Callback that receives an array of remote device connection records.
 */
package lorlelin.service.device;

public interface RemoteDeviceConnectionListener
{
    public void receiveRemoteDeviceConnectionInfo(RemoteDeviceConnectionInfo[] remoteDeviceConnectionInfo);
}
