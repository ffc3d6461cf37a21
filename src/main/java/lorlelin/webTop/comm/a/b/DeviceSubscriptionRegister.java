/*
 * Keeps the device-side DeviceCommSubscription objects in one Vector and answers lookups by
 * subscription ID, by owning device, or by both. add and remove match on subscription ID alone,
 * while the two get methods filter on the device ID of each subscription's owner. As a result, two
 * owners cannot both hold a subscription with the same ID here. init creates the Vector and must
 * precede the other calls; terminate only empties it.
 */
package lorlelin.webTop.comm.a.b;

import java.util.Vector;

public class DeviceSubscriptionRegister {
    private Vector subscription_m = null;

    public void init() {
        subscription_m = new Vector(8, 8);
    } //init

    public void terminate() {
        if (subscription_m != null) {
            subscription_m.removeAllElements();
        }
    }

    public synchronized void add(lorlelin.webTop.comm.DeviceCommSubscription
                                 deviceCommSubscription) {
        lorlelin.webTop.comm.DeviceCommSubscription commSubscription = null;

        for (int i = 0; i < subscription_m.size(); i++) {
            commSubscription = (lorlelin.webTop.comm.DeviceCommSubscription) subscription_m.elementAt(i);
            // Only the subscription ID is compared, not the owner, so the first subscription with
            // a given ID stays and later ones with that ID are dropped.
            if (commSubscription.getSubscriptionID() ==
                deviceCommSubscription.getSubscriptionID()) {
                return;
            }
        }

        subscription_m.addElement(deviceCommSubscription);

    } //add

    public synchronized void remove(int subscriptionID) {
        lorlelin.webTop.comm.DeviceCommSubscription commSubscription = null;

        for (int i = 0; i < subscription_m.size(); i++) {
            commSubscription = (lorlelin.webTop.comm.DeviceCommSubscription) subscription_m.elementAt(i);
            if (commSubscription.getSubscriptionID() == subscriptionID) {
                subscription_m.removeElementAt(i);
                // Because add keeps IDs unique, at most one entry can match.
                break;
            }
        } //for-i
    } //remove

    public synchronized boolean isSubscriptionExist(lorlelin.webTop.comm.DeviceCommSubscription
            deviceCommSubscription) {

        if (deviceCommSubscription==null) {
            return false;
        }

        for (int i = 0; i < subscription_m.size(); i++) {
            // Matching uses hashCode, not equals, so the result depends on how
            // DeviceCommSubscription defines its hash code.
            if (subscription_m.elementAt(i).hashCode() ==
                deviceCommSubscription.hashCode()) {
                return true;
            }
        }
        return false;
    } //isSubscriptionExist

    public synchronized lorlelin.webTop.comm.DeviceCommSubscription get(long ownerDeviceID,
                                 int subscriptionID) {
        lorlelin.webTop.comm.DeviceCommSubscription deviceCommSubscription = null;

        for (int i = 0; i < subscription_m.size(); i++) {
            deviceCommSubscription =
                (lorlelin.webTop.comm.DeviceCommSubscription) subscription_m.elementAt(i);

            // Entries of other owners are skipped before their subscription ID is checked.
            if ( (deviceCommSubscription.getDeviceCommOwner().
                   getDeviceID() != ownerDeviceID)) {
                continue;
            }

            if ( (deviceCommSubscription.getSubscriptionID() ==
                   subscriptionID)) {
                return deviceCommSubscription;
            }
        }
        return null;
    } //get

    // retrieve all the subscriptions for a particular device
    public synchronized lorlelin.webTop.comm.DeviceCommSubscription[] get(long ownerDeviceID) {
        lorlelin.webTop.comm.DeviceCommSubscription resultArray[];

        // Matches are collected first because the length of the result array is only known after
        // the scan; with no match the result is an empty array, never null.
        Vector result = new Vector();

        for (int i = 0; i < subscription_m.size(); i++) {
            if (((lorlelin.webTop.comm.DeviceCommSubscription) subscription_m.elementAt(i)).getDeviceCommOwner().
                getDeviceID()==ownerDeviceID) {
                result.addElement(subscription_m.elementAt(i));
            }
        }

        resultArray = new lorlelin.webTop.comm.DeviceCommSubscription[result.size()];
        for (int i = 0; i < resultArray.length; i++) {
            resultArray[i] = (lorlelin.webTop.comm.DeviceCommSubscription) result.elementAt(i);
        }
        return resultArray;
    }

}
