/*
 * Runs a background worker that, after an initial 25-minute wait and then every 5 minutes, checks
 * each registered can for a connection whose ID equals InternalServerManager.connectionID_M. A can
 * without it is recorded in badCanID and its connection is re-added through
 * InternalServerManager.addCanConnection, optionally after removing its secondary connection in
 * DeviceRegistry. A later pass that finds the connection drops the record. When the clogged-stream
 * flag is set, a can's secondary connection is also reset once its confirm-data streams exceed a
 * threshold. Callers obtain the instance with getSingleton and then call start.
 */
package lorlelin.communication.server;

import java.util.HashMap;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.communication.client.p;
import lorlelin.communication.failover.CSPropertyWatchDog;
import lorlelin.communication.internalserver.InternalServerManager;
import lorlelin.util.ThreadUtil;

public class CanWorkaround implements Runnable {
	private static Log logger = LogFactory.getLog(CanWorkaround.class);

	/** CanWorkaround singleton instance */
	private static CanWorkaround singleton = null;

	/** worker thread */
	private Thread thread = null;

	/** used for statistics only */
	private long totalFixedCount = 0;
	/**
	 * Counts cans that were flagged on more than one pass and were later found with the
	 * connection.
	 */
	private long totalMultiTriedSuccess = 0;
	/**
	 * Counts each pass after the first on which an already flagged can still lacks the connection.
	 */
	private long totalMultiTriedFailed = 0;

	/** canId, CanIdInfo */
	HashMap badCanID = new HashMap();

	/**
	 * start worker thread
	 */
	public synchronized void start() {
		// Later calls return here, so each instance starts at most one worker thread.
		if (thread != null)
			return;

		thread = new Thread(this, "CanWorkaround");
		thread.start();
	}

	/**
	 * The method lock stops two threads that call this at the same time from each building an
	 * instance.
	 */
	public static synchronized CanWorkaround getSingleton() {
		if (singleton == null) {
			singleton = new CanWorkaround();
		}
		return singleton;
	}

	// --------------------------------------------------------------------------------
	// work thread run()
	// --------------------------------------------------------------------------------
	public void run() {
		System.out.println(
				"[CanWorkaround] Starting CanWorkaround but wait 20(15+5) min until it is in stablized mode");
		logger.info(
				"Starting CanWorkaround, but wait 30 (25+5) min until it is in stablized mode, runCanIDWorkaround="
						+ CSPropertyWatchDog.runCanIDWorkaround);
		// wait until can connection settles
		ThreadUtil.snore(25 * 60 * 1000); // 25 minutes

		// This loop never exits; each iteration waits five minutes before it does its work.
		while (true) {
			// do work every 5 minutes
			ThreadUtil.snore(5 * 60 * 1000);

			try {
				// The flag is read on every pass, so a change to it shows up on the next cycle.
				if (CSPropertyWatchDog.runCanIDWorkaround == 1) {
					fixCans();
				} else {
					logger.info("CanIDWorkaround disabled");
				}
			} catch (Throwable e) {
				// Catching Throwable, errors included, lets the loop continue after a failed pass
				// instead of ending the worker thread.
				e.printStackTrace();
			}
		}
	}

