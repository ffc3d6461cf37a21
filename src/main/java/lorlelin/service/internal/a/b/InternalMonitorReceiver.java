/*
 * Runs a monitor that calls one service with a stored input message, either every update period or
 * once per manual request, and pushes each result to its subscribed callers, whether local or
 * remote. start() saves the manager and launches a thread on run(), and run() loops until
 * terminate() clears keepRunning or no subscriber has shown up for a day. Each pass goes
 * executeMonitor() → getMonitoredService() → CallRunner, then distributeResult(), which wraps the
 * reply with monitor metadata and splits delivery between the local monitor caller manager and one
 * remote data packet. Results the service pushes on its own arrive through processUpdateMessage()
 * and take the same distribution path. Fields are shared between the monitor thread and outside
 * callers, so they are read and written through synchronized methods.
 */
package lorlelin.service.internal.a.b;

import java.util.Vector;

import lorlelin.communication.client.DataPacket;
import lorlelin.communication.client.p;
import lorlelin.service.b.Message;
import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.Service;
import lorlelin.service.b.ServiceFactory;
import lorlelin.service.b.UpdateMessageListener;
import lorlelin.service.internal.InternalMessage;
import lorlelin.service.internal.a.MessageEmbedding;
import lorlelin.service.internal.engine.CallRunner;
import lorlelin.service.internal.engine.DeviceManager;
import lorlelin.service.internal.engine.RemoteServiceEncoder;
import lorlelin.service.internal.engine.ReceiveRegistree;
import lorlelin.util.b.IntVector;
import lorlelin.util.b.LongVector;
import lorlelin.service.internal.ServiceConstants;

public class InternalMonitorReceiver implements Runnable, UpdateMessageListener {

	private String monitorName = "Monitor";
	/**
	 * Long.MIN_VALUE marks an ID that has not been assigned yet; for exclusiveControllerID it
	 * means no exclusive controller, and removeCallerID() resets it to this value.
	 */
	private long monitorID = Long.MIN_VALUE;
	private long serviceID = Long.MIN_VALUE;
	private long receiverID = Long.MIN_VALUE;
	/**
	 * Milliseconds between auto-refresh runs; run() uses it both as the sleep target and to
	 * compute the expected next update time.
	 */
	private int updatePeriod = 1000;
	private long exclusiveControllerID = Long.MIN_VALUE;
	private boolean allowOthersToJoinStatus = true;
	private Message inputMessage = null;
	/**
	 * Subscriber IDs kept without duplicates by addCallerID(); the first entry is the caller
	 * identity used when the service is executed.
	 */
	private LongVector callerIDs = new LongVector(5, 5);
	private long monitorRequestID = 0;
	private long creatorDeviceID = 0;

	private boolean autoRefresh = false;
	private boolean keepRunning = true;
	/**
	 * One-shot request flag polled by run() when autoRefresh is off; run() clears it before
	 * executing, so a request set during an execution causes one more run.
	 */
	private boolean performMonitoring = false;// used for mannual monitoring
	/**
	 * Passed to CallRunner.call() as the wait limit in milliseconds.
	 */
	private static final int CALL_TIMEOUT = 20000;// 20 seconds timeout
	private MonitorReceiverManager monitorReceiverManager = null;

	/**
	 * Bound to this receiver in the constructor and stopped with this receiver's ID when the idle
	 * timeout ends the monitor.
	 */
	public InfoUpdater infoUpdater = null;

	/**
	 * idleTimeStamp and isIdle are touched only by the monitor thread in run(), so they are not
	 * synchronized.
	 */
	private long idleTimeStamp = 0;
	private boolean isIdle = false;
	/**
	 * 1 * 24 * 3600 * 1000 = 86,400,000 ms, one day, which still fits in an int.
	 */
	private static final int IDLE_TIME_OUT = 1 * 24 * 3600 * 1000;

	public InternalMonitorReceiver() {
		infoUpdater = new InfoUpdater();
		infoUpdater.init(this);
	}

	public synchronized void setPerformMonitoring(boolean status) {
		performMonitoring = status;
	}

	public synchronized boolean getPerformMonitoring() {
		return performMonitoring;
	}

	public synchronized long getMonitorRequestID() {
		return monitorRequestID;
	}

	public synchronized long getCreatorDeviceID() {
		return creatorDeviceID;
	}

	private synchronized boolean getKeepRunning() {
		return keepRunning;
	}

