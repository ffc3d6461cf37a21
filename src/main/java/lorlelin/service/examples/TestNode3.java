/*
 * Starts a demo node with one p connection and registers devices 1031 and 1032 with the
 * DeviceRegistry. It points device 1031's single-call demo at its sibling 1032. main sets the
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

public class TestNode3 implements InstructionListener, RemoteDeviceConnectionListener {

	public static final long deviceID1 = 1031;
	public static final long deviceID2 = 1032;

	public void init() throws Exception {
		String ssURL = "http://webserver1.example/";
		String csAddress = "127.0.0.1";
		int csPort = 1901;
		
		int connectionID = 103;
		// Negated at the constructor call, so p receives 1102222. CAN ID 100002 matches the second
		// connection of TestNode1.
		int groupID = -(1102222);	
		int canID = 100002;		
		
		int authCode = 122211;
		int keyID = 78;

		// start pc1
		lorlelin.communication.client.b.ProxyConfiguration.setAllProxySettings(ssURL);
		p labClient = new p(ssURL, csAddress,
				csPort, connectionID, -groupID, canID,  authCode, keyID, this);
		labClient.startCommunication();
		
		// The registry is started after the p instance is running and is given it as the main link
		// before devices are added.
		DeviceRegistry.start();
		DeviceRegistry.getDeviceRegistry().setLabClient(labClient);

		DemoDevice device31 = new DemoDevice();
		device31.setDeviceID(deviceID1);
		
		DemoDevice device32 = new DemoDevice();
		device32.setDeviceID(deviceID2);

		
		
		DeviceRegistry.getDeviceRegistry().addDevice(device31);
		DeviceRegistry.getDeviceRegistry().addDevice(device32);
		
		
		DeviceRegistry.getDeviceRegistry().addRemoteDeviceConnectionListener(this);
		
		// Makes doDemoSingle on device31 call device 1032 with input 11. receiverIDs stays null,
		// so doDemoMultiple on it returns at once.
		device31.receiverID = deviceID2;

	}

	/**
	 * Verification rejects every instruction, while executeInstruction reports success.
	 */
	public boolean verifyInstruction(Instruction instruction) {
		return false;
	}

	public void communicationEvent(int eventID, int status, int connectionID,
			int userData) {
		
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
	
	public boolean executeInstruction(Instruction instruction) {
		
		return true;
	}

	public static void main(String[] arg) {

		System.setProperty("java.protocol.handler.pkgs",
				"com.sun.net.ssl.internal.www.protocol");
		Security.addProvider(Security.getProvider("SunJSSE"));

		CommunicationChannel.JAGA = false;  	CommunicationChannel.AMAN = true;			    CommunicationChannel.RAIH = false;       // Turn this to your version;
		
		try {
			TestNode3 node3 = new TestNode3();
			node3.init();
		} catch (Exception e) {
			// Only the message is printed, with no stack trace.
			System.out.println("Error in starting TestNode1: " + e);
		}

	}

}
