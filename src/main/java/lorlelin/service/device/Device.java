package lorlelin.service.device;

import lorlelin.service.b.h;

public interface Device {

    public h processService(long clientID, long serviceID, h service, lorlelin.service.b.d clientSecurity);
    public long getDeviceID();
    
    /**
     * Prepare stages the properties; a later commit applies them or cancel discards them.
     */
    public void preparePropertyUpdate(DeviceProperty[] updatedProperties) throws Exception;
    public void commitPropertyUpdate() throws Exception;
    public void cancelPropertyUpdate() throws Exception;

}