	public synchronized void setMonitorCreationInfo(long creatorDeviceIDL, long monitorRequestIDL) {
		creatorDeviceID = creatorDeviceIDL;
		monitorRequestID = monitorRequestIDL;
	}

	public synchronized boolean getAutoRefresh() {
		return autoRefresh;
	}

	public synchronized void setMonitorID(long monitorIDL) {
		monitorID = monitorIDL;
	}

	public synchronized void setReceicerID(long receiverIDL) {
		receiverID = receiverIDL;
	}

	/**
	 * Rejects a null or empty name, and auto-refresh with a period below 1, returning false and
	 * changing nothing; for example autoRefresh true with period 0 is refused, while autoRefresh
	 * false with period 0 is accepted.
	 */
	public synchronized boolean setMonitorInfo(String monitorNameL, long serviceIDL, int updatePeriodL,
			boolean allowOthersToJoinStatusL, long exclusiveControllerIDL, boolean autoRefreshL, Message inputMessageL) {
		if (monitorNameL == null) {
			return false;
		}

		if (monitorNameL.length() == 0) {
			return false;
		}

		if (autoRefreshL == true && updatePeriodL < 1) {
			return false;
		}

		monitorName = monitorNameL;
		serviceID = serviceIDL;
		updatePeriod = updatePeriodL;
		allowOthersToJoinStatus = allowOthersToJoinStatusL;
		exclusiveControllerID = exclusiveControllerIDL;

		autoRefresh = autoRefreshL;

		// A null message keeps the previously stored input message instead of clearing it.
		if (inputMessageL != null) {
			inputMessage = inputMessageL;
		}

		System.out.println("setMonitorInfo  setMonitorInfo setMonitorInfo setMonitorInfo #####");

		return true;
	}

	public synchronized long getMonitorID() {
		return monitorID;
	}

	/******************************************************************************************************************
	 * Return monitor name.
	 ******************************************************************************************************************/
	public synchronized String getMonitorName() {
		return monitorName;
	}

	public synchronized long[] getCallerIDs() {
		return callerIDs.getArray();
	}

	public synchronized long getReceiverID() {
		return receiverID;
	}

	public synchronized long getServiceID() {
		return serviceID;
	}

	public synchronized Message getInputMessage() {
		return inputMessage;
	}

	public synchronized int getUpdatePeriod() {
		return updatePeriod;
	}

	public synchronized long getExclusiveController() {
		return exclusiveControllerID;
	}

	public synchronized void setExclusiveController(long xCtrler) {
		exclusiveControllerID = xCtrler;
	}

	public synchronized boolean getAllowOthersToJoinStatus() {
		return allowOthersToJoinStatus;
	}

	public synchronized void setAllowOthersToJoinStatus(boolean status) {
		allowOthersToJoinStatus = status;
	}

	/**
	 * Adding an ID that is already present does nothing, so each caller appears at most once.
	 */
	public synchronized void addCallerID(long callerID) {
		if (getCallerIDIndex(callerID) == -1) {
			callerIDs.addElement(new Long(callerID));
		}
	}

	public synchronized int getCallerIDCount() {
		return callerIDs.size();
	}

	/**
	 * When the leaving caller held exclusive control, control is released; when the last caller
	 * leaves, joining is opened again so the next subscriber is not locked out.
	 */
	public synchronized void removeCallerID(long callerID) {
		if (exclusiveControllerID == callerID) {
			exclusiveControllerID = Long.MIN_VALUE;
		}

		int index = getCallerIDIndex(callerID);
		if (index != -1) {
			callerIDs.removeElementAt(index);
		}

		if (callerIDs.size() == 0) {
			allowOthersToJoinStatus = true;
		}
	}

