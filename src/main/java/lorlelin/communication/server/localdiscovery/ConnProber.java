/*
 * Exchanges local-discovery messages over an existing client connection and keeps one ProbeWorker
 * per peer connection. Incoming instructions pass through verifyInstruction, which may also fire a
 * connection event. executeInstruction then copies the payload into a ProbeEvent and queues it on
 * the dispenser, and getObject later dispatches each event to the probe and time-sync handlers.
 * Probe requests are answered with a binary payload built by convertToByteArray, and responses are
 * parsed by convertFromByteArray into the matching LocalConnectionInfo. ConnProberManager owns the
 * instances and calls monitor periodically, and terminate stops all of this through the shared
 * keepRunning flag.
 */
package lorlelin.communication.server.localdiscovery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import lorlelin.communication.client.DataPacket;
import lorlelin.communication.client.InstructionListener;
import lorlelin.communication.client.p;
import lorlelin.communication.client.Instruction;
import lorlelin.service.internal.ServiceConstants;
import lorlelin.webTop.comm.a.SubscriptionCommMessages;
import lorlelin.communication.client.CommunicationClient;
import lorlelin.communication.internalserver.InternalServerManager;

public class ConnProber implements InstructionListener, lorlelin.util.objectdispenser.ObjectDispenserListener {

	/**
	 * The client connection this prober listens on; its userID and canID identify the default
	 * connection that triggerConnectionEvent ignores.
	 */
	private p labClient = null;

	private ConnLocalInfoManager localInfoManager = null;
	private ConnProberManager connProberManager = null;
	/**
	 * ProbeWorker instances, at most one per userID/canID pair, created by monitor and terminated
	 * by terminate.
	 */
	private Vector probeWorkers = null;

	/**
	 * Moves ProbeEvent handling off the instruction callbacks; this object is registered as its
	 * listener, and getObject receives the queued events.
	 */
	private lorlelin.util.objectdispenser.ObjectDispenser dispenser = null;

	/**
	 * Marks instructions as belonging to this protocol; verifyInstruction accepts and
	 * executeInstruction handles only this component ID.
	 */
	protected final static int DATA_PACKET_COMPONENT_ID = 829035961;

	protected final static int DATA_PACKET_COMMAND_ID_PROBE_REQUEST = 0x00000001;
	protected final static int DATA_PACKET_COMMAND_ID_PROBE_RESPONSE = 0x00000002;

	protected final static int DATA_PACKET_COMMAND_ID_TIME_SYNC_REQUEST = 0x00000014;
	protected final static int DATA_PACKET_COMMAND_ID_TIME_SYNC_RESPONSE = 0x00000015;

	/**
	 * Cleared once by terminate; every entry point checks it first, so a terminated prober stops
	 * reacting.
	 */
	private boolean keepRunning = true;

	/**
	 * Marker written after the connection entries; convertFromByteArray reads the trailing source
	 * node ID only when this exact value is found.
	 */
	private final static int EXTENDED_PROTOCOL_VERSION = 1001;

	public ConnProber(p labClient, ConnLocalInfoManager localInfoManager, ConnProberManager connProberManager) {
		this.localInfoManager = localInfoManager;
		this.connProberManager = connProberManager;
		this.labClient = labClient;

		this.labClient.addInstructionListener(this);
		this.probeWorkers = new Vector(16, 16);

		this.dispenser = new lorlelin.util.objectdispenser.ObjectDispenser("GENERAL_SERVICE_THREAD_POOL_M100");
		this.dispenser.addListener(this);
	}

	public p getLabClient() {
		return this.labClient;
	}

	public void terminate() {
		// The flag is cleared before anything is torn down, so monitor and the instruction
		// callbacks return early while workers are being terminated.
		this.keepRunning = false;
		this.dispenser.terminate();

		// terminate all
		ProbeWorker probeWorker = null;
		for (int i = 0; i < this.probeWorkers.size(); i++) {
			probeWorker = (ProbeWorker) this.probeWorkers.elementAt(i);
			probeWorker.terminate();
		}
		this.probeWorkers.removeAllElements();
	}

