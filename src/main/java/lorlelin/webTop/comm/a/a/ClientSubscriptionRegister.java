/*
 * Keeps the client-side set of subscriptions in one growable Vector, each keyed by the pair of
 * provider device ID and subscription ID. init must run before any other method, since every
 * lookup and change reads the Vector directly. terminate empties and drops the Vector, so init is
 * needed again before reuse. Lookups and changes are synchronized on the register.
 * refreshConnectionStatus takes a snapshot under the lock and then passes the connection state to
 * each subscription without holding it.
 */
package lorlelin.webTop.comm.a.a;

import java.util.Vector;

import lorlelin.webTop.comm.ClientCommSubscription;

public class ClientSubscriptionRegister {
    /**
     * Holds ClientCommSubscription objects; add keeps at most one per device ID and subscription
     * ID pair.
     */
    private Vector subscription_m = null;

    public void init() {
        // Starts with room for 8 entries and grows by 8 at a time.
        subscription_m = new Vector(8, 8);
    } //init


    public void terminate() {
        if (subscription_m != null) {
            subscription_m.removeAllElements();
            subscription_m = null;
        }
    }

    /**
     * Linear scan that returns the first entry whose device ID and subscription ID both match, or
     * null when none does.
     */
    public synchronized ClientCommSubscription get(long providerDeviceID, int subscriptionID) {
        ClientCommSubscription clientCommSubscription = null;

        for (int i = 0; i < subscription_m.size(); i++) {
            clientCommSubscription = (ClientCommSubscription) subscription_m.elementAt(i);

            if ( (clientCommSubscription.getDeviceID() == providerDeviceID)
                 && (clientCommSubscription.getSubscriptionID() ==
                     subscriptionID)) {
                return clientCommSubscription;
            }
        }

        return null;
    } //get

	public void refreshConnectionStatus(boolean status) {
		// getAll copies the entries under the lock, so subscriptions added or removed while this
		// loop runs do not affect it, and the callbacks run outside this object's monitor.
		ClientCommSubscription[] resultArray = getAll();
		for (int i = 0; i < resultArray.length; i++){
			resultArray[i].refreshConnectionStatus(status);
		}
	}

	private synchronized ClientCommSubscription[] getAll() {
		ClientCommSubscription[] resultArray = new ClientCommSubscription[subscription_m.size()];
		for (int i = 0; i < subscription_m.size(); i++) {
			resultArray[i] = (ClientCommSubscription) subscription_m.elementAt(i);
		}

		return resultArray;
	}

    // retrieve all the subscriptions for a particular device
    public synchronized ClientCommSubscription[] get(long providerDeviceID) {
        ClientCommSubscription resultArray[];

        Vector result = new Vector();

        for (int i = 0; i < subscription_m.size(); i++) {
            if (((ClientCommSubscription) subscription_m.elementAt(i)).getDeviceID()==
                    providerDeviceID) {
                result.addElement(subscription_m.elementAt(i));
            }
        }

        resultArray = new ClientCommSubscription[result.size()];
        for (int i = 0; i < resultArray.length; i++) {
            resultArray[i] = (ClientCommSubscription) result.elementAt(i);
        }
        return resultArray;
    }

    /**
     * A second subscription with the same device ID and subscription ID is ignored, so the one
     * registered first stays in place.
     */
    public synchronized void add(ClientCommSubscription clientCommSubscription) {
        ClientCommSubscription clientSubscriptionL = null;

        for (int i = 0; i < subscription_m.size(); i++) {
            clientSubscriptionL = (ClientCommSubscription) subscription_m.elementAt(i);
            if ( (clientSubscriptionL.getDeviceID()==
                  clientCommSubscription.getDeviceID())
                && (clientSubscriptionL.getSubscriptionID() ==
                    clientCommSubscription.getSubscriptionID())) {
                return;
            }
        }

        subscription_m.addElement(clientCommSubscription);
    } //add


    public synchronized void remove(long providerDeviceID, int subscriptionID) {
        ClientCommSubscription commSubscription = null;

        for (int i = 0; i < subscription_m.size(); i++) {
            commSubscription = (ClientCommSubscription) subscription_m.elementAt(i);

            if ( (commSubscription.getDeviceID()==providerDeviceID)
                && (commSubscription.getSubscriptionID()==subscriptionID)) {
                subscription_m.removeElementAt(i);

                break;
            }
        }
    } //remove


    public synchronized void remove(long providerDeviceID) {
        ClientCommSubscription commSubscription = null;

        for (int i = 0; i < subscription_m.size(); i++) {
            commSubscription = (ClientCommSubscription) subscription_m.elementAt(i);

            if (commSubscription.getDeviceID()==providerDeviceID) {
                subscription_m.removeElementAt(i);

                // Removing at i shifts the later entries left by one, so i is stepped back to
                // recheck the same index. With entries for devices 5, 5 and 7 and deviceID 5, both
                // leading entries go and only the one for 7 remains.
                i--;
            }
        }
    }

}
