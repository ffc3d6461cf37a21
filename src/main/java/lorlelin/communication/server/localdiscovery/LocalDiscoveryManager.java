/*
 * Acts as the entry point for local discovery. It owns one info manager and one prober manager,
 * and the prober manager is built on top of the info manager so both share state. It filters which
 * clients are given probers and routes probe requests to the prober registered for a can ID. The
 * static isEnabled switch gates both adding clients and probing.
 */
package lorlelin.communication.server.localdiscovery;

import lorlelin.communication.client.p;
import lorlelin.service.device.DeviceRegistry;
import lorlelin.communication.internalserver.InternalServerManager;

public class LocalDiscoveryManager{

	private ConnLocalInfoManager localInfoManager = null;
	private ConnProberManager proberManager = null;
	
	public static boolean isEnabled = true;
	
	private static LocalDiscoveryManager localDiscoveryManager = null;
	
	/**
	 * The shared instance is created on the first call and reused after that.
	 */
	public static LocalDiscoveryManager get() {
		if (localDiscoveryManager == null) {
			localDiscoveryManager = new LocalDiscoveryManager();
		}
		return localDiscoveryManager;
	}
		
	public LocalDiscoveryManager() {
		localInfoManager = new ConnLocalInfoManager();
		proberManager = new ConnProberManager(localInfoManager);
	}
	
	public void terminate() {
		
		localInfoManager.terminate();
		proberManager.terminate();
	}
	
	public ConnLocalInfoManager getLocalInfoManager() {
		return localInfoManager;
	}
	public void addLabClientToListenTo(p labClient) {
		
		if (! isEnabled) return;
		
		if (labClient == null) return;
		
		// the machine's own system root connection is not probed
		if (labClient.userID == InternalServerManager.connectionID_M
				&& labClient.groupID == -2147481674) {
			return;
		}
		
		if (labClient.isPeerToPeerMode()) {
			return;
		}

		proberManager.addLabClient(labClient);
	}
	
	public void probePrimaryConnection(int[] connectionIDs) {
		
		int primaryCanID = DeviceRegistry.getDeviceRegistry().getPrimaryCanID();
		// A negative primary can ID means there is no primary device, so nothing is probed.
		if (primaryCanID < 0) return;
		
		if (connectionIDs == null) return;
		
		for (int i = 0; i < connectionIDs.length; i++) {
			// Each connection ID is probed against the same primary can ID.
			probe(primaryCanID, connectionIDs[i]);
		}
	}
	
	public void probe(int canID, int connectionID) {
		
		if (! isEnabled) return;
		
		ConnProber connProber = proberManager.getConnProber(canID);
		// Requests for a can ID with no registered prober are ignored.
		if (connProber == null) return;
		
		connProber.triggerConnectionEvent(connectionID, canID);		
	}
}
