package lorlelin.communication.server;

import java.util.Vector;

/**
 * Keeps the register of ConnectionCans and runs a thread that monitors them.
 */
public class ConnectionCanManager implements Runnable {
	/**
	 * Variable Declarations
	 */
	/**
	 * Register of ConnectionCans
	 */
	private Vector canRegister_M = null;

	private static final int DEFAULT_MAX_CONNECTION_NUMBER_PER_CAN = 1024;
	private static final int INTERNVAL_MONITORING = 6000;
	private static final int INTERNVAL_DISPLAY_CONNECTIONS = 120000;
	public static boolean doDisplayConnections = true;
	/**
	 * Flag: keeps the "ConnectionCanManager" monitoring thread running.
	 */
	private boolean keepRunning = false;

	private static ConnectionCanManager connectionCanManager_M = null;

	private boolean isLocalConnectionServer = false;

	/**
	 * Static Methods
	 */
	public static ConnectionCanManager getConnectionCanManager() {
		if (connectionCanManager_M == null) {
			connectionCanManager_M = new ConnectionCanManager();
			connectionCanManager_M.init();
		}

		return connectionCanManager_M;
	}

	/**
	 * This returns a snapshot copy, so callers can iterate without holding this lock while
	 * monitor() removes entries.
	 */
	public synchronized Vector getRegister() {
		Vector result = new Vector(canRegister_M.size());
		for (int i = 0; i < canRegister_M.size(); i++) {
			result.addElement(canRegister_M.elementAt(i));
		}
		return result;
	}

	public void setLocalConnectionServer(boolean localConnectionServer) {
		isLocalConnectionServer = localConnectionServer;
	}

	/**
	 * Main Methods
	 */
	protected void init() {
		// clear structure
		terminate();
		// reset flag
		keepRunning = true;

		new Thread(this, "ConnectionCanManager").start();

		canRegister_M = new Vector(8, 8);
	}

	protected void terminate() {
		keepRunning = false;
		// short term terminate.
		if (canRegister_M != null) {
			for (int i = 0; i < canRegister_M.size(); i++) {
				((ConnectionTable) canRegister_M.elementAt(i)).terminate();
			}

			canRegister_M.removeAllElements();

			canRegister_M = null;
		}
	}

	protected ConnectionTable getOrAddConnectionCan(int canID) throws Exception {
		return getOrAddConnectionCan(canID, DEFAULT_MAX_CONNECTION_NUMBER_PER_CAN);
	}

	/**
	 * Can either return an existing one or create one.
	 */
	protected synchronized ConnectionTable getOrAddConnectionCan(int canID, int maxConnectionNumber)
			throws Exception {

		// Negative can IDs are accepted only on a local connection server. Otherwise null is
		// returned, so callers must handle null.
		if (!isLocalConnectionServer && canID < 0) {
			return null;
		}

		ConnectionTable connectionCan = null;

		// IDs stay unique in the register because a can is only added after a failed lookup under
		// the same lock.
		for (int i = 0; i < canRegister_M.size(); i++) {
			connectionCan = (ConnectionTable) canRegister_M.elementAt(i);

			if (connectionCan.getCanID() == canID) {
				return connectionCan;
			}
		}

		// Can NOT find an existing one, create one!!!

		connectionCan = new ConnectionTable();

		// init runs before the can is stored. If it throws, nothing is registered.
		connectionCan.init(canID, maxConnectionNumber);

		// Store it.
		canRegister_M.addElement(connectionCan);

		return connectionCan;

	}

	/**
	 * The monitoring/sampling thread
	 */
	public void run() {
		long now1 = System.currentTimeMillis(); // for displaying
		long now2 = now1; // for monitoring
		// The loop wakes every 888 ms and intervals are compared strictly. Monitoring therefore
		// runs after about 7 sleeps (6216 ms), and the display after about 136 sleeps (120768 ms).
		while (keepRunning) {

			try {
				if (System.currentTimeMillis() - now1 > INTERNVAL_DISPLAY_CONNECTIONS) {
					// display
					if (doDisplayConnections) {
						displayConnection();
					}
					// set the now1
					now1 = System.currentTimeMillis();
				}

				// the monitoring interval does not need to be exact.
				if (System.currentTimeMillis() - now2 > INTERNVAL_MONITORING) {
					// monitor
					monitor();
					now2 = System.currentTimeMillis();
				}

				Thread.sleep(888);
			} // END-try
			catch (Exception e) {
				System.out.println("Error in ConnectionCanManager monitor thread: " + e);
				e.printStackTrace();
			}
		} // END-while
	} // END- run

