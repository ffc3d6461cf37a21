/*
 * Declares what a device offers: answering a service message for a client and service ID,
 * reporting its device ID, and staging, committing or cancelling property updates.
 */
package lorlelin.service.device;

import lorlelin.service.b.Message;

public interface Device {

    public Message processService(long clientID, long serviceID, Message service, lorlelin.service.b.UpdateMessageListener clientSecurity);
    public long getDeviceID();
    
    public void preparePropertyUpdate(DeviceProperty[] updatedProperties) throws Exception;
    public void commitPropertyUpdate() throws Exception;
    public void cancelPropertyUpdate() throws Exception;

}