	/**
	 * Run by ConnProberManager after each signal or 10-second timeout; synchronized so two passes
	 * cannot add duplicate workers for the same peer.
	 */
	public synchronized void monitor() {
		if (!this.keepRunning) {
			return;
		}

		// kick in the prober for each specific connection
		LocalConnectionInfo[] localInfos = this.localInfoManager.getConnLocalInfos(this.labClient.canID);
		if (localInfos.length == 0) {
			return;
		}

		LocalConnectionInfo localInfo = null;
		ProbeWorker probeWorker = null;
		boolean exist = false;
		// Workers are matched by userID and canID: infos for (7, 3) and (8, 3) yield two workers,
		// and a later pass reuses both instead of creating new ones.
		for (int i = 0; i < localInfos.length; i++) {
			localInfo = localInfos[i];
			exist = false;
			for (int j = 0; j < this.probeWorkers.size(); j++) {
				probeWorker = (ProbeWorker) this.probeWorkers.elementAt(j);
				if ((probeWorker.getLocalInfo().getUserID() == localInfo.getUserID()) && (probeWorker.getLocalInfo().getCanID() == localInfo.getCanID())) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				probeWorker = new ProbeWorker(this.labClient, localInfo);
				this.probeWorkers.addElement(probeWorker);
			}
			// Called on every pass for new and existing workers alike, not only for one just
			// created.
			probeWorker.startWorkerThread();
		}
	}

	public void communicationEvent(int event, int sourceID, int param1, int param2) {
	}

	/**
	 * Returns true for every instruction carrying DATA_PACKET_COMPONENT_ID and false for
	 * everything else, including subscription messages that still fire a connection event.
	 */
	public boolean verifyInstruction(Instruction instruction) {
		if (!this.keepRunning) {
			return false;
		}

		// skip if local discovery is disabled
		if (!LocalDiscoveryManager.isEnabled) {
			return false;
		}

		// Instructions from the internal server's connection ID are never treated as probe
		// traffic.
		if (instruction.getUserID() == InternalServerManager.connectionID_M) {
			return false;
		}

		if (instruction.getComponentID() == DATA_PACKET_COMPONENT_ID) {
			// A probe or time-sync request from a peer closes that peer's current outlet, ignoring
			// any error from closing, before a connection event is fired for it.
			if ((instruction.getCommandID() == DATA_PACKET_COMMAND_ID_PROBE_REQUEST) || (instruction.getCommandID() == DATA_PACKET_COMMAND_ID_TIME_SYNC_REQUEST)) {
				// close the existing outlet of this connection
				LocalConnectionInfo conninfo = this.localInfoManager.getConnLocalInfos(instruction.getUserID(), this.labClient.canID);
				if (conninfo != null) {
					lorlelin.communication.oasis.client.a.OasisChannel outlet = conninfo.getOutlet();
					if (outlet != null) {
						try {
							outlet.close();
						} catch (Throwable t) {
						}
					}
				}

				// trigger program to proceed immediately without waiting
				this.triggerConnectionEvent(instruction.getUserID(), this.labClient.canID);
			}
			return true;
		}

		// subscription status changes also trigger a connection event
		if ((instruction.getComponentID() == ServiceConstants.COMPONENT_ID) && (instruction.getCommandID() == ServiceConstants.COMMAND_ID_MESSAGE_ID) && (instruction.getDataType() == CommunicationClient.LONG_DATA_TYPE) && ((instruction.longData == SubscriptionCommMessages.CREATE_SUBSCRIPTION_MESSAGE_ID_INPUT) || (instruction.longData == SubscriptionCommMessages.CREATE_SUBSCRIPTION_MESSAGE_ID_OUTPUT)
				|| (instruction.longData == SubscriptionCommMessages.FIND_OR_CREATE_SUBSCRIPTION_MESSAGE_ID_INPUT) || (instruction.longData == SubscriptionCommMessages.FIND_OR_CREATE_SUBSCRIPTION_MESSAGE_ID_OUTPUT))) {
			this.triggerConnectionEvent(instruction.getUserID(), this.labClient.canID);
		}

		return false;
	}

