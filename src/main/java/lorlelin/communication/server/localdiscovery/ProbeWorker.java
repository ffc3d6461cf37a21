/*
 * Runs probing rounds for one destination on a daemon thread. startWorkerThread decides whether a
 * round is needed. runProcess then drops any previous relay channel and peer client, asks the
 * destination for fresh probe information over labClient, starts the LAN and WAN probers, waits
 * for them, and reports the outcome to two analyzers that gate later rounds. isRunning is changed
 * only inside synchronized methods, so one worker runs at most one round at a time. terminate
 * clears keepRunning, which ends the waiting loops.
 */
package lorlelin.communication.server.localdiscovery;

import lorlelin.communication.client.DataPacket;
import lorlelin.communication.client.p;
import lorlelin.communication.client.CommunicationClient;
import lorlelin.communication.oasis.client.a.OasisChannel;
import lorlelin.communication.server.LocalCanAuthManager;
import lorlelin.service.device.DeviceRegistry;
import lorlelin.util.Signaler;
import lorlelin.webTop.client.databaseObject.TableSetManager;

public class ProbeWorker implements Runnable{

	private p labClient = null;
	private LocalConnectionInfo localInfo = null;
	
	private boolean isRunning = false;
	private boolean keepRunning = false;

	private Signaler signaler = null;
	
	private LanProber proberLAN = null;	
	private WanProber proberWAN = null;
	
	private ProbeWorkerAnalyzer analyzerLAN = null;
	private ProbeWorkerAnalyzer analyzerWAN = null;

	private static final int WAIT_TIME_FOR_CURRENT_CONN_TO_REESTABLISH = 20000; //20 seconds
	
	public static boolean enableProberLAN = true;
	public static boolean enableProberWAN = true;
	
	public static boolean defaultUserLimitedStatus = false;
	
	public final static int TIME_OUT_GENERAL_PROBE = 2 * 60000; //2 minutes

	public ProbeWorker(p labClient, LocalConnectionInfo localInfo) {
	
		this.labClient = labClient;
		this.localInfo = localInfo;
		
		proberLAN = new LanProber(labClient.userID, localInfo);
		// The WAN prober is given the LAN prober, so the two are linked.
		proberWAN = new WanProber(labClient, localInfo, proberLAN);
		
		final int MINUTE = 60000;
		// Back-off tables are in milliseconds, for example 3 * 60000 = 180000. The WAN failure
		// table has one more step, ending at 15 minutes, and both analyzers share the success
		// table.
		int[] waittimeBetweenFailforLAN = new int[] {3 * MINUTE, 5 * MINUTE, 5 * MINUTE, 10 * MINUTE};
		int[] waittimeBetweenFailforWAN = new int[] {3 * MINUTE, 5 * MINUTE, 5 * MINUTE, 10 * MINUTE, 15 * MINUTE};
		int[] waittimeBetweenSuccess = new int[] {3 * MINUTE, 5 * MINUTE, 8 * MINUTE, 10 * MINUTE};
		
		analyzerLAN = new ProbeWorkerAnalyzer(waittimeBetweenFailforLAN, waittimeBetweenSuccess);
		analyzerLAN.name = "AnalyzerLAN, dest u:" + localInfo.getUserID() + ", c:" + localInfo.getCanID();
		analyzerWAN = new ProbeWorkerAnalyzer(waittimeBetweenFailforWAN, waittimeBetweenSuccess);
		analyzerWAN.name = "AnalyzerWAN, dest u:" + localInfo.getUserID() + ", c:" + localInfo.getCanID();
				
		signaler = new Signaler();
		keepRunning = true;
	}
	
	public LocalConnectionInfo getLocalInfo() {
		return localInfo;
	}
	
	/**
	 * Clearing keepRunning makes the polling loops in obtainProbeInformation and runProcess exit
	 * at their next check. Both probers are also stopped.
	 */
	public void terminate() {
		signaler.signal();
		signaler.signal();
		signaler.signal();
		keepRunning = false;
		proberLAN.stop();
		proberWAN.stop();
	}
	
