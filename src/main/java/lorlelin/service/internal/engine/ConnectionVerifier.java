package lorlelin.service.internal.engine;

import lorlelin.communication.client.p;
import lorlelin.util.Signaler;

/**
 * Background thread. On request it adds secondary connections for unreachable devices and waits
 * for them. Every MONITOR_INTERVAL it records traffic and closes connections idle longer than
 * IDLE_CONNECTION_TIMEOUT.
 */
public class ConnectionVerifier
    implements Runnable  {

    // wakes the monitor loop
    private Signaler signalerM = null;

    // used to signal this thread to stop
    private boolean keepRunning = false;

    // the interval to monitor the idle connection
    private static final int MONITOR_INTERVAL = 60 * 1000;

    //the connection timed out period when the connection is waited
    private static final int WAIT_TIMEOUT =  30 * 1000;

    //the connection time out period in millisecond
    private static final int IDLE_CONNECTION_TIMEOUT = 3 * 60 * 60 * 1000;

    // obtains the connection information for a destination
    ConnectionProvider connectionChecker = null;


    /**
     * The Assumption is not a lot of connections are
     * kept in the connection verifier. So the lookup
     * time will be acceptable.
     */
    private lorlelin.util.b.LongVector userIDs = new lorlelin.util.b.LongVector();
    /**
     * userIDs, canIDs and lastActiveAccessTime are parallel lists: index i in each describes the
     * same connection, so entries must be added and removed in all three together.
     */
    private lorlelin.util.b.LongVector canIDs = new lorlelin.util.b.LongVector();
    private lorlelin.util.b.LongVector lastActiveAccessTime = new lorlelin.util.b.LongVector();


    public ConnectionVerifier(ConnectionProvider connectionChecker) {
        this.connectionChecker = connectionChecker;
        // These replace the field initializers' lists with lists of capacity 8.
        this.userIDs = new lorlelin.util.b.LongVector(8);
        this.canIDs = new lorlelin.util.b.LongVector(8);
        this.lastActiveAccessTime = new lorlelin.util.b.LongVector(8);

        signalerM = new Signaler();
        // Set before the thread starts, so run() does not exit at once.
        keepRunning = true;

        // start the connection verifier
        (new Thread(this, "ConnectionVerifier")).start();
    }

    // terminate this thread
    public void terminate() {
        keepRunning = false;
        // The signal wakes run() before MONITOR_INTERVAL ends; it then sees keepRunning false and
        // stops. waitForConnections sees the flag on its next pass.
        signalerM.signal();
        signalerM.signal();
        signalerM.signal();
    }

    /**
     * Makes each destination device able to take a service call, adding connections where needed
     * and blocking until they work or about WAIT_TIMEOUT passes. Null or empty input, or a
     * terminated verifier, does nothing.
     */
    public void check(long callerDeviceID, long[] destinationDeviceIDs) {
        if (keepRunning == false) {
             return;
         }

        if (destinationDeviceIDs == null) {
            return;
        }
        if (destinationDeviceIDs.length <= 0) {
            return;
        }

        // verify all connections
        boolean[] isConnectionNone = verifyConnection(destinationDeviceIDs);
        if (isConnectionNone == null) {
            return;
        }

        // add corresponding connections
        boolean isWait = false;
        for (int i = 0; i < destinationDeviceIDs.length; i++) {
            // After this loop a true entry marks only devices whose connection was just added or
            // already existed for the CAN ID, which are the ones to wait for.
            if (isConnectionNone[i]) {
                if (addConnection(callerDeviceID, destinationDeviceIDs[i])) {
                    isWait = true;
                } else {
                    isConnectionNone[i] = false;
                }
            }
        }

        // wait for all be ready
        if(isWait) {
            // The caller blocks here, and only if at least one add succeeded.
            waitForConnections(destinationDeviceIDs, isConnectionNone);
        }
    }

    /**
     * Polls until the added connections are usable or WAIT_TIMEOUT passes.
     * @param deviceIDs long[]
     * @param isConnectionNone boolean[]
     */
    private void waitForConnections(long[] deviceIDs, boolean[] isConnectionNone) {

        DeviceManager deviceManager;
        deviceManager = DeviceManager.getDeviceManager();
        if (deviceManager == null) {
            return;
        }
        long start = System.currentTimeMillis();
        while(keepRunning) {
            try {
                // IF all the connections are ready. return
                boolean status = true;
                for(int i = 0; i < deviceIDs.length; i++) {
                    if (isConnectionNone[i]) {
                        if (!isConnectionOK(deviceManager, deviceIDs[i])) {
                            status = false;
                            break;
                        }
                    }
                }

                if (status == true) {
                    return;
                }

                // If time out return
                if (System.currentTimeMillis() - start > WAIT_TIMEOUT) {
                    return;
                }

                // introduce some latency
                Thread.sleep(3888L);
            } catch(Throwable  e) {
                // Any Throwable, including an interrupted sleep, is printed and the loop polls
                // again at once, without sleeping.
                e.printStackTrace();
            }
        }
    }

    /**
     * True when a connection for the CAN ID now exists, whether just added or already present.
     * False when none was obtained or adding it threw.
     */
    private boolean addConnection(long callerDeviceID, long destinationDeviceID) {
        // Fetched before taking the lock, so several checks can fetch at once. The existence test
        // below then runs under the lock, so only one of them adds.
        p labclient =
            connectionChecker.getConnection(callerDeviceID, destinationDeviceID);
        synchronized (this) {
            if (labclient == null) {
                return false;
            }
            DeviceManager deviceManager;
            deviceManager = DeviceManager.getDeviceManager();
            if (deviceManager == null) {
                return false;
            }

            /**
             * In case of if two device has the same remote device and
             * can id when they are checking the connections
             */
            if (deviceManager.isCanConnectionExist(labclient.canID)) {
                // When a connection for this CAN ID already exists, the fetched p is left unused
                // and never started.
                return true;
            }
            // Communication starts before registration. If registration throws,
            // removeSecondaryConnection is called with this p's userID and canID.
            labclient.startCommunication();

            /**
             * Add the connection to the secondary connection list and
             * have the local discovery listen to it
             */
            try {
                deviceManager.addSecondaryConnection(labclient);
                lorlelin.communication.server.localdiscovery.LocalDiscoveryManager.get().addLabClientToListenTo(labclient);
                return true;
            }catch (Throwable ex) {
                ex.printStackTrace();
                deviceManager.removeSecondaryConnection(labclient.userID,
                    labclient.canID);
                return false;
            }
        }
    }

    // remove the connection
    private synchronized void removeConnection(int connectionID, int canID) {
        DeviceManager deviceManager;
        deviceManager = DeviceManager.getDeviceManager();
        if (deviceManager == null) {
            return;
        }
        deviceManager.removeSecondaryConnection(connectionID, canID);
    }

    /**
     * Returns null when the device manager or the device registry is absent, which makes check
     * return. The registry is only tested for null. True marks a device with no device entry that
     * also cannot take a service call.
     */
    private boolean[] verifyConnection(long[] deviceIDs) {
        DeviceManager deviceManager;
		deviceManager = DeviceManager.getDeviceManager();
        if (deviceManager == null) {
			return null;
		}

        lorlelin.service.device.DeviceRegistry deviceRegistry;
        deviceRegistry = lorlelin.service.device.DeviceRegistry.getDeviceRegistry();
        if (deviceRegistry==null) return null;

        // whether a connection need to be added for corresponding devices
        boolean[] isConnectionNone = new boolean[deviceIDs.length];

        // verify that the connection exist
        for (int i = 0; i < deviceIDs.length; i++) {
			if (deviceManager.getDevice(deviceIDs[i]) == null) {
				if (!isConnectionOK(deviceManager, deviceIDs[i])) {
					isConnectionNone[i] = true;
				}
                else {
                    isConnectionNone[i] = false;
                }
			} else {
				isConnectionNone[i] = false;
			}
        }
    return isConnectionNone;
    }

    private boolean isConnectionOK(DeviceManager deviceManager,
                                   long deviceID) {
        return deviceManager.isServiceCallPossible(deviceID);
    }

    /**
     * When there isn't any data transaction on the secondary connections,
     * the connections need to be closed
     */
    private void monitorConnections() {
        // A null device manager throws here; run() catches it and skips this round.
        p[] labClients = DeviceManager.getDeviceManager().
            getSecondaryConnections();

        long[] numberOfBytesReceivedValue = null;
        long[] numberOfBytesSentValue = null;
        for (int i  = 0; i < labClients.length; i++) {
            // Peer-to-peer connections are never tracked, so they are never closed as idle.
            if (!labClients[i].isPeerToPeerMode()) {
                numberOfBytesReceivedValue =
                    labClients[i].numberOfBytesReceived.getValueIncrement();
                numberOfBytesSentValue =
                    labClients[i].numberOfBytesSent.getValueIncrement();

                // if there is any data transfer on socket update its last
                // connection active time
                if (numberOfBytesReceivedValue[0] > 0  ||
                    numberOfBytesSentValue[0] > 0) {
                    updateConnectionStatus(labClients[i].userID,
                                           labClients[i].canID);
                }
            }
        }

        /**check the idle connections which last more than the
           IDLE_CONNECTION_TIMEOUT and remove them from the connection verifier
         */
        verifyConnectionStatus();
    }

    private void verifyConnectionStatus() {
        long now = System.currentTimeMillis();
        for(int i = 0; i < this.userIDs.size(); i++) {
            // 3 * 60 * 60 * 1000 = 10,800,000 ms, i.e. 3 hours. Tracking starts only at the first
            // observed traffic, so a connection with no traffic since it was added is never timed
            // out here.
            if(now - this.lastActiveAccessTime.getLong(i) >
               IDLE_CONNECTION_TIMEOUT) {
                // close that connection
                removeConnection((int)this.userIDs.getLong(i),
                                 (int)this.canIDs.getLong(i));

                this.userIDs.removeElementAt(i);
                this.canIDs.removeElementAt(i);
                this.lastActiveAccessTime.removeElementAt(i);

                // Steps back so the element shifted into slot i is also checked.
                i--;
            System.out.println("ConnectionVerifier ConnectionVerifier: Remove Idle Connection !!!");
            }
        }
    }

    /**
     * Refreshes the timestamp of a tracked pair, or starts tracking it. The ints are stored as
     * Long and compared through getLong.
     */
    private void updateConnectionStatus(int userID, int canID) {
        for (int i  = 0; i < this.userIDs.size(); i++) {
            if(this.userIDs.getLong(i) == userID &&
               this.canIDs.getLong(i) == canID) {
                this.lastActiveAccessTime.setElementAt(
                    new Long(System.currentTimeMillis()), i);
                return;
            }
        }

        //if no found in the list, add the record
        this.userIDs.addElement(new Long(userID));
        this.canIDs.addElement(new Long(canID));
        this.lastActiveAccessTime.addElement(new Long(System.currentTimeMillis()));
    }

    /**
     * the main loop
     */
    public void run() {
        while (keepRunning) {
            try {
                // Returns on a signal or after 60 s. keepRunning is checked again so that
                // terminate does not cause one last monitoring round.
                signalerM.waitForSignal(MONITOR_INTERVAL);
                if(keepRunning) {
                    monitorConnections();
                }
            } catch(Throwable e) {
                e.printStackTrace();
            }
        }
    }


}
