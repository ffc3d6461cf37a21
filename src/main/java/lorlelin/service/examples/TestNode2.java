/*
 * Starts a demo node with one p connection and registers devices 1021 and 1022 with the
 * DeviceRegistry. It points device 1021's single-call demo at its sibling 1022. main sets the
 * protocol handler property, the JSSE provider and the CommunicationChannel flags before init
 * creates the connection. The listener methods answer instruction callbacks and log remote
 * connection info.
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

public class TestNode2 implements InstructionListener, RemoteDeviceConnectionListener {

	public static final long deviceID1 = 1021;
	public static final long deviceID2 = 1022;

	public void init() throws Exception {
		String ssURL = "http://webserver1.example/";
		String csAddress = "127.0.0.1";
		int csPort = 1901;
		
		int connectionID = 102;
		// groupID is negated at the constructor call, so p receives 1102222. CAN ID 100001 matches
		// the first connection of TestNode1.
		int groupID = -(1102222);			int canID = 100001;			
		int authCode = 122211;
		int keyID = 78;

		// start pc1
		lorlelin.communication.client.b.ProxyConfiguration.setAllProxySettings(ssURL);
		p labClient = new p(ssURL, csAddress,
				csPort, connectionID, -groupID, canID , authCode, keyID, this);
		labClient.startCommunication();
		
		// The registry is started after the p instance is running and is given it as the main link
		// before devices are added.
		DeviceRegistry.start();
		DeviceRegistry.getDeviceRegistry().setLabClient(labClient);

		DemoDevice device21 = new DemoDevice();
		device21.setDeviceID(deviceID1);
		
		DemoDevice device22 = new DemoDevice();
		device22.setDeviceID(deviceID2);

		
		
		DeviceRegistry.getDeviceRegistry().addDevice(device21);
		DeviceRegistry.getDeviceRegistry().addDevice(device22);
		
		
		DeviceRegistry.getDeviceRegistry().addRemoteDeviceConnectionListener(this);
		
		// Makes doDemoSingle on device21 call device 1022 with input 11. receiverIDs stays null,
		// so doDemoMultiple on it returns at once.
		device21.receiverID = deviceID2;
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

	public void communicationEvent(int eventID, int status, int connectionID, int userData) {
		
	}
	
	public synchronized void receiveRemoteDeviceConnectionInfo(
			RemoteDeviceConnectionInfo[] info) {
		
		System.out.println(" *** RemoteDeviceConnectionInfo: " + info.length);
		
		for (int i = 0; i < info.length; i++) {
			RemoteDeviceConnectionInfo rc = info[i];
			
			// Logs only the ID and status of each entry.
			System.out.println(" *** RemoteDeviceConnectionInfo: " + rc.deviceID + " : " + rc.connectionStatus);
			
		}
	}
	
	public static void main(String[] arg) {
		
		System.setProperty("java.protocol.handler.pkgs",
				"com.sun.net.ssl.internal.www.protocol");
		Security.addProvider(Security.getProvider("SunJSSE"));

		
		CommunicationChannel.JAGA = false;  	CommunicationChannel.AMAN = true;			    CommunicationChannel.RAIH = false;       // Turn this to your version;
		
		
		try {
			TestNode2 node2 = new TestNode2();
			node2.init();
		} catch (Exception e) {
			// Only the message is printed, with no stack trace.
			System.out.println("Error in starting TestNode1: " + e);
		}

	}

}