	public synchronized void startWorkerThread() {
		
		if (!keepRunning) return;
		if (isRunning) return;
		
		// If a peer path already exists, its identity is recorded as the replacement and no round
		// starts. Otherwise the replacement is reset to (-1, -1) below.
		if (isP2PEstablished(localInfo)) {
			
			p p2pLabClient = localInfo.getEstablishedP2PLabClient();
			
			if (p2pLabClient == null ) {
				// Falls back to the local client from LocalCanAuthManager, which isP2PEstablished
				// checks first.
				p2pLabClient = LocalCanAuthManager.get().getLocalLabClient();
			}
			
			if (p2pLabClient != null) {
				localInfo.setP2PReplacementIdentifier(p2pLabClient.userID, p2pLabClient.canID);
			}
			return;
		} 
		
		localInfo.setP2PReplacementIdentifier(-1, -1);
		
		// If reading the root user's status throws, the static default is used instead.
		boolean userLimitedStatus = defaultUserLimitedStatus;
		try {
			userLimitedStatus = TableSetManager.getRootUserData().getUserStatus().hasLimitedStatus();
		}catch (Throwable t) {
			
		}
		
		// A round starts when LAN probing is allowed, or when WAN probing is allowed and the user
		// is not limited. runProcess checks each analyzer again before starting each prober.
		if ( (enableProberLAN && analyzerLAN.allowProbe()) ||
				
				( enableProberWAN && analyzerWAN.allowProbe() && !userLimitedStatus)) {
			
			System.out.println("Allow Probing: dest " + localInfo.getUserID());
		} else {
			return;
		}
		
		// This is set under the lock before the thread starts, so a second call returns early at
		// the isRunning check. It is reset either by run when the round ends or below if the
		// thread cannot be started.
		isRunning = true;
		
		try {
			Thread thread = new Thread(this, "ProbeWorker");
			thread.setDaemon(true);
			thread.start();
		}catch (Throwable t) {
			isRunning = false;
			t.printStackTrace();
		}
	}
	
	private synchronized void setRunning(boolean running) {
		isRunning = running;
	}
	
