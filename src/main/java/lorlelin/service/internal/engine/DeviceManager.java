/*
 * Keeps one registry of local devices and of the remote device IDs that can be reached through a
 * primary remote service engine or any number of secondary ones, and routes service calls to them.
 * Three parallel LongVectors hold one row per remote route (device ID, connection ID, engine
 * hashCode), and every synchronized method reads or edits all three at the same index. Each
 * secondary service engine is paired with a discovery engine initialized with its hashCode, and
 * lookups try the primary before scanning the secondaries. call() resolves each receiver to a
 * remote row or a local device, dispatches remote calls first, then local ones, waits for all
 * replies and lets each engine analyze its results. The singleton from getDeviceManager() must
 * have run init() before any other method, because the collections and engines are created there.
 */
package lorlelin.service.internal.engine;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import lorlelin.communication.client.p;
import lorlelin.util.CurrentTime;
import lorlelin.util.ThreadUtil;
import lorlelin.util.b.LongVector;
import lorlelin.util.logmessage.CentralLog;
import lorlelin.service.internal.ServiceConstants;

public class DeviceManager {
	// runtime data
	private Vector devices;
	/**
	 * Row i of this vector, remoteConnectionIDs and remoteServiceEngineIDs together describe one
	 * route to a remote device. The three must always grow and shrink at the same index, as
	 * addRemoteDeviceID and removeRemoteDeviceID do.
	 */
	private LongVector remoteDeviceIDs;
	private LongVector remoteConnectionIDs;
	/**
	 * Holds the hashCode of the RemoteServiceEngine that reported the device;
	 * getRemoteServiceEngine(long) matches this value to find the engine again.
	 */
	private LongVector remoteServiceEngineIDs;
	
	// computation enging
	private RemoteServiceEngine remoteServiceEngine = null;
	private lorlelin.service.internal.a.a.MonitorCallerManager monitorCallerManager = null; // to handle monitor information requests to caller - manage/track/distribute monitor requests
	private lorlelin.service.internal.a.b.MonitorReceiverManager monitorReceiverManager = null; // to handle monitor information received at caller- manage/track/distribute received monitor requests
	/**
	 * Primary discovery engine, initialized with the primary service engine's hashCode and given
	 * the same client in setLabClient.
	 */
	private lorlelin.service.internal.engine.discovery.RemoteDiscoveryEngine remoteDiscoveryEngine = null;

	// single instance
	private static DeviceManager deviceManager = null;
	/**
	 * Lazily creates the single instance and runs init() under the class lock. It prints the error
	 * and returns null when construction or init throws.
	 */
	static synchronized public DeviceManager getDeviceManager() {
		if (deviceManager == null) {
			try {
				deviceManager = new DeviceManager();
				deviceManager.init();
			} catch (Exception e) {
				System.out.println("Error in starting deviceManager: "+e);
				return null;
			}
		}

		return deviceManager;
	}

	// secondary remote engines for group connections
	private Vector secondaryRemoteServiceEngines = null;
	/**
	 * Discovery engines for secondary connections. They are added together with their service
	 * engines in addSecondaryConnection, and are found again by canID and userID or by comparing
	 * getRemoteServiceEngineID() with a service engine's hashCode.
	 */
	private Vector secondaryRemoteDiscoveryEngines = null;
	