	/**
	 * Ignores the client's own userID/canID pair. For any other pair it records the event with the
	 * local info manager and wakes the manager thread, so monitor runs without waiting for its
	 * 10-second timeout.
	 */
	public void triggerConnectionEvent(int userID, int canID) {
		// if it is for default connection
		if ((this.labClient.userID == userID) && (this.labClient.canID == canID)) {
			return;
		}

		// proceed for non-default connection
		this.localInfoManager.receiveConnEvent(userID, canID);
		this.connProberManager.gotConnEvent();
	}

	/**
	 * Returns true without queuing anything once terminated, and false for foreign component IDs;
	 * each known command copies just the field its handler needs into a ProbeEvent for getObject.
	 */
	public boolean executeInstruction(Instruction instruction) {
		if (!this.keepRunning) {
			return true;
		}

		if (instruction.getComponentID() != DATA_PACKET_COMPONENT_ID) {
			return false;
		}

		ProbeEvent event = new ProbeEvent();
		event.commandID = instruction.getCommandID();

		// Unknown command IDs under this component fall through the switch and are still reported
		// as handled.
		switch (instruction.getCommandID()) {

		case DATA_PACKET_COMMAND_ID_PROBE_REQUEST:
			event.intArrayData = instruction.intArrayData;
			this.dispenser.addObject(event);
			break;

		case DATA_PACKET_COMMAND_ID_PROBE_RESPONSE:
			event.byteArrayData = instruction.byteArrayData;
			this.dispenser.addObject(event);
			break;

		case DATA_PACKET_COMMAND_ID_TIME_SYNC_REQUEST:
			event.outletDestinationNodeID = instruction.longData;
			this.dispenser.addObject(event);
			break;

		case DATA_PACKET_COMMAND_ID_TIME_SYNC_RESPONSE:
			event.outletDestinationNodeID = instruction.longData;
			this.dispenser.addObject(event);
			break;
		}

		return true;
	}

	/**
	 * Carries data from executeInstruction to getObject; the -1 defaults mark fields that were not
	 * filled.
	 */
	private class ProbeEvent {

		private int commandID = -1;
		private int[] intArrayData = null;
		private byte[] byteArrayData = null;
		private long outletDestinationNodeID = -1L;

		public ProbeEvent() {
		}
	}

	/**
	 * Runs each queued event; payloads that fail the shape checks are dropped silently.
	 */
	public void getObject(Object object) {
		if (object == null) {
			return;
		}

		ProbeEvent event = (ProbeEvent) object;
		switch (event.commandID) {

		case DATA_PACKET_COMMAND_ID_PROBE_REQUEST:
			if (event.intArrayData == null) {
				return;
			}
			// A probe request must carry exactly [userID, canID]; the userID is where the response
			// is sent.
			if (event.intArrayData.length != 2) {
				return;
			}
			this.processProbeRequest(event.intArrayData[0], event.intArrayData[1]);
			break;

		case DATA_PACKET_COMMAND_ID_PROBE_RESPONSE:
			if (event.byteArrayData == null) {
				return;
			}
			this.processProbeResponse(event.byteArrayData);
			break;

		case DATA_PACKET_COMMAND_ID_TIME_SYNC_REQUEST:
			// -1L is the unset default, so an event with that node ID is skipped.
			if (event.outletDestinationNodeID == -1L) {
				return;
			}
			this.processTimeSyncRequest(event.outletDestinationNodeID);
			break;

		case DATA_PACKET_COMMAND_ID_TIME_SYNC_RESPONSE:
			if (event.outletDestinationNodeID == -1L) {
				return;
			}
			this.processTimeSyncResponse(event.outletDestinationNodeID);
			break;
		}
	}

	/**
	 * Stamps the current time as the sync time on the info whose outlet destination matches the
	 * node ID; unknown IDs are ignored.
	 */
	private void processTimeSyncResponse(long outletDestinationNodeID) {
		LocalConnectionInfo conninfo = this.localInfoManager.getConnLocalInfos(outletDestinationNodeID);
		if (conninfo == null) {
			return;
		}
		conninfo.setOutletDestinationSyncTime(System.currentTimeMillis());
	}

