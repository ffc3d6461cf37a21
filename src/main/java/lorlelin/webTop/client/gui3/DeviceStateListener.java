package lorlelin.webTop.client.gui3;

/**
 * Implementers get no details of the change; the callback has no parameters.
 */
public
interface DeviceStateListener
    {
        /**
         * @brief Called when the device state changes.
         */
    void onDeviceStateChange();
    }
