/*
 * Starts one node of a multi-CAN setup from the node number given on the command line. The
 * constructor loads every node description from the configuration file, keeps the matching one as
 * the local node, and leaves the others in nodeInfos as remote nodes. init then works in order: it
 * opens the connections, registers a DeviceEx for each local device ID, and maps remote device IDs
 * to their nodes. Next it registers for remote connection reports and starts a thread that
 * periodically calls a service on each remote node's first device. If no node matches, only the
 * printing runs.
 */
package lorlelin.webTop.comm.example.multican;

import java.util.Vector;

import lorlelin.communication.client.p;
import lorlelin.service.b.Service;
import lorlelin.service.b.Message;
import lorlelin.service.device.RemoteDeviceConnectionListener;
import lorlelin.service.internal.engine.CallRunner;

/**
 *
 *  This example demonstrates the use of multiple CANs in a
 *    single device. Defining internal and external devices.
 *    Using remote device registry and remote device monitoring.
 *
 *
 */

public class NodeEx implements Runnable, RemoteDeviceConnectionListener	 {
	/**
	 * The node number requested on the command line, compared with each loaded NodeInfo's ID.
	 */
	private int						nodeInfoID				= -1;
	/**
	 * The local node's description; it stays null when no loaded entry matches, which makes init
	 * return at once and printNodeInfo print NULL.
	 */
	private NodeInfo				nodeInfo				= null;
	/**
	 * Filled by the loader with all nodes, then shrunk by the constructor to the remote nodes
	 * only; every later loop over it treats its entries as other nodes.
	 */
	private Vector					nodeInfos				= new Vector();
	private static String			confFile				= "ConstantParams.txt";



	public NodeEx(int nodeID) {
		nodeInfoID						= nodeID;

		// load Configuration Parameters
		NodeInfoLoader.loadConfigurationFile(confFile, nodeInfos);

		// select the NodeInfo to be used in this device
		for (int i = 0; i < nodeInfos.size(); ++i) {
			// This local variable shadows the field, so the match is stored through this.nodeInfo.
			NodeInfo nodeInfo				= (NodeInfo)nodeInfos.elementAt(i);
			if (nodeInfo.getNodeInfoID() == nodeInfoID) {
				this.nodeInfo					= nodeInfo;
				// remove from the list
				nodeInfos.removeElementAt(i);
				// The loader numbers nodes 1..N, so at most one entry matches. For example, with
				// nodes 1, 2 and 3 and argument 2, node 2 becomes local and nodeInfos ends as [1,
				// 3].
				break;
			}
		}
		// display
		NodeInfoLoader.printNodeIndo(nodeInfos);
		// Prints the local node after the remaining remote ones.
		printNodeInfo();

		// init e-Lab Classes
		init(nodeInfo, nodeInfos);
	}

	/**
	 * The thread is started last, so service calls go out only after the connections, devices and
	 * remote registry entries exist.
	 */
	private void init(NodeInfo nodeInfo, Vector nodeInfos)	{
		if (nodeInfo == null) return;


		// init Networking and clients
		initNetwork(nodeInfo, nodeInfos);

		// init Devices
		initDevices(nodeInfo);

		// Create the remote node registry
		initRemoteNodeRegistry(nodeInfos);

		// add device listener
		lorlelin.service.device.DeviceRegistry.getDeviceRegistry().addRemoteDeviceConnectionListener(this);


		// start to send service calls to remote devices
		new Thread(this).start();
	}

	/**
	 * Starts one SubscriptionClient per remote node, subscribing to that node's first device with
	 * the local userID. The client's constructor starts its own retry thread, and a remote node
	 * with no device IDs makes deviceIDs[0] throw.
	 */
	private void initClientEx(NodeInfo nodeInfo, Vector nodeInfos) {
		NodeInfo nInfo				= null;
		for (int i = 0; i < nodeInfos.size(); ++i) {
			nInfo						= (NodeInfo)nodeInfos.elementAt(i);
			new SubscriptionClient(nInfo.deviceIDs[0], nodeInfo.userID);
		}
	}

	/**
	 * Each device ID gets its own DeviceEx instance. The single try covers the whole loop, so one
	 * failed registration skips all later IDs.
	 */
	private void initDevices(NodeInfo nodeInfo)	{
		try {
			// for all device ids
			for (int i = 0; i < nodeInfo.deviceIDs.length; ++i) {
				System.out.println("initDevices: " + nodeInfo.deviceIDs[i]);
				// create device to be run
				lorlelin.webTop.comm.CommManager.getDeviceCommManager().registerDevice(new DeviceEx(), nodeInfo.deviceIDs[i], "ParamString1001");
			}
		} catch (Exception e) {	System.out.println("Error in init Devices: " + e); e.printStackTrace();}
	}