	private void processTimeSyncRequest(long outletDestinationNodeID) {
		LocalConnectionInfo conninfo = this.localInfoManager.getConnLocalInfos(outletDestinationNodeID);
		if (conninfo == null) {
			return;
		}

		// Replies only when a sync is in progress for this info or a sync time was already
		// recorded; otherwise the request is ignored.
		if (conninfo.getOutletSyncProcessStatus() || (conninfo.getOutletDestinationSyncTime() != -1L)) {
			// record the sync start time
			conninfo.setOutletDestinationSyncTime(System.currentTimeMillis());

			try {
				DataPacket dataPacket = new DataPacket(conninfo.getUserID(), this.labClient.userID, 1, 0);
				// The response carries this side's source node ID, which the peer's
				// processTimeSyncResponse uses to look up its own info.
				CommunicationClient.addLong(dataPacket, DATA_PACKET_COMPONENT_ID, DATA_PACKET_COMMAND_ID_TIME_SYNC_RESPONSE, lorlelin.communication.oasis.client.a.OasisChannel.getSourceNodeID());
				this.labClient.sendDataPacket(dataPacket);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	private void processProbeRequest(int userID, int canID) {
		try {
			int[] localCanIDs = lorlelin.communication.server.LocalCanAuthManager.get().getCanIDs();
			int[] localKeyIDs = lorlelin.communication.server.LocalCanAuthManager.get().getKeyIDs();
			int[] localAuthCodes = lorlelin.communication.server.LocalCanAuthManager.get().getAuthCodes();
			ConnData[] conndatas = lorlelin.communication.server.LocalCanAuthManager.get().getConnDatas();

			// A response is sent only when the ConnData list and all three int lists are
			// non-empty.
			if ((conndatas != null) && (conndatas.length > 0) && (localCanIDs.length > 0) && (localKeyIDs.length > 0) && (localAuthCodes.length > 0)) {
				// Carries this client's own userID and canID, so the receiver's
				// processProbeResponse can find the matching LocalConnectionInfo.
				this.labClient.sendByteArray(userID, DATA_PACKET_COMPONENT_ID, DATA_PACKET_COMMAND_ID_PROBE_RESPONSE, convertToByteArray(lorlelin.communication.server.LocalCanAuthManager.get().getLocalauth(), this.labClient.userID, this.labClient.canID, localCanIDs, localKeyIDs, localAuthCodes, conndatas));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void processProbeResponse(byte[] data) {
		try {
			Vector ids = new Vector(6);
			ConnData[] conndatas = convertFromByteArray(ids, data);
			// Six entries are present when parsing reached the trailer step: localauth, user/can
			// pair, can IDs, key IDs, auth codes and outlet node ID, in that order.
			if (ids.size() != 6) {
				return;
			}

			long localauth = ((Long) ids.elementAt(0)).longValue();
			int userID = ((int[]) ids.elementAt(1))[0];
			int canID = ((int[]) ids.elementAt(1))[1];

			// Responses for a user/can pair with no local info are discarded.
			LocalConnectionInfo conninfo = this.localInfoManager.getConnLocalInfos(userID, canID);
			if (conninfo != null) {
				conninfo.setLocalauth(localauth);
				conninfo.setLocalConnAttributes(((int[]) ids.elementAt(2)), ((int[]) ids.elementAt(3)), ((int[]) ids.elementAt(4)), conndatas);
				conninfo.setOutletDestNodeID(((Long) ids.elementAt(5)).longValue());
				conninfo.setInfoTimeStamp();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Layout through DataOutputStream: long localauth, int userID, int canID, three int arrays
	 * each preceded by its length, a count of ConnData entries each written as int type, UTF
	 * address and int port, then the protocol marker and a long source node ID. For example, one
	 * can ID, key ID and auth code plus one entry with an 8-byte address gives 16 + 24 + 4 + 18 +
	 * 12 = 74 bytes.
	 */
	public static byte[] convertToByteArray(long localauth, int userID, int canID, int[] localCanIDs, int[] localKeyIDs, int[] localAuthCodes, ConnData[] conndatas) throws Exception {
		byte[] result = null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		dout.writeLong(localauth);
		dout.writeInt(userID);
		dout.writeInt(canID);
		dout.writeInt(localCanIDs.length);
		for (int i = 0; i < localCanIDs.length; i++) {
			dout.writeInt(localCanIDs[i]);
		}
		dout.writeInt(localKeyIDs.length);
		for (int i = 0; i < localKeyIDs.length; i++) {
			dout.writeInt(localKeyIDs[i]);
		}
		dout.writeInt(localAuthCodes.length);
		for (int i = 0; i < localAuthCodes.length; i++) {
			dout.writeInt(localAuthCodes[i]);
		}
		dout.writeInt(conndatas.length);

		ConnData conndata = null;
		for (int i = 0; i < conndatas.length; i++) {
			conndata = conndatas[i];
			dout.writeInt(conndata.getAddressType());
			dout.writeUTF(conndata.getAddress());
			dout.writeInt(conndata.getPort());
		}

		dout.writeInt(EXTENDED_PROTOCOL_VERSION);
		dout.writeLong(lorlelin.communication.oasis.client.a.OasisChannel.getSourceNodeID());

		result = bout.toByteArray();

		try {
			bout.close();
		} catch (Exception e) {
		}
		try {
			dout.close();
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Reverses convertToByteArray, appending six entries to ids and returning the ConnData
	 * entries; a truncated or malformed body before the trailer throws to the caller.
	 */
	public static ConnData[] convertFromByteArray(Vector ids, byte[] data) throws Exception {
		ConnData[] result = null;
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream din = new DataInputStream(bin);
		long localauth = din.readLong();
		ids.addElement(new Long(localauth));

		int[] ucIDs = new int[2];
		ucIDs[0] = din.readInt(); // get user ID
		ucIDs[1] = din.readInt(); // get can ID
		ids.addElement(ucIDs);

		// readLength rejects a negative count or one larger than the remaining bytes could hold,
		// so a corrupted length cannot force a huge array allocation.
		int datalength = readLength(din, 4);
		int[] canIDs = new int[datalength];
		for (int i = 0; i < datalength; i++) {
			canIDs[i] = din.readInt(); // get can ID
		}
		ids.addElement(canIDs);

		datalength = readLength(din, 4);
		int[] keyIDs = new int[datalength];
		for (int i = 0; i < datalength; i++) {
			keyIDs[i] = din.readInt(); // get key ID
		}
		ids.addElement(keyIDs);

		datalength = readLength(din, 4);
		int[] authCodes = new int[datalength];
		for (int i = 0; i < datalength; i++) {
			authCodes[i] = din.readInt(); // get auth code
		}
		ids.addElement(authCodes);

		// each entry holds at least an address type, an empty UTF string and a port
		datalength = readLength(din, 10);
		result = new ConnData[datalength];
		for (int i = 0; i < datalength; i++) {
			int addressType = din.readInt();
			String address = din.readUTF();
			int port = din.readInt();

			result[i] = new ConnData(addressType, address, port);
		}

		// The trailer is optional: a payload ending after the connection entries makes readInt
		// throw, which is swallowed, and a marker other than EXTENDED_PROTOCOL_VERSION skips the
		// node ID; both cases record -1L.
		int extentedProtocolVersion = -1;
		long outletDestNodeID = -1L;
		try {
			extentedProtocolVersion = din.readInt();
			if (extentedProtocolVersion == EXTENDED_PROTOCOL_VERSION) {
				outletDestNodeID = din.readLong();
			}
		} catch (Throwable t) {
		}
		if ((extentedProtocolVersion == -1) || (outletDestNodeID == -1L)) {
			ids.addElement(new Long(-1L));
		} else {
			ids.addElement(new Long(outletDestNodeID));
		}

		try {
			bin.close();
		} catch (Exception e) {
		}
		try {
			din.close();
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * With 40 bytes left and minEntrySize 4, any length above 10 throws; with minEntrySize 10 and
	 * 25 bytes left, at most 2 connection entries are allowed.
	 */
	private static int readLength(DataInputStream din, int minEntrySize) throws IOException {
		int length = din.readInt();
		if ((length < 0) || (length > din.available() / minEntrySize)) {
			throw new IOException("Invalid array length: " + length);
		}
		return length;
	}
}