	private void fixCans() {
		logger.info("====>|>|>|>    CanID Fix worker start fixCans() ");

		// getRegister returns a new Vector holding the register's elements, so this loop walks a
		// snapshot of the register.
		Vector connectionCans = ConnectionCanManager.getConnectionCanManager().getRegister();

		int canID = -88;
		int sizeCanL = connectionCans.size();

		for (int i = 0; i < sizeCanL; i++) {
			ConnectionTable connectionCan = (ConnectionTable) connectionCans.elementAt(i);
			canID = connectionCan.getCanID();
			Integer canIDInteger = new Integer(canID);

			Vector internalConnectionDatas = connectionCan.getConnectionData();

			boolean isWebtopInternalServerFound = false;
			int connectionID = -99;
			int sizeL = internalConnectionDatas.size();
			for (int j = 0; j < sizeL; j++) {
				ConnectionData connectionData = (ConnectionData) internalConnectionDatas
						.elementAt(j);
				// If no entry matches, connectionID ends with the last entry's ID, or stays -99
				// when the can has no connection data.
				connectionID = connectionData.connectionID;

				// Webtop Internal Server (connection ID 2147481674) IS FOUND, RETURN FROM THE
				// LOOP
				if (connectionID == InternalServerManager.connectionID_M) {
					// verify if the canId was fixed
					if (badCanID.containsKey(canIDInteger)) {
						CanIDInfo fixedCanIDInfo = (CanIDInfo) badCanID.get(canIDInteger);
						System.out.println("[CanWorkaround] OK Veify Fixed, canID=" + canID
								+ ", connectionID=" + connectionID + ", # of tried="
								+ fixedCanIDInfo.failedCount);
						logger.debug("OK Verify Fixed, canID=" + canID + ", connectionID="
								+ connectionID + ", # of tried=" + fixedCanIDInfo.failedCount);
						// Example: a can missed on two passes has failedCount 2 and counts as a
						// multi-try success; a can missed only once has count 1 and does not.
						if (fixedCanIDInfo.failedCount > 1) {
							totalMultiTriedSuccess += 1;
						}
						// Removing the entry means a later miss starts a new record with a count
						// of 1.
						badCanID.remove(canIDInteger);
					}

					isWebtopInternalServerFound = true;
					break; // get out from for loop (no need to continue to loop)
				}
			}

			if (!isWebtopInternalServerFound) {
				CanIDInfo canIDInfo;

				// track the can as bad (connectionID holds the last value observed)
				if (badCanID.containsKey(canIDInteger)) {
					// update oldInfo
					canIDInfo = (CanIDInfo) badCanID.get(canIDInteger);
					// Repeated miss for a can that is already recorded: its count goes up and the
					// pass counts as a failed retry.
					canIDInfo.incrementCount();
					totalMultiTriedFailed += 1;
				} else {
					// First miss: the constructor records the last observed connectionID and sets
					// the count to 1.
					canIDInfo = new CanIDInfo(connectionID);
					badCanID.put(canIDInteger, canIDInfo);
				}

				// just stats and for debug
				totalFixedCount += 1;

				System.out.println("[CanWorkaround] BAD PROBLEM, canID=" + canID + ", connectionID="
						+ connectionID);
				logger.warn("BAD BAD, canID=" + canID + ", connectionID=" + connectionID
						+ ", failedCount=" + canIDInfo.failedCount);

				// check status
				boolean isWISConnected = lorlelin.service.device.DeviceRegistry.getDeviceRegistry()
						.isCanConnectionExist(canID);
				logger.debug("WIS Connection exists in Device Manager = " + isWISConnected);

				// The removal runs only when this flag is 1, and always before the add below;
				// isWISConnected is queried again after each step for the debug log.
				if (CSPropertyWatchDog.removeWISConnectionIfNotInCCM == 1) {
					logger.debug("CanWorkaround - removal of secondary connection");

					// remove first
					lorlelin.service.device.DeviceRegistry.getDeviceRegistry().removeSecondaryConnection(
							InternalServerManager.connectionID_M, canID);
					isWISConnected = lorlelin.service.device.DeviceRegistry.getDeviceRegistry()
							.isCanConnectionExist(canID);
					logger.debug("After WIS Connection removal, exists in Device Manager = "
							+ isWISConnected);

				}

				// then add
				boolean status = InternalServerManager.getInternalServerManager()
						.addCanConnection(canID);
				isWISConnected = lorlelin.service.device.DeviceRegistry.getDeviceRegistry()
						.isCanConnectionExist(canID);
				logger.debug("After addCanConnection(), exists in Device Manager = "
						+ isWISConnected);

				logger.debug("return status=" + status + ", connectionCans.size=" + sizeCanL
						+ ", internalConnectionDatas.size=" + sizeL + ", badCanID.size="
						+ badCanID.size());

				logger.debug(" totalMultiTriedSuccess=" + totalMultiTriedSuccess
						+ "\n totalMultiTriedFailed=" + totalMultiTriedFailed
						+ "\n totalFailedCount=" + totalFixedCount);
			}

			// ||||||||||||||||||||||||||||||||||||||||||||||||
			// ALSO handle possibly clogged data stream
			// ||||||||||||||||||||||||||||||||||||||||||||||||

			if (CSPropertyWatchDog.fixCloggedConfirmDataStreams == 1) {
				// This check runs for every can, whether or not the connection was found above.
				p labClient = lorlelin.service.internal.engine.DeviceManager.getDeviceManager()
						.getSecondaryConnection(InternalServerManager.connectionID_M, canID);
				if (labClient != null) {
					lorlelin.communication.client.ConfirmDataManagement cdManagement = labClient.getConfirmDataManagement();
					Vector dataStreams = cdManagement.getDataStreams();
					// Example: with a cloggedThreshold of 10, eleven data streams cause a reset
					// and exactly ten do not.
					if (dataStreams.size() > CSPropertyWatchDog.cloggedThreshold) {
						logger.debug("CanWorkaround - Can Id [" + canID + "]: "
								+ "reseting WIS secondary connection b/c of clogged data streams");

						// The problem is reported only when the server is activated; the reset
						// below happens either way.
						if (lorlelin.communication.server.manage.ActivationState.isActivated()) {
							lorlelin.communication.server.manage.ManageDiagAgent.getInstance()
									.addServerProblem(canID, InternalServerManager.connectionID_M);
						}

						lorlelin.service.device.DeviceRegistry.getDeviceRegistry()
								.removeSecondaryConnection(InternalServerManager.connectionID_M, canID);

						// Removing and then adding creates the secondary connection for this can
						// again.
						InternalServerManager.getInternalServerManager().addCanConnection(canID);
					}
				}
			}

		} // end of for connectionCans
	}

	// --------------------------------------------------------------------------------
	// data structures
	// --------------------------------------------------------------------------------
	/** canID info container class */
	class CanIDInfo {
		private int connectionId = -1;

		/** count tried to fix */
		private long failedCount = 0;

		/** constructor */
		public CanIDInfo(int id) {
			connectionId = id;
			// failedCount starts at 0, so a new record holds its first failure as 1.
			failedCount += 1;
		}

		public void incrementCount() {
			failedCount += 1;
		}
	}
}