	/**
	 * Links every device of a remote node to that node's internal device ID. For example, a node
	 * with devices 301 and 302 and internal ID 300 adds (301, 300) and (302, 300).
	 */
	private void initRemoteNodeRegistry(Vector nodeInfos)	{
		NodeInfo	nInfo		= null;
		lorlelin.webTop.comm.a.a.RemoteNodeRegistry remoteNodeRegistry		= lorlelin.webTop.comm.a.a.RemoteNodeRegistry.getRemoteNodeRegistry();

		// for all nodeInfos
		for (int i = 0; i < nodeInfos.size(); ++i) {
			nInfo						= (NodeInfo)nodeInfos.elementAt(i);
			// for all listed device ids
			for (int j = 0; j < nInfo.deviceIDs.length; ++j) {
				System.out.println("RemoteNodeRegistry: " + nInfo.deviceIDs[j] + ":" + nInfo.internalDeviceID);
				remoteNodeRegistry.add(nInfo.deviceIDs[j], nInfo.internalDeviceID);
			}
		}
	}


	/**
	 * One primary connection is built for the local node, plus one secondary per remote node.
	 * Secondary i uses connectionID + 1 + i and that remote node's canID. For example, a local
	 * connectionID of 10 with two remote nodes gives 11 and 12.
	 */
	private void initNetwork(NodeInfo nodeInfo, Vector nodeInfos)	{
		// NetworkClient ONLY -- primary connection required
		p commClient		= null;

		// ----------------------------------------------------------------------------------
		//  PARAMETERS
		lorlelin.communication.CommunicationChannel.JAGA							= false;
		// These are static flags on CommunicationChannel, set before any connection object is
		// built, so they apply to every connection in the process.
		lorlelin.communication.CommunicationChannel.AMAN							= true;
		lorlelin.communication.CommunicationChannel.RAIH							= false;

		String					URL_CSServer				= "https://webserver1.commhost.example/";
		String					address						= "127.0.0.1";
		int						port						= 1901;
		// Only connectionID and canID come from the node description; the remaining values are the
		// same for every node.
		int						connectionID				= nodeInfo.connectionID;
		int						groupID						= -1102222;
		int						canID						= nodeInfo.canID;
		int						userID						= 122211;
		int						userKey						= 78;


		// ----------------------------------------------------------------------------------
		// Create a primary connection
		lorlelin.communication.client.b.ProxyConfiguration.setAllProxySettings(URL_CSServer);

		// The primary connection carries the local node's canID.
		commClient                 = new p(
							URL_CSServer, address, port, connectionID, groupID, canID, userID, userKey
		);
		lorlelin.webTop.comm.CommManager.getCommManager().setPrimaryConnection(commClient);
		// Gives the primary connection's owner the local node's internal device ID, which is also
		// used below as the sender of service calls.
		lorlelin.webTop.comm.CommManager.getCommManager().setDeviceID(nodeInfo.internalDeviceID);

		// ----------------------------------------------------------------------------------
		// Create secondary connections for every other can except itself
		for (int i = 0; i < nodeInfos.size(); ++i) {
			NodeInfo nInfo						= (NodeInfo)nodeInfos.elementAt(i);

			// Each secondary reuses the shared parameters but takes the remote node's canID and a
			// connection ID offset past the primary one.
			commClient                 = new p(
				URL_CSServer, address, port, connectionID + 1 + i, groupID, nInfo.canID, userID, userKey
			);
			lorlelin.webTop.comm.CommManager.getClientCommManager().addSecondaryConnection(commClient);
		}
	}





	/**
	 * Prints the same fields as NodeInfoLoader.printNodeIndo, but for the local node only, and
	 * handles a missing match.
	 */
	private void printNodeInfo() {
		System.out.println("+*+*+*+*+*+*+*+*+*+*+*+*+*+*+*+*+*+*+*+*+");
		if (nodeInfo == null) { System.out.println("NodeInfo: NULL"); return;}

		System.out.println("Node Info: " + nodeInfo.getNodeInfoID());
		System.out.println("CONNECTION_ID: " + nodeInfo.connectionID);
		System.out.println("CAN_ID: " + nodeInfo.canID);
		System.out.println("INTERNAL_DEVICE_ID: " + nodeInfo.internalDeviceID);

		for (int j = 0; j < nodeInfo.deviceIDs.length; ++j) {
			System.out.println("DEVICE_ID_" + (j + 1) + ": " +nodeInfo.deviceIDs[j]);
		}
		System.out.println("USER_ID: " + nodeInfo.userID);
	}


