/*
 * Registers SubscriptionHandler instances, one per device ID, alongside an integer status per
 * device held in a second list at the same index. addDeviceCommInstance appends a handler only
 * when its device ID is new, giving it the status SharedConstants.CODE_STATUS_DEFAULT.
 * setDeviceStatus and getDeviceStatus find the device's index in the handler list and write or
 * read the status at that index. init must run first, since it creates both lists. terminate
 * empties the lists but keeps them, so the register stays usable afterwards.
 */
package lorlelin.webTop.comm.a.b;

import java.util.Vector;

import lorlelin.webTop.comm.SharedConstants;
import lorlelin.webTop.comm.SubscriptionHandler;

public class DeviceCommRegister {

    private Vector deviceCommInstances_m = null;
    /**
     * The entry at index i is the status of the handler at index i of deviceCommInstances_m; every
     * add and remove changes both lists together to keep that pairing.
     */
    private lorlelin.util.b.IntVector deviceStatuses = null; // presence of the device

    public void init() {
        deviceCommInstances_m = new Vector(8, 8);
        deviceStatuses = new lorlelin.util.b.IntVector(8, 8);
    }

    /**
     * Returns a fresh array copy, so callers can iterate it without holding this lock.
     */
    public synchronized SubscriptionHandler[] getDeviceCommInstances() {
        SubscriptionHandler deviceCommInterfaces[] = new SubscriptionHandler[
                deviceCommInstances_m.size()];

        for (int i = 0; i < deviceCommInterfaces.length; i++) {
            deviceCommInterfaces[i] =
                    (SubscriptionHandler) deviceCommInstances_m.elementAt(i);
        }

        return deviceCommInterfaces;
    }

    public void terminate() {
        if (deviceCommInstances_m != null) {
            deviceCommInstances_m.removeAllElements();
        }
        if (deviceStatuses != null) {
            deviceStatuses.removeAllElements();
        }
    }

    public synchronized SubscriptionHandler getDeviceCommInstance(long deviceID) {
        SubscriptionHandler deviceCommInterface = null;
        for (int i = 0; i < deviceCommInstances_m.size(); i++) {
            deviceCommInterface = (SubscriptionHandler) deviceCommInstances_m.elementAt(i);
            if (deviceCommInterface.getDeviceID() == deviceID) {
                return deviceCommInterface;
            }
        }
        return null;
    }

    public synchronized int getDeviceStatus(long deviceID) {

        SubscriptionHandler deviceCommInterface = null;
        for (int i = 0; i < deviceCommInstances_m.size(); i++) {
            deviceCommInterface = (SubscriptionHandler) deviceCommInstances_m.elementAt(i);
            if (deviceCommInterface.getDeviceID() == deviceID) {
                // The status sits at the same index as the matching handler.
                return deviceStatuses.getInt(i);
            }
        }

        // -1 means no handler is registered for the device.
        return -1;
    }

    public synchronized void addDeviceCommInstance(
            SubscriptionHandler deviceCommInstance) {

        // The nested call is also synchronized, which works because Java monitors are reentrant
        // for the thread that already holds this one.
        SubscriptionHandler deviceCommInterfaceL =
                getDeviceCommInstance(deviceCommInstance.getDeviceID());
        if (deviceCommInterfaceL == null) {
            deviceCommInstances_m.addElement(
                    deviceCommInstance);
            // initial status of a newly added device
            deviceStatuses.addElement(
                    new Integer(SharedConstants.CODE_STATUS_DEFAULT));
        }
    }

    public synchronized void removeDeviceCommInstance(
            long deviceID) {

        SubscriptionHandler deviceCommInterface = null;

        for (int i = 0; i < deviceCommInstances_m.size(); i++) {
            deviceCommInterface = (SubscriptionHandler) deviceCommInstances_m.elementAt(i);
            // Both lists are cut at the same index so the remaining statuses stay paired with
            // their handlers.
            if (deviceCommInterface.getDeviceID() == deviceID) {
                deviceCommInstances_m.removeElementAt(i);
                deviceStatuses.removeElementAt(i);
                return;
            }
        }
    }

    public synchronized void refreshConnectionStatus(boolean status) {
        // Unlike the client register, handlers here are notified while this object's lock is held.
        for (int i = 0; i < deviceCommInstances_m.size(); i++) {
            ( (SubscriptionHandler) deviceCommInstances_m.elementAt(i)).notifyIsConnected(status);
        }
    }

    /**
     * An unknown device ID leaves every status unchanged.
     */
    public synchronized void setDeviceStatus(long deviceID,
                                             int newStatus) {
        SubscriptionHandler deviceCommInterface = null;

        for (int i = 0; i < deviceCommInstances_m.size(); i++) {
            deviceCommInterface = (SubscriptionHandler) deviceCommInstances_m.elementAt(i);
            if (deviceCommInterface.getDeviceID() == deviceID) {
                deviceStatuses.setElementAt(new Integer(newStatus), i);
                return;
            }
        }
    }

} //EOC