	private DataPacket createProbeRequestDataPacket() {
		
		DataPacket datapacket = null;
		
		try {
			datapacket = new DataPacket(localInfo.getUserID(), labClient.userID);
			// The request carries this lab client's user ID and can ID as an int array.
			CommunicationClient.addIntArray(datapacket, 
					829035961, 1, new int[]{labClient.userID, labClient.canID});
			return datapacket;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
	
	public void run() {
		try {
			runProcess();
		}catch (Throwable t) {
			System.out.println("Error in ProbeWorker runProcess: " + t);
		}
		// This runs after any throwable as well, so a failed round never blocks later rounds.
		setRunning(false);
	}
	
	public void runProcess() throws Throwable {
		
		p p2pLabClient = localInfo.getEstablishedP2PLabClient();
		OasisChannel outlet = localInfo.getOutlet();
		
		// Close errors are ignored. The outlet is cleared either way, so the new round starts
		// without the old channel.
		if (outlet != null) {
			
			try {
				outlet.close();
			}catch (Throwable t) {
				
			}
			localInfo.setOutlet(null);
		}
		
		if (p2pLabClient != null) {
			
			// The peer is removed from DeviceRegistry before it is terminated, and the reference
			// is cleared afterwards.
			DeviceRegistry.getDeviceRegistry().removeSecondaryConnection(p2pLabClient.userID, p2pLabClient.canID);
			
			try {
				p2pLabClient.terminate();
			}catch (Throwable t) {
				
			}
			
			localInfo.setEstablishedP2PLabClient(null);
		}
		
		// Arms the flag that obtainProbeInformation waits on. Incoming info clears it through
		// setInfoTimeStamp.
		localInfo.resetShouldProbe();
		
		obtainProbeInformation();
		
		// Both result flags are reset before the probers run. They are read afterwards to judge
		// the round.
		proberLAN.setLANCapable(false);
		proberWAN.setProbeProceed(false);
		
		if (!keepRunning) return;
		// If no information arrived within the polling window, the flag is still set and the round
		// ends without probing or notifying the analyzers.
		if (localInfo.isShouldProbe()) return;
		
		if (enableProberLAN && analyzerLAN.allowProbe()) {
			analyzerLAN.probeBegin();
			proberLAN.start();
		}
		
		if (enableProberWAN && analyzerWAN.allowProbe()) {
			
			boolean userLimitedStatus = defaultUserLimitedStatus;
			try {
				userLimitedStatus = TableSetManager.getRootUserData().getUserStatus().hasLimitedStatus();
			}catch (Throwable t) {
				
			}
			
			// WAN probing needs a known destination node for the outlet; -1 means none is known.
			if (!userLimitedStatus && localInfo.getOutletDestNodeID() != -1) {
				analyzerWAN.probeBegin();
				proberWAN.start();
			}
		}
		
		// Polls once per second until both probers finish or the worker is terminated. Any prober
		// still running is then stopped.
		while (keepRunning && (proberLAN.isRunning() || proberWAN.isRunning())) {
			try {
				Thread.sleep(1 * 1000);
			}catch (Throwable t) {
				
			}
		}
		
		if (proberLAN.isRunning()) {
			proberLAN.stop();
		}
		
		if (proberWAN.isRunning()) {
			proberWAN.stop();
		}
		
		boolean isSuccess = isP2PEstablished(localInfo);
		
		// Success is reported with one code when an outlet is set and another when it is not. On
		// failure, WAN is reported only if its prober proceeded, while LAN is always reported.
		if (isSuccess) {
			
			if (localInfo.getOutlet() != null) {
				analyzerWAN.probeEnd(2001);
				analyzerLAN.probeEnd(2001);
				
			}else {
				analyzerWAN.probeEnd(1001);
				analyzerLAN.probeEnd(1001);
			}
			
		}else {
			
			if (proberWAN.isProbeProceed()) {
				analyzerWAN.probeEnd(3001);
			}
			analyzerLAN.probeEnd(3001);
		}
	
	}
	
	/**
	 * Returns true when the local client lists the destination user as an available group user.
	 * Otherwise it defers to the communication status of the established peer client, and returns
	 * false if there is none.
	 */
	public static boolean isP2PEstablished(LocalConnectionInfo connLocalInfo) {

		int userID = connLocalInfo.getUserID();
		p labClient = LocalCanAuthManager.get().getLocalLabClient();
		if (labClient != null) {
			
			boolean isAvailableInLocalLabclient = labClient.groupUsersRegistry.isGroupUserAvailable(connLocalInfo.getUserID());
			if (isAvailableInLocalLabclient) return true;
		}
		
		labClient = connLocalInfo.getEstablishedP2PLabClient();
		
		if (labClient == null) return false;
		
		return labClient.communicationStatus();
	}
	
	private void obtainProbeInformation() {
		
		if (!keepRunning) return;
		
		if (!localInfo.isShouldProbe()) return;
		
		DataPacket datapacket = createProbeRequestDataPacket();
		if (datapacket == null) return;
		
		long now = System.currentTimeMillis();
		
		// The loop sleeps 500 ms per pass and resends on every tenth pass, roughly every 5
		// seconds. It stops when the flag clears, on termination, or after 50 seconds, which
		// allows about ten sends.
		for (int i = 0; keepRunning; i++) {
			
			if (i % 10 == 0) {
				try {
					labClient.sendDataPacket(datapacket);
					
				}catch (Throwable t) {
					System.out.println("Error in obtainProbeInformation connectionID: " + labClient.userID + " canID: " + labClient.canID);
					t.printStackTrace();
				}
			}
			
			try {
				Thread.sleep(500);
			}catch (Throwable t) {
				
			}
			
			if (!localInfo.isShouldProbe()) break;
			
			if (System.currentTimeMillis() - now > (50 * 1000)) {
				break;
			}
		}

	}

}
