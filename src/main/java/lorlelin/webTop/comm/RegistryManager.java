/*
 * Keeps one BufferedMessageRegistry per pair of subscriberID and subInternalDeviceID, creates it
 * on first request and gives every one the same ObjectDispenser. Lookups scan the list linearly
 * under the manager's lock.
 */
package lorlelin.webTop.comm;

import java.util.Vector;

public class RegistryManager {
    
    private Vector registries = null;
    private lorlelin.util.objectdispenser.ObjectDispenser messageDispenser = null;
    
    public RegistryManager(lorlelin.util.objectdispenser.ObjectDispenser messageDispenser) {
        registries = new Vector(8, 8);
        this.messageDispenser = messageDispenser;
    }
    
    public void terminate() {
        for (int i=0; i<registries.size(); i++) {
            // A failure in one registry is ignored, so the rest are still terminated.
            try {
                ((BufferedMessageRegistry) registries.elementAt(i)).terminate();
            } catch (Throwable t) { }
        }
        
        registries.removeAllElements();
    }
    
    public synchronized BufferedMessageRegistry getRegistry(long subscriberID, long subInternalDeviceID) {
        
        BufferedMessageRegistry registry = null;
        
        for (int i=0; i<registries.size(); i++) {
            registry = (BufferedMessageRegistry) registries.elementAt(i);
            if ((registry.getSubscriberID() == subscriberID) && (registry.getSubInternalDeviceID() == subInternalDeviceID)) {
                return registry;
            }
        }
        
        // if no matching registry found, create one
        registry = new BufferedMessageRegistry(this.messageDispenser, subscriberID, subInternalDeviceID);
        registries.addElement(registry);
        return registry;
    }
    
    public synchronized void removeRegistry(long subscriberID, long subInternalDeviceID) {
        
        BufferedMessageRegistry registry = null;
        
        for (int i=0; i<registries.size(); i++) {
            registry = (BufferedMessageRegistry) registries.elementAt(i);
            if ((registry.getSubscriberID() == subscriberID) && (registry.getSubInternalDeviceID() == subInternalDeviceID)) {
                // Terminated before removal so its thread stops; only the first match is removed,
                // and a pair with no match changes nothing.
                registry.terminate();
                registries.removeElementAt(i);
                break;
            }
        }
    }
    
    public synchronized void removeAllRegistry() {
        // Unlike terminate, this drops registries without terminating them, so their threads run
        // until they end on their own.
        registries.removeAllElements();
    }
}
