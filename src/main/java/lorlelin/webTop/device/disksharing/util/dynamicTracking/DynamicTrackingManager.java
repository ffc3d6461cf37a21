/*
 * Holds the DynamicTracking objects for one side of a transfer: either one receiving-side
 * tracking, which replaces everything stored, or any number of sending-side trackings keyed by
 * their subscriber ID pair. All methods synchronize on the manager and search the vector linearly.
 */
package lorlelin.webTop.device.disksharing.util.dynamicTracking;

import java.io.Serializable;
import java.util.Vector;

public class DynamicTrackingManager implements Serializable{
    static final long serialVersionUID = -8296389747127294104L;
    private Vector trackings = new Vector(1, 1); // default size 1, increment by 1    
    
    /**
     * Rejects receiving-side trackings and any second tracking with the same ID pair, so each pair
     * occurs at most once.
     */
    public synchronized boolean addSenderDynamicTracking(DynamicTracking tracking) {
        if (tracking.isReceiverTracking()) return false;
        DynamicTracking trackingL = null;
        for (int i = 0; i < trackings.size(); i++) {
            trackingL = (DynamicTracking) trackings.elementAt(i);
            if (trackingL.getSubscriberID() == tracking.getSubscriberID() && 
                trackingL.getSubsriberInternalID() == tracking.getSubsriberInternalID()) return false;
        }
        
        trackings.addElement(tracking);
        return true;
    }
    
    /**
     * Removes the first tracking matching both IDs and returns whether one was found.
     */
    public synchronized boolean removeDynamicTracking(long subscriberID, long subsriberInternalID) {
        DynamicTracking trackingL = null;
        for (int i = 0; i < trackings.size(); i++) {
            trackingL = (DynamicTracking) trackings.elementAt(i);
            if (trackingL.getSubscriberID() == subscriberID && 
                trackingL.getSubsriberInternalID() == subsriberInternalID) {
                trackings.removeElementAt(i);
                return true;
            }
        }
        return false;
    }
    
    public synchronized DynamicTracking getSenderDynamicTracking(long subscriberID, long subsriberInternalID) {
        DynamicTracking trackingL = null;
        for (int i = 0; i < trackings.size(); i++) {
            trackingL = (DynamicTracking) trackings.elementAt(i);
            if (trackingL.getSubscriberID() == subscriberID && 
                trackingL.getSubsriberInternalID() == subsriberInternalID) return trackingL;
        }
        
        return null;
    }
    
    /**
     * Clears every stored tracking, including senders, before storing this one.
     */
    public synchronized boolean addReceiverDynamicTracking(DynamicTracking tracking) {
        if (tracking.isReceiverTracking() == false) return false;
        trackings.removeAllElements();
        trackings.addElement(tracking);
        return true;
    }
    
    public synchronized DynamicTracking getReceiverDynamicTracking() {
        // A sender added after a receiver makes the size 2, so this then returns null.
        if (trackings.size() != 1) return null;
        DynamicTracking tracking = (DynamicTracking) trackings.elementAt(0);
        if (tracking.isReceiverTracking()) return tracking;
        else return null;
    }
    
}
