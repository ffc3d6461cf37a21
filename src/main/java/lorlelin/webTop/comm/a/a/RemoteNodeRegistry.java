/*
 * Maps device IDs to internal device IDs through two LongVectors kept index-aligned, shared
 * through a lazily created single instance. add replaces the internal ID of a known device instead
 * of adding a duplicate. remove drops both entries at the same index. getInternalDeviceID returns
 * Long.MIN_VALUE for an unknown device.
 */
package lorlelin.webTop.comm.a.a;

import lorlelin.util.b.LongVector;

public class RemoteNodeRegistry {
	LongVector deviceIDs = new LongVector(5, 5);
	LongVector internalDeviceIDs = new LongVector(5, 5);

	private static RemoteNodeRegistry remoteNodeRegistry_m = null;

	public static RemoteNodeRegistry getRemoteNodeRegistry(){
		if ( remoteNodeRegistry_m == null) {
			remoteNodeRegistry_m = new RemoteNodeRegistry();
		}

		return remoteNodeRegistry_m;
	}

	public synchronized void add(long deviceID, long internalDeviceID) {
		for (int i = 0; i < deviceIDs.size(); i++) {
			if (((Long) deviceIDs.elementAt(i)).longValue() == deviceID) {
				internalDeviceIDs.setElementAt(new Long(internalDeviceID), i);
				return;
			}
		}

		deviceIDs.addElement(new Long(deviceID));
		internalDeviceIDs.addElement(new Long(internalDeviceID));
	}

	public synchronized void remove(long deviceID) {
		for (int i = 0; i < deviceIDs.size(); i++) {
			if (((Long) deviceIDs.elementAt(i)).longValue() == deviceID) {
				deviceIDs.removeElementAt(i);
				internalDeviceIDs.removeElementAt(i);
				return;
			}
		}
	}

	public synchronized long getInternalDeviceID(long deviceID) {
		for (int i = 0; i < deviceIDs.size(); i++) {
			if (((Long) deviceIDs.elementAt(i)).longValue() == deviceID) {
				return (Long) (internalDeviceIDs.elementAt(i));
			}
		}

		// Sentinel for a device ID that was never added or has since been removed.
		return Long.MIN_VALUE;
	}
}