	/**
	* Remote device connection monitoring
	*/
	public void receiveRemoteDeviceConnectionInfo(lorlelin.service.device.RemoteDeviceConnectionInfo[] connInfo) {
		// Receives reports from the DeviceRegistry this object joined in init. It prints one line
		// per entry, flagging disconnected devices with FALSE.
		System.out.println("  NodeEx connInfo: " + connInfo.length);
		lorlelin.service.device.RemoteDeviceConnectionInfo cInfo				= null;

		for (int i = 0; i < connInfo.length; ++i) {
			cInfo						= connInfo[i];

			if (cInfo.connectionStatus) {
				System.out.println(i + " NodeEx connInfo: " + cInfo.deviceID + ":" + cInfo.connectionID + ":" + cInfo.canID + ": TRUE");
			} else {
				System.out.println(i + " NodeEx connInfo: " + cInfo.deviceID + ":" + cInfo.connectionID + ":" + cInfo.canID + ":     *** FALSE");
			}
		}
	}


	/**
	*  Service calling to other devices
	*/
	public void run() {
		// Runs on the thread started at the end of init.
		demoServiceCallToOtherDevices();
	}


	/**
	*  Service calling to other devices
	*/
	private void demoServiceCallToOtherDevices() {
		// Every 8 seconds, each remote node gets one service 123 call carrying "HELLO: i", sent
		// from the local internal device ID to its first device. An exception is caught once per
		// round, so it skips the rest of that round's nodes but not later rounds.
		for (int i = 0; i < 1000000; ++i) {
			try {
				Thread.currentThread().sleep(8000);

				// send a service call to the first device of every other node
				NodeInfo 	nInfo				= null;

				for (int n = 0; n < nodeInfos.size(); ++n) {
					nInfo						= (NodeInfo)nodeInfos.elementAt(n);
					System.out.println("Call device: " + nInfo.deviceIDs[0]);
					long[]					receiverIDs		= {nInfo.deviceIDs[0]};

					Message 	inputMessage		= lorlelin.service.b.MessageFactory.createInputMessage(123L);
					inputMessage.addParameterString("HELLO: " + i);

					Service								service					= lorlelin.service.b.ServiceFactory.createService(nodeInfo.internalDeviceID, 123L, inputMessage);

					// Measures wall-clock milliseconds around the blocking call only.
					long 							start					= System.currentTimeMillis();
					CallRunner		serviceCall				= new CallRunner();
					Message[]									outputMessages			= serviceCall.call(service, receiverIDs, 5000);
					System.out.println("Service call completed: " + nodeInfo.internalDeviceID + " : " + (System.currentTimeMillis() - start) + " ms");

					if (outputMessages != null) {
						for (int j = 0; j < outputMessages.length; ++j) {
							Message				outputMessage			= outputMessages[j];
							System.out.println("Reply From: " + receiverIDs[j] + ":" + outputMessage.getMessageID() + ":" + outputMessage.getParameterString(0));
						}
					}
				} // end nodeInfos
			} catch (Exception e) { e.printStackTrace(); }
		} // end for i index
	}

	/**
	*  Service calling to Central Server
	*/
	private void demoServiceCallToInternalServer() {
		// Same pattern as the remote-device loop, but it runs every second and addresses one fixed
		// receiver list.
		for (int i = 0; i < 1000000; ++i) {
			try {
				Thread.currentThread().sleep(1000);

				// send a service call to the CentralServer
				System.out.println("Call CentralServer: " + i);

				// device id of the central server
				long[]							receiverIDs				= {
					-42L,
					-42L,
					-42L
				};

				Message 		inputMessage			= lorlelin.service.b.MessageFactory.createInputMessage(123L);
				inputMessage.addParameterString("HELLO: " + i);


				Service								service					= lorlelin.service.b.ServiceFactory.createService(nodeInfo.internalDeviceID, 123L, inputMessage);

				long 							start					= System.currentTimeMillis();
				CallRunner		serviceCall				= new CallRunner();
				Message[]									outputMessages			= serviceCall.call(service, receiverIDs, 5000);
				System.out.println("Service call completed: " + nodeInfo.internalDeviceID + " : " + (System.currentTimeMillis() - start) + " ms");

				if (outputMessages != null) {
					for (int j = 0; j < outputMessages.length; ++j) {
						Message				outputMessage			= outputMessages[j];
						System.out.println("Reply From: " + receiverIDs[j] + ":" + outputMessage.getMessageID() + ":" + outputMessage.getParameterString(0));
					}
				}
			} catch (Exception e) { e.printStackTrace(); }
		} // end for i index
	}






	public static void main(String args[]) {

		// Parses args[0] as an integer; a missing argument or a non-numeric value throws before
		// any node is built. The constructor does all the work.
		NodeEx demo = new NodeEx(new Integer(args[0]).intValue());

	}

}
