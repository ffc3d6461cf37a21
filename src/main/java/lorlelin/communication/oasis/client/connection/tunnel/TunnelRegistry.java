/*
 * Keeps one NetworkInfo per node ID in a Vector, with all access synchronized on the registry.
 * Lookups are linear scans that compare getNodeID() with the requested ID.
 */
package lorlelin.communication.oasis.client.connection.tunnel;

import java.util.Vector;

import lorlelin.communication.oasis.util.NetworkInfo;

public class TunnelRegistry {
    private Vector tunnels = null;
    public static boolean debug = true;

    public TunnelRegistry() {
	tunnels = new Vector(32, 32);
    }

    /**
     * Replaces any record with the same node ID: the old record is removed and returned, or null
     * if there was none, and the new one is appended at the end.
     */
    public synchronized NetworkInfo addTunnel(NetworkInfo netInfo) {
	NetworkInfo oldTunnel = null;
	NetworkInfo tunnel = null;
	for (int i = 0; i < tunnels.size(); i ++) {
	    tunnel = (NetworkInfo)tunnels.elementAt(i);
	    if (tunnel.getNodeID() == netInfo.getNodeID()) {
		// Remove the current tunnel record and save the object
		oldTunnel = tunnel;
		// Breaking right after the removal is enough, because addTunnel is the only adder and it
		// keeps at most one record per node ID.
		tunnels.removeElementAt(i);
		break;
	    }
	}

	// Add the tunnel record
	tunnels.addElement(netInfo);

	// Debug
	if (debug) System.out.println(new StringBuffer().append("     (TunnelRegistry) add, new: ").append(netInfo.getNodeID()).append(", old:").append(oldTunnel == null ? "None" : new StringBuffer().append("").append(oldTunnel.getNodeID()).toString()).toString());

	return oldTunnel;
    }

    /**
     * Removing an ID that is not registered does nothing.
     */
    public synchronized void removeTunnel(long destinationID) {
	NetworkInfo tunnel = null;
	for (int i = 0; i < tunnels.size(); i ++) {
	    tunnel = (NetworkInfo)tunnels.elementAt(i);
	    if (tunnel.getNodeID() == destinationID) {
		// Remove the current tunnel record 
		tunnels.removeElementAt(i);

		// For debugging use
		if (debug) System.out.println(new StringBuffer().append("     (TunnelRegistry) remove: ").append(tunnel.getNodeID()).toString());

		break;
	    }
	}
    }

    public synchronized NetworkInfo getTunnel(long destinationID) {
	NetworkInfo tunnel = null;
	for (int i = 0; i < tunnels.size(); i ++) {
	    tunnel = (NetworkInfo)tunnels.elementAt(i);
	    if (tunnel.getNodeID() == destinationID) {
		return tunnel;
	    }
	}
	// Null means no tunnel is registered for that node ID.
	return null;
    }

    public synchronized int getCount() {
	return tunnels.size();
    }

}
