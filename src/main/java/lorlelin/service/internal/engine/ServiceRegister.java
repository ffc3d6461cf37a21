/*
 * Synchronized list of registrees looked up by the pair of caller ID and registree ID, used for
 * calls and receives through typed subclasses. Lookups scan linearly, so when a pair is added
 * twice the first entry wins. Public methods that read or change the list lock the register. The
 * private index search relies on its callers already holding that lock.
 */
package lorlelin.service.internal.engine;

import java.util.Vector;

public class ServiceRegister {

    /**
     * Starts with room for 32 entries and grows by 32 at a time.
     */
    private Vector register = new Vector(32, 32);

    public ServiceRegister() {
    }

    public synchronized int getCount() {
        return register.size();
    }

    public synchronized void add(ServiceRegistree serviceRegistree) {
        register.addElement(serviceRegistree);
    }

    public synchronized void removeObject(ServiceRegistree serviceRegistree) {
        if (serviceRegistree == null) {
            return;
        }

        for (int i = 0; i < register.size(); i++) {
            // Matches on hashCode rather than on the ID pair, and removes only the first entry
            // whose hash equals the argument's.
            if (register.elementAt(i).hashCode() == serviceRegistree.hashCode()) {
                register.removeElementAt(i);
                return;
            }
        }
    }

    public void remove(ServiceRegistree serviceRegistree) {
        if (serviceRegistree == null) {
            return;
        }
        // This method is not synchronized itself; the ID-pair overload it calls takes the lock.
        remove(serviceRegistree.getCallerID(), serviceRegistree.getRegistreeID());
    }

    public synchronized void remove(long callerID, int registreeID) {
        int index = getIndex(callerID, registreeID);

        // Removing a pair that is absent does nothing.
        if (index > -1) {
            register.removeElementAt(index);
        }
    }

    public synchronized ServiceRegistree get() {
        ServiceRegistree serviceRegistree;

        if (register.size() == 0) {
            return null;
        }
        // Returns the oldest entry without removing it.
        serviceRegistree = (ServiceRegistree) register.elementAt(0);
        return serviceRegistree;
    }

    public synchronized ServiceRegistree get(long callerID, int registreeID) {
        ServiceRegistree serviceRegistree;
        int iIndex = getIndex(callerID, registreeID);

        if (iIndex == -1) {
            return null;
        }
        serviceRegistree = (ServiceRegistree) register.elementAt(iIndex);
        return serviceRegistree;
    }

    private int getIndex(long callerID, int registreeID) {
        ServiceRegistree serviceRegistree = null;

        for (int i = 0; i < register.size(); i++) {
            serviceRegistree = (ServiceRegistree) register.elementAt(i);
            if (serviceRegistree.getCallerID() == callerID &&
                    serviceRegistree.getRegistreeID() == registreeID) {
                return i;
            }
        }
        return -1;
    }

    public synchronized void printRegister(String title) {
        ServiceRegistree serviceRegistree = null;
        System.out.println("ServiceRegister >>>>>>>>>>> (" + register.size() + ") " + title);
        for (int i = 0; i < register.size(); i++) {
            serviceRegistree = (ServiceRegistree) register.elementAt(i);
            System.out.println("    registree: (" + i + ") callerID: " + serviceRegistree.getCallerID() +
                    "  regID: " + serviceRegistree.getRegistreeID() + "  called: " + serviceRegistree.getIsCalled());
        }
    }

    public synchronized ServiceRegistree getUncalledRegistree() {
        ServiceRegistree registree = null;

        // Returns the first entry, in insertion order, whose isCalled flag is still false, or null
        // when all are called or the list is empty.
        for (int i = 0; i < register.size(); i++) {
            registree = (ServiceRegistree) register.elementAt(i);
            if (registree.getIsCalled() == false) {
                return registree;
            }
        }
        return null;
    }

    public static void main(String[] args) {
        ServiceRegister serviceRegister = new ServiceRegister();
        ServiceRegistree registree;

        for (int i = 0; i < 10; i++) {
            registree = new ServiceRegistree();
            // The registree ID is the object's own hashCode, so the ten entries get caller IDs 0
            // through 9 with varied registree IDs.
            registree.init(i, registree.hashCode());
            serviceRegister.add(registree);
        }
        serviceRegister.printRegister("Test");
    }

}