	/**
	 * Linear scan that returns the first matching position, or -1 when the ID is absent.
	 */
	private synchronized int getCallerIDIndex(long callerID) {
		for (int i = 0; i < callerIDs.size(); i++) {
			if (callerIDs.getLong(i) == callerID) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a fresh InternalMessage with the same message ID, parameter types and parameter
	 * values as inputMessage, so each service gets its own message object while the value objects
	 * themselves are shared. A null or non-InternalMessage input throws inside the try, is logged,
	 * and yields null.
	 */
	private synchronized Service getMonitoredService(long callerID) {
		try {
			InternalMessage iMessage = (InternalMessage) inputMessage;

			// get the message
			InternalMessage resultMessage = new InternalMessage(0);

			// set message ID
			resultMessage.setMessageID(iMessage.getMessageID());

			// set data type
			IntVector dataTypes = iMessage.getParamTypes();
			IntVector resultDataTypes = resultMessage.getParamTypes();

			for (int i = 0; i < dataTypes.size(); i++) {
				resultDataTypes.addElement(dataTypes.elementAt(i));
			}

			// set data value
			Vector dataValues = iMessage.getParamValues();
			Vector resultDataValues = resultMessage.getParamValues();

			for (int i = 0; i < dataValues.size(); i++) {
				resultDataValues.addElement(dataValues.elementAt(i));
			}

			// set service with the message
			Service service = ServiceFactory.createService(callerID, serviceID, resultMessage);

			// set auto update call listener
			service.setUpdateMessageListener(this);

			return service;
		} catch (Exception e) {
			System.out.println("Error in getMonitoredService::: " + e);
		}

		return null;
	}

	// start
	public void start(MonitorReceiverManager monitorReceiverManagerL) throws Exception {
		// set monitor manager
		monitorReceiverManager = monitorReceiverManagerL;

		// start thread
		new Thread(this, "InternalMonitorReceiver").start();
	}

	/**
	 * Returns a new vector holding every caller ID in order, taken under the lock so callers can
	 * iterate it while IDs are added or removed.
	 */
	private synchronized LongVector getUnrestrictedCallerIDs() {
		LongVector result = new LongVector(3, 3);

		for (int i = 0; i < callerIDs.size(); i++) {
			try {
				long callerID = callerIDs.getLong(i);
				result.addElement(new Long(callerID));
			} catch (Exception e) {
				System.out.println("Error in cheking SecurityChecker in monitor receiver: " + e);
			}
		}

		return result;
	}

	/*****************************************************************************************************************
	 * Execute monitoring.
	 *****************************************************************************************************************/
	private Message executeMonitor() {

		try {
			// With no callers there is nobody to act as caller or receive data, so null is
			// returned; any other failure falls through to the exception message below.
			LongVector unRestictedCallers = getUnrestrictedCallerIDs();
			if (unRestictedCallers.size() == 0) {
				return null;
			}

			Service service = getMonitoredService(unRestictedCallers.getLong(0));
			if (service != null) {
				// call the monitored service
				System.out.println("Execute monitor executeMonitor ()()()()()()()()() => : ");

				CallRunner callRunner = new CallRunner();

				callRunner.setThreadPoolName("GENERAL_SERVICE_THREAD_POOL_M100");
				// The single receiverID is the only target, so only the first reply slot is read.
				Message[] returnMessage = callRunner.call(service, new long[] { receiverID },
						CALL_TIMEOUT);

				return returnMessage[0];
			}
		} catch (Exception e) {
			System.out.println("Error in executing monitor: " + e);
		}

		// If anything goes wrong, return exception message.
		Message message = MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_NULL_MESSAGE);
		message.addParameterString("Null message was returned in monitor");
		return message;
	}

	/*****************************************************************************************************************
	 * Stop monitoring.
	 *****************************************************************************************************************/
	public synchronized void terminate() throws Exception {
		// Only lowers the flag; the loop notices it on its next check, at most one sleep slice
		// (251, 500 or 200 ms) later.
		keepRunning = false;
	}

	/*****************************************************************************************************************
	 * Monitor loop: runs until terminated or idle for too long.
	 *****************************************************************************************************************/
	public void run() {
		// if this monitor is not auto-refreshable and only update
		// when external services has new data to report
		if (!autoRefresh) {
			// A non-auto-refresh monitor runs once shortly after start so subscribers get initial
			// data; with no callers yet executeMonitor() returns null and nothing is sent.
			try {
				// sleep a little
				Thread.sleep(888);

				// execute monitor
				Message result = executeMonitor();

				// if there is a result, send it to all callers who wants the result of this monitor
				if (result != null) {
					distributeResult(result, System.currentTimeMillis(), -1);
				}
			} catch (Exception e) {
				System.out.println("Error in start with non-auto refresh: " + e);
			}
		}

		while (getKeepRunning()) {
			try {
				// if there is no caller to request this monitor
				// then terminate once the idle time out has passed
				if (isAnySubcriberExist() == false) {
					// if this is the first time, set flag accordingly
					if (isIdle == true) {
						// The first pass without subscribers only records the time; later passes
						// terminate once more than IDLE_TIME_OUT has passed. A subscriber
						// appearing clears isIdle, so the timer restarts from zero.
						if ((System.currentTimeMillis() - idleTimeStamp) > IDLE_TIME_OUT) {
							// terminate
							System.out.println("MONITOR HAS BEEN IDLE FOR TOO LONG TERMINATE !!!: " + monitorID
									+ ":" + this.receiverID);
							terminate();
							// Runs after terminate(), so the loop ends on its next check right
							// after the info updater is stopped.
							infoUpdater.stop(this.receiverID);
						}
					} else {
						isIdle = true;
						idleTimeStamp = System.currentTimeMillis();
					}

					// sleep for half a second
					Thread.sleep(500);

					// jump back to beginning
					continue;
				}

				// ok, set the idle flag
				isIdle = false;

				// auto run
				if (getAutoRefresh()) {
					// Elapsed execution time is subtracted from the period: with updatePeriod 1000
					// and a 300 ms call, sleepTime is 700; with a 900 ms call it is 100, raised to
					// the 250 ms floor.
					long startTime = System.currentTimeMillis();

					// execute monitor
					Message result = executeMonitor();
					// A null result means there were no callers, so the loop backs off 888 ms
					// instead of distributing.
					if (result == null) {
						Thread.sleep(888);
					} else {
						// The expected next update time is now plus updatePeriod, telling
						// receivers when the next refresh should arrive.
						distributeResult(result, System.currentTimeMillis(), System.currentTimeMillis()
								+ updatePeriod);
					}

					// wait out the rest of the update period, at least 250 millis
					long sleepTime = updatePeriod - (System.currentTimeMillis() - startTime);
					if (sleepTime < 250) {
						sleepTime = 250;
					}

					startTime = System.currentTimeMillis();
					// sleep
					while (System.currentTimeMillis() - startTime < sleepTime && getAutoRefresh() && getKeepRunning()) {
						Thread.sleep(251);
					}

					System.out.println("Execute monitor...20: " + (System.currentTimeMillis() - startTime));
				}
				// service manually issue
				// perform monitoring once and then go back wait
				else {
					// Manual mode: execute only when a request flag was set, then poll again every
					// 200 ms.
					boolean doIt = getPerformMonitoring();
					// reset the flag first, then start working
					if (doIt) {

						setPerformMonitoring(false);

						// execute monitor
						Message result = executeMonitor();
						// if there is a result, send it to all callers who
						// wants
						// the result of this monitor
						if (result != null) {
							distributeResult(result, System.currentTimeMillis(), -1);
						}
					}

					// Polling interval for manual requests and for switching back to auto-refresh.
					Thread.sleep(200);
				}
			} catch (Exception e) {
				System.out.println("Error in monitor execution: " + receiverID + ":" + serviceID + ":" + e);
			}
		}

		System.out.println("MONITOR STOP STOP STOP STOP ==========================>");
	}

	/**
	 * A caller counts as present if its device is known locally, or, while the lab client exists
	 * and reports an active connection, if its remote connection ID belongs to an available group
	 * user. It relies on start() having set monitorReceiverManager.
	 */
	private synchronized boolean isAnySubcriberExist() {
		DeviceManager deviceManager = DeviceManager.getDeviceManager();

		for (int i = 0; i < callerIDs.size(); i++) {
			if (deviceManager.isDeviceExist(callerIDs.getLong(i)) == true) {
				return true;
			}

			if (monitorReceiverManager.getLabClient() != null && monitorReceiverManager.getLabClient().communicationStatus()) {
				// remote device
				int remoteConnectionID = deviceManager.getRemoteConnectionID(callerIDs.getLong(i));
				if (monitorReceiverManager.getLabClient().groupUsersRegistry.isGroupUserAvailable(remoteConnectionID)) {
					return true;
				}
			}
		}

		return false;
	}

	/*****************************************************************************************************************
	 * Distribute the result to all callers.
	 *****************************************************************************************************************/
	private synchronized void distributeResult(Message message, long timeStamp, long expectedNextUpdateTime) {

		// Receivers read the output by position: monitorID, timestamp, expected next update time
		// (-1 when none is scheduled), serviceID, then the embedded service reply.
		Message result = MessageFactory.createOutputMessage(ServiceConstants.MESSAGE_ID_OUTPUT_MONITOR_DATA);

		// add parameters
		result.addParameterLong(monitorID);
		result.addParameterLong(timeStamp);
		result.addParameterLong(expectedNextUpdateTime);
		result.addParameterLong(serviceID);

		// embed this message
		MessageEmbedding.embedMessage(result, message);

		// real distribution
		DeviceManager deviceManager = DeviceManager.getDeviceManager();

		LongVector remoteDeviceIDs = new LongVector(3, 3);
		LongVector remoteConnectionIDs = new LongVector(3, 3);
		long remoteConnectionID = -1;
		boolean distributeLocally = false;

		// Callers whose device is known locally are delivered to locally; others are remote only
		// if a connection ID other than -1 exists, and callers matching neither are skipped for
		// this result.
		LongVector unRestictedCallers = getUnrestrictedCallerIDs();
		for (int i = 0; i < unRestictedCallers.size(); i++) {
			// local device
			if (deviceManager.isDeviceExist(unRestictedCallers.getLong(i)) == true) {
				distributeLocally = true;
			} else {
				// remote device
				remoteConnectionID = deviceManager
						.getRemoteConnectionID(unRestictedCallers.getLong(i));
				if (remoteConnectionID != -1) {
					remoteDeviceIDs.addElement(unRestictedCallers.elementAt(i));
					remoteConnectionIDs.addElement(new Long(remoteConnectionID));
				}
			}
		}

		// distribute to remote devices
		if (remoteDeviceIDs.size() > 0) {
			// distribute
			distributeRemote(ServiceConstants.SERVICE_ID_MONITOR_DATA, result, remoteConnectionIDs,
					remoteDeviceIDs);
		}

		// distribute to local devices
		if (distributeLocally) {
			// One local delivery call covers all local callers, however many there are.
			DeviceManager.getDeviceManager().getMonitorCallerManager().receiveMonitorData(
					receiverID, ServiceConstants.SERVICE_ID_MONITOR_DATA, result);
		}
	}

	/******************************************************************************************************************
	 * Distribute result to remote device.
	 ******************************************************************************************************************/
	private void distributeRemote(long monitorServiceID, Message message,
			LongVector remoteConnectionIDs, LongVector remoteDeviceIDs) {
		// All remote connections receive a single encoded packet; encoding or sending errors are
		// only logged, and nothing is sent when the lab client is null or encoding returns null.
		try {
			p labClient = monitorReceiverManager.getLabClient();

			if (labClient != null) {
				// send to all remote callers
				long[] monitorCallManagerDeviceID = new long[1];
				// Fixed value placed as the single destination device ID in the encoded packet.
				monitorCallManagerDeviceID[0] = -1001L;

				DataPacket dataPacket = RemoteServiceEncoder.encode(labClient.userID,
						remoteConnectionIDs.getArray(), monitorCallManagerDeviceID, receiverID,
						monitorServiceID, (InternalMessage) message, Integer.MIN_VALUE, false,
						-1, -1, Long.MIN_VALUE, monitorID);

				// send
				if (dataPacket != null) {
					labClient.sendDataPacket(dataPacket);

					// for debugging
					System.out.println("InternalMonitorReceiver.distributeRemote Sent monitorID="
							+ monitorID + " size=" + remoteConnectionIDs.size());
				}
			}
		} catch (Exception e) {
			System
					.out.println("Error in distributeRemote by monitor receiver: " + e);
		}
	}

	/***************************************************************************************************************
	 * After service completion, this message is returned, we may then distribute
	 * this message.
	 **************************************************************************************************************/
	public void processUpdateMessage(Message message, long receiverDeviceID) {
		// Called from the service's thread rather than the monitor thread; distributeResult() is
		// synchronized, so these pushes and the loop's own results do not interleave. No next
		// update is scheduled, hence -1.
		distributeResult(message, System.currentTimeMillis(), -1);
	}

	/**
	 * Handles only monitor info confirmations that carry this monitor's ID in parameter 0;
	 * parameter 2 is the version and parameter 3 the confirming device IDs, which are handed to
	 * infoUpdater.
	 */
	public void receiveMonitorMessage(ReceiveRegistree serviceReceiveRegistree) {
		// type
		if (serviceReceiveRegistree.getServiceID() == ServiceConstants.SERVICE_ID_MONITOR_INFO_CONFIRM) {
			// get message
			Message message = serviceReceiveRegistree.getMessage();

			// monitorID
			long monitorIDL = message.getParameterLong(0);

			// check ID
			if (this.monitorID != monitorIDL) {
				return;
			}

			// get receiverID
			long receiverIDL = message.getParameterLong(1);

			// get version code
			long version = message.getParameterLong(2);

			// get deviceIDs
			long[] deviceIDsL = message.getParameterLongArray(3);

			// assign this response
			infoUpdater.updateVersionConfirmation(deviceIDsL, version);
		}
	}
}