	/**
	 * True when the primary engine or any secondary engine has a client with this canID. A null
	 * primary engine or a null client is skipped, not counted as a match.
	 */
	public synchronized boolean isCanConnectionExist(int canID) {
		RemoteServiceEngine remoteService = remoteServiceEngine;
		p labCLient = null;
		if (remoteService != null) {
			labCLient = remoteService.getLabClient();
			if (labCLient != null) {
				if (labCLient.canID == canID) {
					return true;
				}
			}
		}
		// Requires init() to have run, since the secondary list is created there.
		for (int i=0; i<secondaryRemoteServiceEngines.size(); i++) {
			remoteService = (RemoteServiceEngine) secondaryRemoteServiceEngines.elementAt(i);
			labCLient = remoteService.getLabClient();
			if (labCLient != null) {
				if (labCLient.canID == canID) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns true as soon as one client reports communicationStatus() true, checking the primary
	 * first. With no engines or no clients it returns false.
	 */
	public synchronized boolean isAnyConnectionOK() {
		RemoteServiceEngine remoteService = remoteServiceEngine;
		p labClient = null;
		if (remoteService != null) {
			labClient = remoteService.getLabClient();
			if (labClient != null) {
				if (labClient.communicationStatus()) {
					return true;
				}
			}
		}
		for (int i=0; i<secondaryRemoteServiceEngines.size(); i++) {
			remoteService = (RemoteServiceEngine) secondaryRemoteServiceEngines.elementAt(i);
			labClient = remoteService.getLabClient();
			if (labClient != null) {
				if (labClient.communicationStatus()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Same scan as isAnyConnectionOK: the primary's client first, then each secondary's, and true
	 * on the first live one.
	 */
	public synchronized boolean getConnectionStatus() {
		p labClient = null;
		RemoteServiceEngine remoteService = remoteServiceEngine;
		if (remoteService != null) {
			labClient = remoteService.getLabClient();
			if (labClient != null) {
				if (labClient.communicationStatus()) {
					return true;
				}
			}
		}
		
		for (int i=0; i<secondaryRemoteServiceEngines.size(); i++) {
			remoteService = (RemoteServiceEngine) secondaryRemoteServiceEngines.elementAt(i);
			labClient = remoteService.getLabClient();
			if (labClient != null) {
				if (labClient.communicationStatus()) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * A connection is identified by the pair userID and canID, and both must match. labClientL is
	 * dereferenced whenever an engine has a client, so it must not be null.
	 */
	public synchronized boolean isConnectionExist(p labClientL) {
		RemoteServiceEngine remoteService = remoteServiceEngine;
		p labClient = null;
		if (remoteService != null) {
			labClient = remoteService.getLabClient();
			if (labClient != null) {
				if (labClient.userID == labClientL.userID && labClient.canID == labClientL.canID) {
					return true;
				}
			}
		}
		
		for (int i=0; i<secondaryRemoteServiceEngines.size(); i++) {
			remoteService = (RemoteServiceEngine) secondaryRemoteServiceEngines.elementAt(i);
			labClient = remoteService.getLabClient();
			if (labClient != null) {
				if (labClient.userID == labClientL.userID && labClient.canID == labClientL.canID) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * The array length equals the secondary engine count. Entries come straight from
	 * getLabClient() and are not filtered for null.
	 */
	public synchronized p[] getSecondaryConnections() {
		p[] labclients = new p[secondaryRemoteServiceEngines.size()];
		for (int i=0; i<secondaryRemoteServiceEngines.size(); i++) {
			labclients[i] = ((RemoteServiceEngine) secondaryRemoteServiceEngines.elementAt(i)).getLabClient();
		}
		
		return labclients;
	}
	
	/**
	 * A userID/canID pair that is already connected (primary or secondary) is ignored. Otherwise a
	 * new service engine is initialized and bound to the client, then a discovery engine is built
	 * for the same client. Any exception from either init propagates to the caller.
	 */
	public synchronized void addSecondaryConnection(p labClient) throws Exception {
		if (isConnectionExist(labClient)) {
			return;
		}
		
		RemoteServiceEngine remoteService = new RemoteServiceEngine();
		remoteService.init();
		remoteService.setLabClient(labClient);
		secondaryRemoteServiceEngines.addElement(remoteService);
		
		lorlelin.service.internal.engine.discovery.RemoteDiscoveryEngine remoteDiscovery = new lorlelin.service.internal.engine.discovery.RemoteDiscoveryEngine();
		// The service engine's hashCode is the key that ties this discovery engine to its service
		// engine and to that engine's rows in remoteServiceEngineIDs.
		remoteDiscovery.init(remoteService.hashCode());
		remoteDiscovery.setLabClient(labClient);
		secondaryRemoteDiscoveryEngines.addElement(remoteDiscovery);
	}
	
	/**
	 * The connectionID argument is compared with the client's userID. Only secondary engines are
	 * searched, never the primary.
	 */
	public synchronized p getSecondaryConnection(int connectionID, int canID) {
		p labClient = null;
		for (int i=0; i<secondaryRemoteServiceEngines.size(); i++) {
			RemoteServiceEngine serviceEngine = (RemoteServiceEngine) secondaryRemoteServiceEngines.elementAt(i);
			labClient = serviceEngine.getLabClient();
			if (labClient != null) {
				if (labClient.canID == canID && 
					labClient.userID == connectionID) {
					return labClient;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Runs in a fixed order. First it finds the secondary engine by canID and userID, copies its
	 * route rows and removes it from the list. Then it drops the matching discovery engine and
	 * deletes the copied rows, which also updates the monitor receiver manager. It refreshes the
	 * registry's connection info, and only then terminates the discovery engine, the service
	 * engine and the client. With no match, only the refresh runs.
	 */
	public synchronized void removeSecondaryConnection(int connectionID, int canID) {
		System.out.println("RemoveSecondaryConnection : "+connectionID+":"+canID);
		RemoteServiceEngine serviceEngineToRemove = null;
		lorlelin.service.internal.engine.discovery.RemoteDiscoveryEngine discEngineToRemove = null;
		p labClientToRemove = null;
		LongVector remoteDeviceToRemove = null;
		LongVector remoteConnectionIDsToRemove = null;
		
		for (int i=0; i<secondaryRemoteServiceEngines.size(); i++) {
			RemoteServiceEngine serviceEngine = (RemoteServiceEngine) secondaryRemoteServiceEngines.elementAt(i);
			p labClient = serviceEngine.getLabClient();
			if (labClient != null) {
				if (labClient.canID == canID && 
					labClient.userID == connectionID) {
					serviceEngineToRemove = serviceEngine;
					labClientToRemove = labClient;

					// remove device id and connection ids of this service engine
					remoteDeviceToRemove = new LongVector();
					remoteConnectionIDsToRemove = new LongVector();
					// The rows are copied into temporary vectors instead of being removed here.
					// removeRemoteDeviceID shifts later rows down by one, so removing inside this
					// loop would skip entries.
					for (int j=0; j<remoteDeviceIDs.size(); j++) {
						if (remoteServiceEngineIDs.getLong(j) == serviceEngine.hashCode()) {
							remoteDeviceToRemove.addElement(new Long(remoteDeviceIDs.getLong(j)));
							remoteConnectionIDsToRemove.addElement(new Long(remoteConnectionIDs.getLong(j)));
						}
					}

					// Removing at i is safe here because the loop breaks right after.
					secondaryRemoteServiceEngines.removeElementAt(i);
					break;
				}
			}
		}
		
		for (int n=0; n<secondaryRemoteDiscoveryEngines.size(); n++) {
			lorlelin.service.internal.engine.discovery.RemoteDiscoveryEngine discEngine = (lorlelin.service.internal.engine.discovery.RemoteDiscoveryEngine) secondaryRemoteDiscoveryEngines.elementAt(n);
			// The discovery engine is matched by canID and userID, not by engine hashCode, so it
			// relies on the client values being the same ones the service engine was matched on.
			if (discEngine.getCanID() == canID && discEngine.getUserID() == connectionID) {
				discEngineToRemove = discEngine;
				secondaryRemoteDiscoveryEngines.removeElementAt(n);
				break;
			}
		}
		
		// remove device ids
		if (remoteDeviceToRemove != null) {
			for (int i=0; i<remoteDeviceToRemove.size(); i++) {
				// Uses the removed engine's hashCode, which still identifies its rows even though
				// the engine has already left the list.
				removeRemoteDeviceID(remoteDeviceToRemove.getLong(i), remoteConnectionIDsToRemove.getLong(i), serviceEngineToRemove.hashCode());
			}
		}
		
		// refresh connection info for devices
		lorlelin.service.device.DeviceRegistry.getDeviceRegistry().refreshRemoteDeviceConnectionInfo();
		
		// terminate
		if (discEngineToRemove != null) discEngineToRemove.terminate();
		// The engines are terminated only after they are unlinked and their rows are dropped, so
		// lookups made from here on no longer find them.
		if (serviceEngineToRemove != null) serviceEngineToRemove.terminate();
		if (labClientToRemove != null) labClientToRemove.terminate();
	}
	
	/**
	 * Calls setNewVersion() on every secondary discovery engine. addDevice and removeDevice call
	 * it after local devices change, next to the primary engine's own setNewVersion().
	 */
	private synchronized void setNewVersionForSecondaryRemoteDiscoveryEngines() {
		for (int i=0; i<secondaryRemoteDiscoveryEngines.size(); i++) {
			lorlelin.service.internal.engine.discovery.RemoteDiscoveryEngine discoveryEngine = (lorlelin.service.internal.engine.discovery.RemoteDiscoveryEngine) secondaryRemoteDiscoveryEngines.elementAt(i);
			discoveryEngine.setNewVersion();
		}
	}
	
	// initiations
	public void init() throws Exception {
		CurrentTime.get();
		// terminate() shuts down the pool with this same name, so the two literals must stay
		// identical.
		lorlelin.util.threadpool.ThreadPoolManager.createPool("GENERAL_SERVICE_THREAD_POOL_M100", lorlelin.service.internal.ServiceConstants.THREAD_POOL_MIN, lorlelin.service.internal.ServiceConstants.THREAD_POOL_MAX);
		// Initial capacity 8, growing by 8. The three ID vectors start empty together, which sets
		// up the row alignment.
		devices = new Vector<lorlelin.service.device.Device>(8, 8);
		remoteDeviceIDs = new LongVector(8, 8);
		remoteConnectionIDs = new LongVector(8, 8);
		remoteServiceEngineIDs = new LongVector(8, 8);
		secondaryRemoteServiceEngines = new Vector<RemoteServiceEngine>(5, 5);
		secondaryRemoteDiscoveryEngines = new Vector<lorlelin.service.internal.engine.discovery.RemoteDiscoveryEngine>(5, 5);
		
		// The primary service engine must exist before the discovery engine, because the discovery
		// engine is initialized with its hashCode.
		remoteServiceEngine = new RemoteServiceEngine();
		remoteServiceEngine.init();
		monitorReceiverManager = new lorlelin.service.internal.a.b.MonitorReceiverManager();
		monitorReceiverManager.init();
		monitorCallerManager = new lorlelin.service.internal.a.a.MonitorCallerManager();
		monitorCallerManager.init();
		remoteDiscoveryEngine = new lorlelin.service.internal.engine.discovery.RemoteDiscoveryEngine();
		// The same hashCode key is what addRemoteDeviceID callers store for primary rows and what
		// getIndexOfRemoteDeviceIDsForServiceCall compares against.
		remoteDiscoveryEngine.init(remoteServiceEngine.hashCode());
	}

	// specific function: to access monitor engines
	public lorlelin.service.internal.a.b.MonitorReceiverManager getMonitorReceiverManager() {
		return monitorReceiverManager;
	}

	// specific function: to access monitor engines
	public lorlelin.service.internal.a.a.MonitorCallerManager getMonitorCallerManager() {
		return monitorCallerManager;
	}

	// specific function: to set the min section of device management with service communication
	public synchronized void setLabClient(p labClientL) {
		remoteServiceEngine.setLabClient(labClientL);
		monitorReceiverManager.setLabClient(labClientL);
		monitorCallerManager.setLabClient(labClientL);
		remoteDiscoveryEngine.setLabClient(labClientL);
	}
	
	/**
	 * Engines are looked up by hashCode(), the same value stored in remoteServiceEngineIDs,
	 * checking the primary first. Returns null for the ID of an engine that has already been
	 * removed; call() and getRemoteConnectionAndServiceEngineID pass IDs taken from stored rows.
	 */
	public synchronized RemoteServiceEngine getRemoteServiceEngine(long remoteServiceEngineID) {
		if (remoteServiceEngine != null) {
			if (remoteServiceEngine.hashCode() == remoteServiceEngineID) {
				return remoteServiceEngine;
			}
		}
		
		RemoteServiceEngine engine = null;
		for (int i=0; i<secondaryRemoteServiceEngines.size(); i++) {
			engine = (RemoteServiceEngine) secondaryRemoteServiceEngines.elementAt(i);
			if (engine.hashCode() == remoteServiceEngineID) {
				return engine;
			}
		}
		
		return null;
	}
	
	/**
	 * Not synchronized; it returns the primary engine field as it is.
	 */
	public RemoteServiceEngine getRemoteServiceEngine() {
		return remoteServiceEngine;
	}
	
	/**
	 * Returns the first discovery engine with a matching canID, checking the primary first. When
	 * several secondaries share a canID, only the first one in the list is returned.
	 */
	public synchronized lorlelin.service.internal.engine.discovery.RemoteDiscoveryEngine getRemoteDiscoveryEngine(int canID) {
		if (remoteDiscoveryEngine != null) {
			if (remoteDiscoveryEngine.getCanID() == canID) {
				return remoteDiscoveryEngine;
			}
		}
		
		lorlelin.service.internal.engine.discovery.RemoteDiscoveryEngine engine = null;
		for (int i=0; i<secondaryRemoteDiscoveryEngines.size(); i++) {
			engine = (lorlelin.service.internal.engine.discovery.RemoteDiscoveryEngine) secondaryRemoteDiscoveryEngines.elementAt(i);
			if (engine.getCanID() == canID) {
				return engine;
			}
		}
		
		return null;
	}

	/**
	 * Holds the previous result count and is used only to presize the next ArrayList. It changes
	 * capacity, never the results.
	 */
	int lastSize = 50;
	/**
	 * Concatenates the primary's infos and then each secondary's, in list order, skipping null
	 * arrays. When nothing is found it returns an empty array, never null.
	 */
	public synchronized lorlelin.service.device.RemoteDeviceConnectionInfo[] getRemoteDeviceConnectionInfo() {
		lorlelin.service.device.RemoteDeviceConnectionInfo[] infos = null;
		ArrayList resultList = new ArrayList<lorlelin.service.device.RemoteDeviceConnectionInfo>(lastSize);

		if (remoteDiscoveryEngine != null) {
			infos = remoteDiscoveryEngine.getRemoteDeviceConnectionInfo();
			if (infos != null) {
				for (int i=0; i<infos.length; i++) {
					resultList.add(infos[i]);
				}	
			}
		}
		
		for (int i=0; i<secondaryRemoteDiscoveryEngines.size(); i++) {
			infos = ((lorlelin.service.internal.engine.discovery.RemoteDiscoveryEngine) secondaryRemoteDiscoveryEngines.elementAt(i)).getRemoteDeviceConnectionInfo();
			if (infos != null) {
				for (int j=0; j<infos.length; j++) {
					resultList.add(infos[j]);
				}
			}
		}

		int resultSize = resultList.size();
		lastSize = resultSize;

		lorlelin.service.device.RemoteDeviceConnectionInfo[] result = new lorlelin.service.device.RemoteDeviceConnectionInfo[resultSize];
		for (int i=0; i<resultSize; i++) {
			result[i] = (lorlelin.service.device.RemoteDeviceConnectionInfo) resultList.get(i);
		}
		
		return result;
	}

	/**
	 * Stops the primary service and discovery engines and clears the device and connection ID
	 * vectors. It then stops the connection verifier and the shared thread pool. Not synchronized.
	 */
	public void terminate() {
		System.out.println("Terminate device Manager - begin");
		remoteServiceEngine.terminate();
		remoteDiscoveryEngine.terminate();
		remoteDeviceIDs.removeAllElements();
		remoteConnectionIDs.removeAllElements();

		// terminate connection verifier
		deviceManager = null;
		if (connectionVerifier != null) connectionVerifier.terminate();
		connectionVerifier = null;
		
		lorlelin.util.threadpool.ThreadPoolManager.terminatePool("GENERAL_SERVICE_THREAD_POOL_M100");
		
		System.out.println("Terminate device Manager - complete");
	}
	
	/**
	 * A row counts as a duplicate only when all three IDs match. So one device may have several
	 * rows, for example device 42 reached through engine A and through engine B gives two rows,
	 * and the monitor receiver manager is told about 42 twice. New rows are appended to all three
	 * vectors at the same index.
	 */
	public synchronized void addRemoteDeviceID(long remoteDeviceID, long remoteConnectionID, long remoteServiceEngineID) {
		for (int i=0; i<remoteDeviceIDs.size(); i++) {
			if (remoteDeviceIDs.getLong(i) == remoteDeviceID && 
				remoteConnectionIDs.getLong(i) == remoteConnectionID &&
				remoteServiceEngineIDs.getLong(i) == remoteServiceEngineID) {
				return; // already exist
			}
		}
		remoteDeviceIDs.addElement(new Long(remoteDeviceID));
		remoteConnectionIDs.addElement(new Long(remoteConnectionID));
		remoteServiceEngineIDs.addElement(new Long(remoteServiceEngineID));

		// set to remote monitor updater
		monitorReceiverManager.addRemoteDeviceID(remoteDeviceID);
	}
	
	/**
	 * Removes only the first row that matches all three IDs. The monitor receiver manager is
	 * notified only when a row was actually removed.
	 */
	public synchronized void removeRemoteDeviceID(long remoteDeviceID, long remoteConnectionID, long remoteServiceEngineID) {
		for (int i=0; i<remoteDeviceIDs.size(); i++) {
			if (remoteDeviceIDs.getLong(i) == remoteDeviceID && 
				remoteConnectionIDs.getLong(i) == remoteConnectionID &&
				remoteServiceEngineIDs.getLong(i) == remoteServiceEngineID) {
				remoteDeviceIDs.removeElementAt(i);
				remoteConnectionIDs.removeElementAt(i);
				remoteServiceEngineIDs.removeElementAt(i);
				monitorReceiverManager.removeRemoteDeviceID(remoteDeviceID);
				return;
			}
		}
	}
	
	/**
	 * Re-registers every device of one connection and engine with the monitor receiver manager,
	 * running all removes before all adds. When there are no matching rows, getRemoteDeviceIDs
	 * returns null and nothing happens.
	 */
	public synchronized void resetMonitorInfoUpdater(long remoteConnectionID, long remoteServiceEngineID) {
		long[] deviceIDs = getRemoteDeviceIDs(remoteConnectionID, remoteServiceEngineID);
		if (deviceIDs != null) {
			for (int i=0; i<deviceIDs.length; i++) monitorReceiverManager.removeRemoteDeviceID(deviceIDs[i]);
			for (int i=0; i<deviceIDs.length; i++) monitorReceiverManager.addRemoteDeviceID(deviceIDs[i]);
		}
	}
	
	/**
	 * Linear scan over local devices by getDeviceID().
	 */
	public synchronized boolean isDeviceExist(long deviceID) {
		for (int i=0; i<devices.size(); i++) {
			if (((lorlelin.service.device.Device)devices.elementAt(i)).getDeviceID() == deviceID) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A device whose ID is already registered is ignored, even if it is a different object. After
	 * adding, every discovery engine gets a new version, but only the primary is asked to
	 * runNow(); secondaries are only marked.
	 */
	public synchronized void addDevice(lorlelin.service.device.Device device) {
		for (int i=0; i<devices.size(); i++) {
			if (((lorlelin.service.device.Device)devices.elementAt(i)).getDeviceID() == device.getDeviceID()) {
				return; // already exist
			}
		}

		devices.addElement(device);

		// local devices changed - let the discovery engines publish a new version
		remoteDiscoveryEngine.setNewVersion();
		setNewVersionForSecondaryRemoteDiscoveryEngines();
		remoteDiscoveryEngine.runNow();
	}
	
	/**
	 * Matches by device ID, not by object identity. The discovery engines are notified only when
	 * something was actually removed.
	 */
	public synchronized void removeDevice(lorlelin.service.device.Device device) {
		for (int i=0; i<devices.size(); i++) {
			if (((lorlelin.service.device.Device)devices.elementAt(i)).getDeviceID() == device.getDeviceID()) {
				devices.removeElementAt(i);
				remoteDiscoveryEngine.setNewVersion();
				setNewVersionForSecondaryRemoteDiscoveryEngines();
				remoteDiscoveryEngine.runNow();
				return;
			}
		}
	}
	
	/**
	 * Returns the first local device with this ID, or null, which call() and processLocalCall read
	 * as meaning the receiver is not local.
	 */
	public synchronized lorlelin.service.device.Device getDevice(long deviceID) {
		for (int i=0; i<devices.size(); i++) {
			lorlelin.service.device.Device device = (lorlelin.service.device.Device) devices.elementAt(i);
			if (device.getDeviceID() == deviceID) return device;
		}
		return null;
	}

	/**
	 * True when any route row exists, including a backup row whose discovery engine does not
	 * report the connection as OK.
	 */
	public boolean isServiceCallPossible(long remoteDeviceID) {
		return getIndexOfRemoteDeviceIDsForServiceCall(remoteDeviceID)>=0;
	}

	/**
	 * Used in getRemoteConnectionAndServiceEngineID. A p2p call must wait until this many
	 * milliseconds have passed since the last message sent on a non-p2p connection to the same
	 * device.
	 */
	private static final int MIN_SPACE_TIME_BEFORE_P2P_SWITCH = 10000; // 10 seconds
	private int getIndexOfRemoteDeviceIDsForServiceCall(long remoteDeviceID) {
		return getIndexOfRemoteDeviceIDsForServiceCall(remoteDeviceID, false);
	}

	/**
	 * Chooses the row to use for a call, in priority order. First comes a p2p route known to
	 * P2PRouteMonitor: a peer-to-peer secondary engine with that canID, a row for the device, and
	 * a discovery engine reporting the connection OK. Next come primary-engine rows whose
	 * discovery engine reports OK. Last come rows on non-p2p secondary engines that report OK.
	 * Failing all three, it returns a backup row or -1. Example: device 7 with row 0 on the
	 * primary (not OK) and row 3 on a secondary (OK) gives 3; if row 3 is also not OK, it gives 0.
	 */
	private synchronized int getIndexOfRemoteDeviceIDsForServiceCall(long remoteDeviceID, boolean excludeP2P) {
		// Check for peer2peer connection in discoveryEngine
		if (!excludeP2P) {
			p labclient = null;
			RemoteServiceEngine remoteServiceEngineSearch = null;
			lorlelin.service.internal.engine.discovery.RemoteDiscoveryEngine remoteDiscoveryEngineSearch = null;
	
			// is p2p route available over peer proxy service
			int pspCanID = lorlelin.service.internal.engine.a.P2PRouteMonitor.get().getP2PRouteCanID(remoteDeviceID);
			// -1 means P2PRouteMonitor knows no p2p route for this device, so the p2p search is
			// skipped.
			if (pspCanID != -1) {
				for (int j=0; j<secondaryRemoteServiceEngines.size(); j++) {
					remoteServiceEngineSearch = (RemoteServiceEngine) secondaryRemoteServiceEngines.elementAt(j);
					labclient = remoteServiceEngineSearch.getLabClient();
					if (labclient != null) {
						if (labclient.canID == pspCanID && labclient.isPeerToPeerMode()) {
							// this is the matching p2p connection
							for (int i=0; i<remoteDeviceIDs.size(); i++) {
								if (remoteDeviceIDs.getLong(i) == remoteDeviceID && remoteServiceEngineIDs.getLong(i) == remoteServiceEngineSearch.hashCode()) {
									for (int z=0; z<secondaryRemoteDiscoveryEngines.size(); z++) {
										remoteDiscoveryEngineSearch = (lorlelin.service.internal.engine.discovery.RemoteDiscoveryEngine) secondaryRemoteDiscoveryEngines.elementAt(z);
										if (remoteDiscoveryEngineSearch.getRemoteServiceEngineID() == remoteServiceEngineSearch.hashCode() && 
											remoteDiscoveryEngineSearch.isConnectionOKforDevice(remoteDeviceID)) {
											return i;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Index of a row that exists but whose connection is not reported OK; it is returned only
		// if no OK row is found.
		int backUpIndex = -1;
		if (remoteServiceEngine != null) { // check if the remote service engine can handle
			for (int i=0; i<remoteDeviceIDs.size(); i++) {
				// When several primary rows match and none is OK, each one overwrites the backup,
				// so the last one wins.
				if (remoteDeviceIDs.getLong(i) == remoteDeviceID && remoteServiceEngineIDs.getLong(i) == remoteServiceEngine.hashCode() && remoteDiscoveryEngine != null) {
					if (remoteDiscoveryEngine.isConnectionOKforDevice(remoteDeviceID)) return i;
					backUpIndex = i;
				}
			}
		}
	
		// find the remote device id and service engine id 
		// for the first available connection which is not a p2p connection
		lorlelin.service.internal.engine.discovery.RemoteDiscoveryEngine remoteDiscoveryEngineSelect = null;
		boolean gotIt = false;
		// This scans every row, but the primary discovery engine is not in
		// secondaryRemoteDiscoveryEngines, so primary rows never set gotIt here.
		for (int i=0; i<remoteDeviceIDs.size(); i++) {
			if (remoteDeviceIDs.getLong(i) == remoteDeviceID) {
				// discovery engine exist for this connection
				gotIt = false;
				for (int j=0; j<secondaryRemoteDiscoveryEngines.size(); j++) {
					remoteDiscoveryEngineSelect = (lorlelin.service.internal.engine.discovery.RemoteDiscoveryEngine) secondaryRemoteDiscoveryEngines.elementAt(j);
					// Peer-to-peer discovery engines are skipped, so this stage only ever returns
					// rows on non-p2p secondary connections.
					if (remoteDiscoveryEngineSelect.getRemoteServiceEngineID() == remoteServiceEngineIDs.getLong(i) && !remoteDiscoveryEngineSelect.isPeerToPeerMode()) {
						gotIt = true;
						break;
					} 
				}
	
				// return the index or get the index for backup
				if (gotIt) {
					if (remoteDiscoveryEngineSelect.isConnectionOKforDevice(remoteDeviceIDs.getLong(i))) { 
						return i;
					} else if (backUpIndex == -1) {
						backUpIndex = i;
					}
				}
			}
		}
		
		return backUpIndex;
	}

	/**
	 * Matches on device ID and engine ID only; the connection ID is ignored and the first matching
	 * row wins.
	 */
	public synchronized int getIndexOfRemoteDeviceIDs(long remoteDeviceID, long remoteServiceEngineID) {
		for (int i=0; i<remoteDeviceIDs.size(); i++) {
			if (remoteDeviceIDs.getLong(i) == remoteDeviceID && remoteServiceEngineIDs.getLong(i) == remoteServiceEngineID) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Device IDs of all rows, in row order. The same ID appears again for each extra route.
	 */
	public synchronized long[] getRemoteDeviceIDs() {
		return remoteDeviceIDs.getArray();
	}
	
	/**
	 * Returns null, never an empty array, both when there are no rows at all and when no row
	 * matches both the connection ID and the engine ID.
	 */
	public synchronized long[] getRemoteDeviceIDs(long connectionIDL, long remoteServiceEngineID) { 
		if (remoteDeviceIDs.size() == 0) return null;
		LongVector result = new LongVector(1, 1);
		for (int i=0; i<remoteConnectionIDs.size(); i++) {
			if (!(remoteConnectionIDs.getLong(i) == connectionIDL) ) continue;
			if (!(remoteServiceEngineIDs.getLong(i) == remoteServiceEngineID)) continue;
			result.addElement(new Long(remoteDeviceIDs.getLong(i)));
		}
		if (result.size() == 0) return null;
		return result.getArray();
	}
	
	/**
	 * Returns null rather than an empty array when there are no local devices.
	 */
	public synchronized long[] getDeviceIDs() {
		if (devices.size() == 0) return null;

		long[] id = new long[devices.size()];
		for (int i=0; i<devices.size(); i++) {
			id[i] = ((lorlelin.service.device.Device)devices.elementAt(i)).getDeviceID();
		}
		
		return id;
	}
	
	/**
	 * Builds placeholder names from the IDs alone without looking devices up, for example {5}
	 * gives {"Device: 5"}. A null input returns null.
	 */
	public String[] getDeviceNames(long[] deviceIDsL) {
		if (deviceIDsL == null) return null;

		String[] names = new String[deviceIDsL.length];
		for (int i=0; i<deviceIDsL.length; i++) {
			names[i] = "Device: "+deviceIDsL[i];
		}
		
		return names;
	}
	
	/**
	 * Returns an array the same length as the input with the same value in every slot. No device
	 * is looked up.
	 */
	public long[] getDeviceTypeIDs(long[] deviceIDsL) {
		if (deviceIDsL == null) return null;

		long[] types = new long[deviceIDsL.length];
		for (int i=0; i<deviceIDsL.length; i++) {
			types[i] = -88L; // for unknown
		}
		
		return types;
	}
	
	/**
	 * Returns null when the vector is empty, unlike getRemoteDeviceIDs(), which returns the bare
	 * array.
	 */
	public synchronized long[] getRemoteConnectionIDs() {
		if (remoteConnectionIDs.size() == 0) return null;
		return remoteConnectionIDs.getArray();
	}
	
	/**
	 * Uses the first row for the device, whatever its engine, and narrows the stored long
	 * connection ID to int.
	 */
	public synchronized int getRemoteConnectionID(long remoteDeviceID) {
		int index = remoteDeviceIDs.getIndex(remoteDeviceID);
		if (index != -1) {
			return (int) remoteConnectionIDs.getLong(index);		
		} else {
			return -1;
		}
	}

	/**
	 * Keeps every matching row's device ID, including non-positive ones, unlike
	 * getRemoteDeviceIDsFromConnectionID.
	 */
	public synchronized long[] getRemoteDeviceIDsFromConnectionIDAll(long connectionID) { 
		LongVector result = new LongVector(3, 3);
		for (int i=0; i<remoteDeviceIDs.size(); i++) {
			if (remoteConnectionIDs.getLong(i) == connectionID) {
				result.addElement(remoteDeviceIDs.elementAt(i));
			}
		}
		return result.getArray();
	}

	/**
	 * Has three result shapes. It returns null when no usable route exists. It returns a
	 * one-element array holding milliseconds to wait before a p2p call may proceed. Otherwise it
	 * returns three elements: connection ID, engine ID and the client's userID. The checks run in
	 * order: a row exists, its engine still exists, the client is present and communicating, the
	 * connection ID is not -1, and the group user is available.
	 */
	public synchronized int[] getRemoteConnectionAndServiceEngineID(long remoteDeviceID, boolean verifyP2PSwitch) {
		int index = getIndexOfRemoteDeviceIDsForServiceCall(remoteDeviceID);

		if (index == -1) {
			return null;
		}
		// Engine IDs are stored as longs but come from int hashCodes, so narrowing to int keeps
		// the value.
		int remoteServiceEngineID = (int) remoteServiceEngineIDs.getLong(index);
		RemoteServiceEngine remoteServiceEngine = getRemoteServiceEngine(remoteServiceEngineID);
		if (remoteServiceEngine == null) {
			return null;
		}
		p labClient = remoteServiceEngine.getLabClient();
		if (labClient == null) {
			return null;
		}
		if (!labClient.communicationStatus()) {
			return null;
		}
		int remoteConnectionID = (int) remoteConnectionIDs.getLong(index);
		if (remoteConnectionID == -1) {
			return null;
		}
		if (!labClient.groupUsersRegistry.isGroupUserAvailable(remoteConnectionID)) {
			return null;
		}
		// Records a send time only on non-p2p clients. The p2p wait below is measured against this
		// timestamp on the non-p2p connection.
		if (!labClient.isPeerToPeerMode()) {
			labClient.setLastCommMessageSent();
		}
		
		// The wait check runs only until the p2p client is marked verified. After that, p2p calls
		// go straight through.
		if (verifyP2PSwitch && labClient.isPeerToPeerMode()) {
			if (!labClient.isP2PSwitchVerified()) {
				// there is no non p2p connection ?
				int indexNonP2P = getIndexOfRemoteDeviceIDsForServiceCall(remoteDeviceID, true);
				if (indexNonP2P != -1) {
					// there are non p2p connections
					int remoteServiceEngineIDNonP2P = (int) remoteServiceEngineIDs.getLong(indexNonP2P);
					RemoteServiceEngine remoteServiceEngineNonP2P = getRemoteServiceEngine(remoteServiceEngineIDNonP2P);
					if (remoteServiceEngineNonP2P != null) {
						p labClientNonP2P = remoteServiceEngineNonP2P.getLabClient();
						// Example: the last non-p2p message was sent 4000 ms ago, so waitTime is
						// 10000 - 4000 = 6000 and {6000} is returned. At 12000 ms it is -2000, and
						// the client is marked verified.
						long waitTime = MIN_SPACE_TIME_BEFORE_P2P_SWITCH - (System.currentTimeMillis() - labClientNonP2P.getLastCommMessageSent());
						if (waitTime > 0) {
							// return wait time
							return new int[] {(int) waitTime};
						} else {
							// time is over - no switch regardless
							labClient.setP2PSwitchVerified(true);
						}
					}
				}
			}
		}

		// connection is OK to make a service call
		int[] result = new int[3];
		result[0] = remoteConnectionID;
		result[1] = remoteServiceEngineID;
		result[2] = labClient.userID;
		return result;
	}
	
	/**
	 * Keeps only rows with a positive device ID for the given connection. Returns an empty array,
	 * not null, when nothing matches.
	 */
	public synchronized long[] getRemoteDeviceIDsFromConnectionID(long connectionID) { 
		LongVector result = new LongVector(3, 3);
		for (int i=0; i<remoteDeviceIDs.size(); i++) {
			if ((remoteConnectionIDs.getLong(i) == connectionID) && (remoteDeviceIDs.getLong(i)>0)) {
				result.addElement(remoteDeviceIDs.elementAt(i));
			}
		}
		return result.getArray();
	}
	
	// register search result and add results to the builder
	private synchronized boolean registerSearchResult(long deviceID, ResultCollector remoteServiceEngineSearch) {
		int index = getIndexOfRemoteDeviceIDsForServiceCall(deviceID);
		if (index < 0) {
			return false;
		}
		remoteServiceEngineSearch.addResult(deviceID, (Long) remoteConnectionIDs.elementAt(index), (Long) remoteServiceEngineIDs.elementAt(index), -1);
		return true;		
	}

	// cache results of p2p route availabilities with timeout of 1 second
	private long p2pResetTime = 0;
	/**
	 * Maps a device ID to a Boolean answer. The whole map is cleared once more than 1000 ms have
	 * passed since the last clear, so an answer can be up to about a second old.
	 */
	private Hashtable p2pKnown = new Hashtable(50);
	/**
	 * Only secondary engines are checked. If the chosen row belongs to the primary engine, the
	 * scan finds no match and the cached answer is false. A missing route or a null client also
	 * caches false.
	 */
	public synchronized boolean isPeerToPeerModePossible(long deviceID) {
		// reset known results every timeout period
		if (System.currentTimeMillis() - p2pResetTime > 1000) {
			p2pKnown.clear();
			p2pResetTime = System.currentTimeMillis();
		}
		
		// known results
		Boolean knownResult = (Boolean) p2pKnown.get(new Long(deviceID)); 
		if (knownResult != null) {
			return knownResult.booleanValue();
		}
		
		// search again
		int index = getIndexOfRemoteDeviceIDsForServiceCall(deviceID);
		if (index < 0) {
			p2pKnown.put(new Long(deviceID), new Boolean(false));
			return false;
		}

		long remoteServiceEngineID = (Long) remoteServiceEngineIDs.elementAt(index);
		RemoteServiceEngine remoteServiceEngine = null;
		for (int j=0; j<secondaryRemoteServiceEngines.size(); j++) {
			remoteServiceEngine = (RemoteServiceEngine) secondaryRemoteServiceEngines.elementAt(j);
			if (remoteServiceEngine.hashCode() == remoteServiceEngineID) {
				p client = remoteServiceEngine.getLabClient();
				if (client != null) {
					boolean result = client.isPeerToPeerMode();
					p2pKnown.put(new Long(deviceID), new Boolean(result));
					return result;
				} else {
					p2pKnown.put(new Long(deviceID), new Boolean(false));
					return false;
				}
			}
		}
		
		p2pKnown.put(new Long(deviceID), new Boolean(false));
		return false;
	}
	
	// check the lock before execute remote calls
	private ConnectionVerifier connectionVerifier = null;
	/**
	 * Terminates the previous verifier before replacing it. Passing null just stops the old one.
	 */
	public void setConnectionVerifier(ConnectionVerifier connectionVerifier) {
		if (this.connectionVerifier != null) this.connectionVerifier.terminate();
		this.connectionVerifier = connectionVerifier;
	}

	// call receivers - this is the start
	public lorlelin.service.b.Message[] call(lorlelin.service.b.Service service, long[] receiverIDs, long deprecatedLockID, int secretKey) throws Exception {
		if (lorlelin.communication.CommunicationChannel.debug) {
			String dest = "";
			for (int j=0; j<receiverIDs.length; j++) {
				dest = dest+receiverIDs[j]+", "; 
			}
			CentralLog.get(lorlelin.communication.CommunicationChannel.debugLog).addMessageWithTimeStamp(lorlelin.communication.CommunicationChannel.getTimeStamp()+" CALL_SVC: "+service.getCallerID()+", recs: "+dest+"msgID: "+service.getInputMessage().getMessageID()+", "+ThreadUtil.getStackTrace());
		}
		
		// Any exception from check() propagates out of call() before anything is dispatched.
		if (connectionVerifier != null) {
			connectionVerifier.check(service.getCallerID(), receiverIDs);
		}
	
		ReturnMessages returnMessages = ((lorlelin.service.internal.ServiceCall) service).getReturnMessages();

		// process remote device calls
		// collect info for remote calls
		ResultCollector remoteServiceEngineSearch = new ResultCollector();
		for (int index=0; index< returnMessages.getMessagesCount(); index++) {
			try {
				// Receivers that already have a reply are skipped. Local devices are not handled
				// here; processLocalCall handles them later.
				if (returnMessages.isMessageSet(index)) continue;

				lorlelin.service.device.Device device = getDevice(receiverIDs[index]);
				if (device == null) {
					if (!registerSearchResult(receiverIDs[index], remoteServiceEngineSearch)) {
						lorlelin.service.b.Message exceptionMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_N0_SUCH_DEVICE_CONNECTED);
						exceptionMessage.addParameterString("No such device is currently connected.");
						returnMessages.setMessage(exceptionMessage, receiverIDs[index]);
						if (lorlelin.communication.CommunicationChannel.debug) {
							String dest = "";
							for (int j=0; j<receiverIDs.length; j++) {
								dest = dest+receiverIDs[j]+", "; 
							} 
							CentralLog.get(lorlelin.communication.CommunicationChannel.debugLog).addMessageWithTimeStamp(lorlelin.communication.CommunicationChannel.getTimeStamp()+" CALL_SV1: "+service.getCallerID()+", recs: "+dest+"msgID: "+service.getInputMessage().getMessageID()+", "+" eD:"+receiverIDs[index]+" -> No such device is currently connected.");
						}
					}
				}
			} catch (Exception e) {
				// Catching per receiver keeps one failing receiver from stopping the others; that
				// receiver is simply left without a reply from this loop.
				System.out.println("Error in processing service calls (DeviceManager): "+e);
			}
		}
		int[] remoteRegistreeIDs = null;
		if (remoteServiceEngineSearch.getResultCount() > 0) {
			Vector searchResult = remoteServiceEngineSearch.getResult();
			remoteRegistreeIDs = new int[searchResult.size()];
			// remote service calls are asynchronous
			for (int index=0; index<searchResult.size(); index++) {
				RemoteTarget re = (RemoteTarget) searchResult.elementAt(index);
				// The ID returned by remoteCall is stored at the same position as its target, so
				// the final analysis can pair them again.
				remoteRegistreeIDs[index] = getRemoteServiceEngine(re.remoteServiceEngineID).remoteCall(service, re.remoteDeviceIDs, re.remoteConnectionIDs, returnMessages, deprecatedLockID);
				if (lorlelin.communication.CommunicationChannel.debug) {
					String dest = "";
					for (int j=0; j<re.remoteConnectionIDs.size(); j++) {
						dest = dest+re.remoteConnectionIDs.getLong(j)+":"+re.remoteDeviceIDs.getLong(j)+", "; 
					} 
					CentralLog.get(lorlelin.communication.CommunicationChannel.debugLog).addMessageWithTimeStamp(lorlelin.communication.CommunicationChannel.getTimeStamp()+" CALL_SV2: "+service.getCallerID()+", Rrecs: "+dest+"msgID: "+service.getInputMessage().getMessageID()+" -> remote call");
				}
			}
		}
		
		// process local device calls
		processLocalCall(service, returnMessages, true);
		
		// wait for all messages to complete
		returnMessages.waitForMassageToComplete();
		
		// perform final analysis of remote calls
		if (remoteRegistreeIDs != null) {
			// Reads the collector's result a second time and relies on it keeping the same order
			// as during dispatch.
			Vector searchResult = remoteServiceEngineSearch.getResult();
			for (int i=0; i<remoteRegistreeIDs.length; i++) {
				RemoteTarget re = (RemoteTarget) searchResult.elementAt(i);
				if (re != null) {
					RemoteServiceEngine rse = getRemoteServiceEngine(re.remoteServiceEngineID);
					if (rse != null) {
						rse.finalCallAnalysis(service, returnMessages, remoteRegistreeIDs[i]);
					}
				}
			}
		}
		
		return returnMessages.getMassages();
	}
	
	// forward service calls to local devices only
	public void executeLocalCall(lorlelin.service.b.Service service, ReturnMessages returnMessages, int secretKey, long deprecatedLockID) {
		processLocalCall(service, returnMessages, false);
	}

	// process local calls
	private void processLocalCall(lorlelin.service.b.Service service, ReturnMessages returnMessages, boolean checkLocalSecurity) {
		long[] receiverIDs = returnMessages.getReceiverIDs();

		// checking for internal device monitor requests
		for (int i=0; i<receiverIDs.length; i++) {
			if (isDeviceExist(receiverIDs[i])) {
				// this is monitor request to local devices 
				if (service.getServiceID() == ServiceConstants.SERVICE_ID_MONITOR_ADD_PROCESS) {
				} else if (service.getServiceID() == ServiceConstants.SERVICE_ID_MONITOR_SUBMIT_ATTRIBUTES_SERVICE) {
				} else if (service.getServiceID() == ServiceConstants.SERVICE_ID_MONITOR_ADD_SUBSCRIBER) {
				} else if (service.getServiceID() == ServiceConstants.SERVICE_ID_MONITOR_REMOVE_SUBSCRIBER) {
				} else if (service.getServiceID() == ServiceConstants.SERVICE_ID_MONITOR_SET_EXCLUSIVE_CONTROLLER) {
				} else if (service.getServiceID() == ServiceConstants.SERVICE_ID_MONITOR_ALLOW_JOIN) {
				} else if (service.getServiceID() == ServiceConstants.SERVICE_ID_MONITOR_REMOVE_PROCESS) {
				} else {
					// For other services the loop moves on to the next receiver, so a non-monitor
					// service never leaves this method early.
					continue;
				}
				monitorReceiverManager.receiveMonitorRequest(service, returnMessages);
				// Returning here also skips the per-device loop for every other receiver in the
				// same call.
				return;
			}
		}
		
		// call all local receivers
		for (int index=0; index< receiverIDs.length; index++) {
			try {
				lorlelin.service.device.Device device = getDevice(receiverIDs[index]);
				// Receivers that are not local devices were handled as remote calls in call() and
				// are skipped here.
				if (device == null) continue;
				if (returnMessages.isMessageSet(index)) continue;
				
				// check for central security restrictions for calling foreign  devices
				if (device.getDeviceID()>0) {
					// check for central security restrictions for calling foreign  devices
					boolean isServiceCallAllow = false;
					try {
						isServiceCallAllow = true;
					} catch (Exception e) {
						System.out.println("Error in checking security using permission SecurityChecker: "+e);
						e.printStackTrace();
					}
					if (!isServiceCallAllow) {
						lorlelin.service.b.Message exceptionMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_CENTRAL_SECURITY_RESTRICTION);
						exceptionMessage.addParameterInt(1234567890);
						exceptionMessage.addParameterString("Service can not be performed due to central security restrictions.");
						returnMessages.setMessage(exceptionMessage,receiverIDs[index]);
						throw new Exception("Central Security Restrictions !!!");
					}
				}				
				
				// check if this call is cancelled by caller
				if (service.getInputMessage().isCancelled()) {
					// Cancellation is checked for each receiver, so a cancel that arrives during
					// the loop stops the receivers that come later.
					lorlelin.service.b.Message exceptionMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_SERVICE_CANCELLED);
					exceptionMessage.addParameterInt(1234567890);
					exceptionMessage.addParameterString("Service is cancelled by caller.");
					returnMessages.setMessage(exceptionMessage,receiverIDs[index]);
				} else {
					lorlelin.service.b.Message returnMessage = null;
					try {
						if (lorlelin.communication.CommunicationChannel.debug) {
							CentralLog.get(lorlelin.communication.CommunicationChannel.debugLog).addMessageWithTimeStamp(lorlelin.communication.CommunicationChannel.getTimeStamp()+" RECV_SVC: "+service.getCallerID()+", msgID: "+service.getInputMessage().getMessageID()+", dev: "+device.getClass().getName());
						}
						// An exception from processService is caught, which leaves returnMessage
						// null so the receiver gets the null-message exception reply instead.
						returnMessage = 
							device.processService(service.getCallerID(), service.getServiceID(), service.getInputMessage(), service.getUpdateMessageListener());
					} catch (Exception e) {
						System.out.println("Error in performing service (processLocalCall): "+e);
						e.printStackTrace();
					}
					if (returnMessage != null) {
						returnMessages.setMessage(returnMessage,receiverIDs[index]);
					} else {
						lorlelin.service.b.Message exceptionMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_NULL_MESSAGE);
						exceptionMessage.addParameterInt(1234567890);
						exceptionMessage.addParameterString("Null message was returned by receiver.");
						returnMessages.setMessage(exceptionMessage,receiverIDs[index]);
					}
				}
			} catch (Exception e) {
				// Failures for one receiver are printed and the loop continues with the next one.
				System.out.println("Error in processing Local Calls: "+e);
			}
		}
	}
}
