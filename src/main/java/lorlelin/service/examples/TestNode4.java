package lorlelin.service.examples;

import com.sun.net.ssl.internal.ssl.Provider;

import java.security.Security;

import lorlelin.communication.a_2;
import lorlelin.communication.client.o;
import lorlelin.communication.client.p;
import lorlelin.communication.client.r;
import lorlelin.service.device.c;
import lorlelin.service.device.d;
import lorlelin.service.device.f;

public class TestNode4 implements o, f {

	public static final long deviceID1 = 1041;
	public static final long deviceID2 = 1042;

	public void init() throws Exception {
		String ssURL = "http://webserver1.example/";
		String csAddress = "127.0.0.1";
		int csPort = 1901;
		
		int connectionID = 104;
		// p receives 1102222 after the second negation. canID 100002 matches TestNode1's second
		// connection and TestNode3.
		int groupID = -(1102222);	
		int canID = 100002;		
		
		int authCode = 122211;
		int keyID = 78;

		// start pc1
		lorlelin.communication.client.b.c.setAllProxySettings(ssURL);
		p labClient = new p(ssURL, csAddress, csPort,  				connectionID, -groupID, canID , authCode, keyID,  this);
		labClient.startCommunication();

		// Same order as the other nodes: start c, set the lab client, then add devices and the
		// listener.
		c.start();
		c.getDeviceRegistry().setLabClient(labClient);

		DemoDevice device41 = new DemoDevice();
		device41.setDeviceID(deviceID1);
		
		DemoDevice device42 = new DemoDevice();
		device42.setDeviceID(deviceID2);

		
		
		c.getDeviceRegistry().addDevice(device41);
		c.getDeviceRegistry().addDevice(device42);
		c.getDeviceRegistry().addRemoteDeviceConnectionListener(this);
		// device41 targets 1042, its sibling on this node. Only the startDemo thread reads
		// receiverID, and this node does not start it.
		device41.receiverID = deviceID2;
	}

	public boolean verifyInstruction(r instruction) {
		return false;
	}

	public boolean executeInstruction(r instruction) {
		
		return true;
	}
	
	public void communicationEvent(int eventID, int status, int connectionID,
			int userData) {
		
	}
	
	public synchronized void receiveRemoteDeviceConnectionInfo(
			d[] info) {
		
		System.out.println(" *** RemoteDeviceConnectionInfo: " + info.length);
		
		for (int i = 0; i < info.length; i++) {
			d rc = info[i];
			
			System.out.println(" *** RemoteDeviceConnectionInfo: " + rc.deviceID + " : " + rc.connectionStatus);
			
		}
	}

	public static void main(String[] arg) {

		System.setProperty("java.protocol.handler.pkgs",
				"com.sun.net.ssl.internal.www.protocol");
		Security.addProvider(new Provider());

		// These static flags are set before init creates any p.
		a_2.JAGA = false;  	a_2.AMAN = true;			    a_2.RAIH = false;       // Turn this to your version;
		
		
		try {
			TestNode4 node4 = new TestNode4();
			node4.init();
		} catch (Exception e) {
			System.out.println("Error in starting TestNode1: " + e);
		}

	}

}