	private synchronized void displayConnection() {
		ConnectionTable connectionCan = null;
		ConnectionData connData = null;
		long totRec = 0;
		long totSent = 0;
		boolean isDisplay = false;
		Vector result = null;
		for (int i = 0; i < canRegister_M.size(); i++) {
			connectionCan = (ConnectionTable) canRegister_M.elementAt(i);
			Vector connectionDatas = connectionCan.getConnectionData();
			Vector data = new Vector(connectionDatas.size() + 1);
			data.addElement(connectionCan);
			for (int j = 0; j < connectionDatas.size(); j++) {
				connData = (ConnectionData) connectionDatas.elementAt(j);
				data.addElement(connData);
				// The display is skipped entirely while every connection has zero bytes received
				// and sent.
				if (!isDisplay) { // display only if there is at least one is different than 0.
					if ((connData.receiveBytes > 0) || (connData.sentBytes > 0)) {
						isDisplay = true;
					}
				}
			} // inner-for
			if (result == null) {
				result = new Vector();
			}
			result.addElement(data);
		} // outer-for

		if (!isDisplay) {
			return;
		} // else continue

		System.out.println("Can Manager Connection Display");
		System.out.println("Total Number of Cans: " + canRegister_M.size());

		// result is non-null here, because isDisplay can only become true after at least one can
		// was added to result.
		for (int i = 0; i < result.size(); i++) {

			Vector data = (Vector) result.elementAt(i);

			for (int j = 0; j < data.size(); j++) {

				if (j == 0) {
					connectionCan = (ConnectionTable) data.elementAt(j);
					System.out.println("  -- CanID: " + connectionCan.getCanID()
							+ "    num of Conns: " + (data.size() - 1));
				} else {
					connData = (ConnectionData) data.elementAt(j);
					// Rate is bytes divided by interval in integer division, so 50000 bytes over
					// an interval of 10 prints 5000. An interval of 0 or less prints 0 instead of
					// dividing.
					System.out.println("      -- ConnIDs: " + connData.connectionID + " rTot:"
							+ connData.receiveBytes + " rRte:"
							+ ((connData.receiveInterval <= 0) ? 0
									: (connData.receiveBytes / connData.receiveInterval))
							+ " sTot:" + connData.sentBytes + " sRte:"
							+ ((connData.sentInterval <= 0) ? 0
									: (connData.sentBytes / connData.sentInterval))
							+ ((connData.communicationMode == 4) ? " - O" : ""));
					totRec += connData.receiveBytes;
					totSent += connData.sentBytes;
				}

			} // inner-for
		} // outer-for
		System.out.println("  Tot Rec:" + totRec + "  TotSend:" + totSent);
	}

	/**
	 * Removes cans that have had no connections for too long.
	 */
	private synchronized void monitor() {
		ConnectionTable can = null;
		int connectionNumber = 0;

		for (int index = 0; index < canRegister_M.size(); index++) {
			can = ((ConnectionTable) (canRegister_M.elementAt(index)));

			connectionNumber = can.getConnectionNumber();

			if (connectionNumber > 0) {
				// -1 means the no-connection timer is not running.
				can.No_Connections_TimeStamp = -1; // reset this.
			} else {
				// Check if we should shutdown this Can.
				if (can.No_Connections_TimeStamp == -1) {
					// The timestamp is set only on the first empty pass and kept on later ones.
					// Removal therefore measures from when emptiness was first observed.
					can.No_Connections_TimeStamp = System.currentTimeMillis();
				}
			}

			// remove the can if it has had no connections for more than 18 seconds
			if ((can.No_Connections_TimeStamp != -1)
					&& (System.currentTimeMillis() - can.No_Connections_TimeStamp > 18000)) {

				// Enough is Enough, Shutdown connectionCan

				can.terminate();
				// With monitoring about every 6.2 s, a can first seen empty is removed on roughly
				// the third later pass, about 18.6 s afterwards.
				canRegister_M.removeElementAt((index));

				// This step back keeps the element shifted into the removed slot from being
				// skipped.
				index--;

				System.out.println(
						"REMOVE REMOVE REMOVE ()()()() ==> CONNECTION CAN: " + can.getCanID());

			} // END-shutdown

		} // END-for
	} // END-monitor

}
