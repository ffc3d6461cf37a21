/*
 * Holds one static instance that owns a TransmissionManager initialized with the source node ID.
 * start replaces any existing instance and terminates the old one first. stop terminates the
 * instance and clears it. getTransmissionManager dereferences the instance without checking it, so
 * calling it before start or after stop throws NullPointerException.
 */
package lorlelin.communication.oasis.client.a;

import lorlelin.communication.oasis.client.transmission.TransmissionManager;
import lorlelin.communication.oasis.client.transmission.TransmissionManagerImpl;

public class OasisConnectivity {
	private long sourceNodeID = -1;
	private TransmissionManager transmissionManager = null;
	
	private static OasisConnectivity instance = null;
	
	public OasisConnectivity(long sourceNodeIDL) {
		this.sourceNodeID = sourceNodeIDL;
		this.transmissionManager = new TransmissionManagerImpl();
		this.transmissionManager.init(this.sourceNodeID);
	}
	/**
	 * Nulling the manager makes a second terminate call do nothing.
	 */
	public void terminate() {
		if (this.transmissionManager != null) {
			this.transmissionManager.terminate();
			this.transmissionManager = null;
		}
	}
	public static void start(long sourceNodeID) {
		if (OasisConnectivity.instance!=null) {
			OasisConnectivity previous = OasisConnectivity.instance;
			OasisConnectivity.stop(); 
		}
		OasisConnectivity.instance = new OasisConnectivity(sourceNodeID);
	}
	public static void stop() {
		if (OasisConnectivity.instance!=null) {
			OasisConnectivity.instance.terminate();
		}
		OasisConnectivity.instance = null;
	}
	public static TransmissionManager getTransmissionManager() {
		return OasisConnectivity.instance.transmissionManager;
	}
}
