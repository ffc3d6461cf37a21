/*
 * Starts a demo node that opens two p connections, registers devices 1011 and 1012 with the
 * DeviceRegistry, and starts device 1011 calling the square service on eight devices spread over
 * the test nodes. main sets the protocol handler property, the JSSE provider and the
 * CommunicationChannel flags before init runs, because init creates the connections. The listener
 * methods answer instruction callbacks and log remote device connection info.
 */
package lorlelin.service.examples;


import java.security.Security;

import lorlelin.communication.CommunicationChannel;
import lorlelin.communication.client.InstructionListener;
import lorlelin.communication.client.p;
import lorlelin.communication.client.Instruction;
import lorlelin.service.device.DeviceRegistry;
import lorlelin.service.device.RemoteDeviceConnectionInfo;
import lorlelin.service.device.RemoteDeviceConnectionListener;

public class TestNode1 implements InstructionListener, RemoteDeviceConnectionListener {

	public static final long deviceID1 = 1011;
	public static final long deviceID2 = 1012;

	public void init() throws Exception {
		String ssURL = "http://webserver1.example/";
		String csAddress = "127.0.0.1";
		int csPort = 1901;
		
		int connectionID = 101;
		// Kept negative and negated at each constructor call, so p receives 1102222.
		int groupID = -(1102222);
		int canID = 100001;	
		
		int authCode = 122211;
		int keyID = 78;

		// start pc1
		lorlelin.communication.client.b.ProxyConfiguration.setAllProxySettings(ssURL);
		p labClient = new p(ssURL, csAddress,
				csPort, connectionID, -groupID, canID, authCode, keyID, this);
		labClient.startCommunication();

		csAddress = "127.0.0.1";
		// The second connection uses its own CAN ID 100002 and connection ID 111 but reuses the
		// group, auth code and key ID.
		canID = 100002;
		groupID = -(1102222);
		
		connectionID = 111;
		p labClient2 = new p(ssURL, csAddress, csPort,
				connectionID, -groupID, canID, authCode, keyID, this);
		labClient2.startCommunication();
		
		// The registry is started and given the first p as its main link and the second as a
		// secondary one before any device is added.
		DeviceRegistry.start();
		DeviceRegistry.getDeviceRegistry().setLabClient(labClient);
		DeviceRegistry.getDeviceRegistry().addSecondaryConnection(labClient2);
		DemoDevice device11 = new DemoDevice();
		device11.setDeviceID(deviceID1);
		
		DemoDevice device12 = new DemoDevice();
		device12.setDeviceID(deviceID2);

		
		
		DeviceRegistry.getDeviceRegistry().addDevice(device11);
		DeviceRegistry.getDeviceRegistry().addDevice(device12);
		DeviceRegistry.getDeviceRegistry().addRemoteDeviceConnectionListener(this);
		

		// The list holds this node's own devices 1011 and 1012 plus both devices of each other
		// test node. receiverID stays -1, so the demo loop makes only the group call.
		device11.receiverIDs = new long[] { 1011, 1012, 1021, 1022, 1031, 1032, 1041, 1042 };

		
		// Only device11 runs the demo thread; device12 just answers calls.
		device11.startDemo();
	}

	/**
	 * Verification rejects every instruction, while executeInstruction reports success.
	 */
	public boolean verifyInstruction(Instruction instruction) {
		return false;
	}

	public boolean executeInstruction(Instruction instruction) {
	
		return true;
	}

	public void communicationEvent(int eventID, int status, int connectionID,
			int userData) {
		
	}

	public synchronized void receiveRemoteDeviceConnectionInfo(
			RemoteDeviceConnectionInfo[] info) {
		
		System.out.println(" *** RemoteDeviceConnectionInfo: " + info.length);
		
		for (int i = 0; i < info.length; i++) {
			RemoteDeviceConnectionInfo rc = info[i];
			
			// Logs the ID, status, connection ID and CAN ID of each entry.
			System.out.println(" *** RemoteDeviceConnectionInfo: " + rc.deviceID + " : " + rc.connectionStatus + " : " + rc.connectionID + " : " + rc.canID);
			
		}
	}

	public static void main(String[] arg) {

		System.setProperty("java.protocol.handler.pkgs",
				"com.sun.net.ssl.internal.www.protocol");
		Security.addProvider(Security.getProvider("SunJSSE"));

		CommunicationChannel.JAGA = false;  CommunicationChannel.AMAN = true;			CommunicationChannel.RAIH = false;       // Turn this to your version;

		
		try {
			TestNode1 node1 = new TestNode1();
			node1.init();
		} catch (Exception e) {
			System.out.println("Error in starting TestNode1: " + e);
			// Prints the stack trace as well, so the failing step in init can be found.
			e.printStackTrace();
		}

	}

}
