/*
 * Keeps a table of peer-to-peer routes to remote devices, rebuilt from the latest device
 * connection snapshot and the latest local connection snapshot. Each listener callback stores its
 * snapshot and calls runNow, which bumps a hit counter and starts a pool task when none exists or
 * the last one has terminated. That task's run loop reruns analysisRoute once a second while hits
 * keep arriving, and stops itself on the first pass that finds none. All shared fields are read
 * and written under this object's lock, and getP2PRouteCanID answers lookups from the last built
 * table.
 */
package lorlelin.service.internal.engine.a;

import java.util.Vector;

import lorlelin.communication.server.localdiscovery.LocalConnectionInfo;
import lorlelin.communication.server.localdiscovery.LocalDiscoveryManager;
import lorlelin.communication.server.localdiscovery.ConnLocalInfoListener;
import lorlelin.service.device.DeviceRegistry;
import lorlelin.service.device.RemoteDeviceConnectionListener;
import lorlelin.util.threadpool.ThreadBuffer;
import lorlelin.util.threadpool.ThreadTarget;

// monitor the peer to peer routes
public class P2PRouteMonitor implements Runnable, ConnLocalInfoListener, RemoteDeviceConnectionListener {
	private static P2PRouteMonitor instance = null;
	private ThreadTarget target = null;
	/**
	 * Number of snapshots received since run last read it; getTargetHitCount returns it and resets
	 * it to zero, so a burst of three updates during one sleep yields a single analysis pass.
	 */
	private int targetHitCount = 0;
	
	private lorlelin.service.device.RemoteDeviceConnectionInfo[] deviceConnectionInfos = null;
	private LocalConnectionInfo[] connLocalInfos = null;
	private Vector routes = null;
		
	public static P2PRouteMonitor get() {
		if (instance == null)
			instance = new P2PRouteMonitor();
		return instance;
	}
	
	public P2PRouteMonitor() {
		DeviceRegistry.getDeviceRegistry().addRemoteDeviceConnectionListener(this);
		LocalDiscoveryManager.get().getLocalInfoManager().setListener(this);
		routes = new Vector();
	}
	
	public void terminate() {
		if (target != null)
			target.terminate();
	}
	
	/**
	 * Both callbacks replace the whole stored array rather than merging, so each analysis sees
	 * only the newest snapshot from each source.
	 */
	public void receiveRemoteDeviceConnectionInfo(lorlelin.service.device.RemoteDeviceConnectionInfo[] info) {
		setDeviceConnectionInfos(info);
		runNow();
	}
	private synchronized void setDeviceConnectionInfos(lorlelin.service.device.RemoteDeviceConnectionInfo[] deviceConnectionInfos) {
		this.deviceConnectionInfos = deviceConnectionInfos;
	}
	
	public void receiveConnLocalInfo(LocalConnectionInfo[] connLocalInfos) {
		setConnLocalInfos(connLocalInfos);
		runNow();
	}
	private synchronized void setConnLocalInfos(LocalConnectionInfo[] connLocalInfos) {
		this.connLocalInfos = connLocalInfos;
	}
	
	/**
	 * Starts a new task only when there is none or the previous one has terminated; otherwise the
	 * running loop picks up the incremented count on its next pass.
	 */
	private synchronized void runNow() {
		targetHitCount++;
		if (target == null) {
			target = ThreadBuffer.get().execute("GENERAL_SERVICE_THREAD_POOL_M100", this, -1); 
			return;
		} 
		if (target.isTerminated()) {
			target = ThreadBuffer.get().execute("GENERAL_SERVICE_THREAD_POOL_M100", this, -1);
			return;
		}
	}
	
	private synchronized int getTargetHitCount() {
		int num = targetHitCount;
		targetHitCount = 0;
		return num;
	}
	
	private synchronized ThreadTarget getTarget() {
		return target;
	}
	
	private synchronized void print() {
		System.out.println("Route Monitor: ");
		if (deviceConnectionInfos != null) {
			System.out.println("p2pRM, deviceConnectionInfos size: " + deviceConnectionInfos.length);
			lorlelin.service.device.RemoteDeviceConnectionInfo info = null;
			for (int i=0; i<deviceConnectionInfos.length; i++) {
				info = deviceConnectionInfos[i];
				System.out.println("p2pRM, deviceCI canID: " + info.canID 
						+ ", connID: " + info.connectionID 
						+ ", devID: " + info.deviceID
						+ ", stat: " + info.connectionStatus);
			}
		}
		
		if (connLocalInfos != null) {
			System.out.println("p2pRM, connLocalInfos size: " 
					+ connLocalInfos.length); 
			LocalConnectionInfo info = null;
			int[] p2pRep = null;
			for (int i=0; i<connLocalInfos.length; i++) {
				info = connLocalInfos[i];
				p2pRep = info.getP2PReplacementIdentifier();
				System.out.println("p2pRM, connLI canID: " + info.getCanID() 
						+ ", connID: " + info.getUserID()
						+ ", RcanID: " + p2pRep[1]
						+ ", RconnID: " + p2pRep[0]);
			}
		}
		
		if (routes != null) {
			System.out.println("p2pRM, routes size: " 
					+ routes.size());
			Route route = null;
			for (int i=0; i<routes.size(); i++) {
				route = (Route)routes.elementAt(i);
				System.out.println("p2pRM, routes deviceID: " 
						+ route.deviceID
						+ ", canID: " + route.routeCanID);
			}
		}
	}
	
	// returns the CAN ID of the P2P route to the device, or -1 if there is none
	public synchronized int getP2PRouteCanID(long deviceID) {
		// If several routes share a device ID, the first one added wins.
		Route route = null;
		for (int i=0; i<routes.size(); i++) {
			route = (Route)routes.elementAt(i);
			if (route.deviceID == deviceID) {
				return route.routeCanID;
			}
		}
		return -1;
	}
	
	// run it in the thread pool
	private synchronized void analysisRoute() {
		if (connLocalInfos == null || deviceConnectionInfos == null)
			return;
		
		Vector result = new Vector();
		
		LocalConnectionInfo localInfo = null;
		lorlelin.service.device.RemoteDeviceConnectionInfo deviceInfo = null;
		int[] p2pReplacementIDs = null;
		
		for (int i=0; i<connLocalInfos.length; i++) {
			localInfo = connLocalInfos[i];
			p2pReplacementIDs = localInfo.getP2PReplacementIdentifier();
			// Only local entries whose replacement identifier has both parts set (not -1) can
			// yield a route.
			if (p2pReplacementIDs[0] != -1 && p2pReplacementIDs[1] != -1) {
				for (int j=0; j<deviceConnectionInfos.length; j++) {
					deviceInfo = deviceConnectionInfos[j];
					// Example: a local entry with user ID 5, CAN ID 2 and replacement {7, 9},
					// matched by a device entry with connection ID 5, CAN ID 2 and device ID 100,
					// gives Route(100, 9).
					if (deviceInfo.connectionID == localInfo.getUserID() 
							&& deviceInfo.canID == localInfo.getCanID() ) {
						// found a route
						result.addElement(new Route(deviceInfo.deviceID, p2pReplacementIDs[1]));
					}
				}
			}
		}
		this.routes = result;
	}
	
	
	
	
	public void run() {
		while (true) {
			try {
				synchronized (this) {
					// Checking the count and terminating happen under one lock, so a runNow cannot
					// increment between the zero check and the exit.
					if (getTargetHitCount() <= 0) {
						ThreadTarget current = this.getTarget();
						if (current != null) {
							current.terminate();
						}
						break;
					}
				}
				analysisRoute();
			} catch (Throwable t) {
				System.out.println("Error in P2PRouteMonitor: " + t);
				t.printStackTrace();
			}
			try {
				// The one-second pause lets updates pile up so they are handled by one pass.
				Thread.sleep(1 * 1000);
			} catch (Throwable t) {
				// do nothing
			}
		}	
	}
	
	private class Route {
		private long deviceID = -1;
		private int routeCanID = -1;
		
		private Route(long devideID, int routeCanID) {
			this.deviceID = devideID;
			this.routeCanID = routeCanID;
		}
	}
	
}
