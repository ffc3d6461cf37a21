/*
 * Starts the user side. It sets HTTP system properties, then opens a primary connection under its
 * own can ID and one secondary connection for each device can ID (200001 and 200002). It then sets
 * its negative internal ID, records each device's physical and internal IDs in the remote node
 * registry, and starts a UserDisplay whose provider is Device2 with the transfer demo turned on.
 */
package lorlelin.webTop.comm.example.multicanAdhoc;

import java.util.Properties;

import lorlelin.communication.client.p;
import lorlelin.webTop.comm.CommManager;

public class User1 {

	/**
	 * USER_DEVICE_ID = PHYSICAL_DEVICE_ID
	 * INTERNAL_DEVICE_ID = -USER_DEVICE_ID
	 */
	public final static long
		USER_DEVICE_ID = 10001,
		INTERNAL_DEVICE_ID = -10001;


	/**
	 * Sets up the primary connection, one secondary connection
	 * per device CAN and the registry of remote device nodes.
	 */
	private void initNetwork() {

		lorlelin.communication.CommunicationChannel.JAGA = false;
		lorlelin.communication.CommunicationChannel.AMAN = true;
		lorlelin.communication.CommunicationChannel.RAIH = false;

		// The user side sets mode 2, while both device processes set 1.
		p.communicationMode = 2;
		if(true) {
			String ssURL = "https://server1.example/";
			String csAddress= "127.0.0.1";
			int
				csPort = 1901,
				connectionID = 101,
				groupID = -1102222,
				canID = 100001,
				authCode = 122211,
				keyID = 1006;

			p labClient = null;

			labClient = new p(ssURL, csAddress, csPort,
				connectionID, groupID, canID, authCode, keyID);

			CommManager.getCommManager().setPrimaryConnection(labClient);

			// The secondary connections reuse the same connection, group, auth and key numbers and
			// change only the canID, to match each device's canID.
			labClient =  new p(ssURL, csAddress, csPort,
				connectionID, groupID, 200001, authCode, keyID);
			CommManager.getClientCommManager().addSecondaryConnection(labClient);

			labClient =  new p(ssURL, csAddress, csPort,
				connectionID, groupID, 200002, authCode, keyID);
			CommManager.getClientCommManager().addSecondaryConnection(labClient);

			CommManager.getCommManager().setDeviceID(INTERNAL_DEVICE_ID);

			//Register the remote device nodes.
			lorlelin.webTop.comm.a.a.RemoteNodeRegistry.getRemoteNodeRegistry().add(
				Device1.PHYSICAL_DEVICE_ID,
				Device1.INTERNAL_DEVICE_ID);
			lorlelin.webTop.comm.a.a.RemoteNodeRegistry.getRemoteNodeRegistry().add(
				Device2.PHYSICAL_DEVICE_ID,
				Device2.INTERNAL_DEVICE_ID);

		}

	}


	/**
	 * Sets the JDK HTTP properties that keep connections alive and allow up to 25 idle connections
	 * per destination. main runs this before initNetwork builds any connection.
	 */
	private void setSystemProperties() {

		Properties sysProperties = System.getProperties();
		sysProperties.put("http.keepAlive", "true");
		sysProperties.put("http.maxConnections", Integer.toString(25));

		System.out.println("setSystemProperties 1: " + sysProperties.getProperty("http.keepAlive"));
		System.out.println("setSystemProperties 2: " + sysProperties.getProperty("http.maxConnections"));
	}


	/**
	 * start returns at once because the work runs on a new thread, so main's method ends while the
	 * display thread keeps running.
	 */
	private void demo() {
		UserDisplay userDisplay = null;
		userDisplay = new UserDisplay();
		userDisplay.initialize(
			Device2.PHYSICAL_DEVICE_ID,
			"",
			USER_DEVICE_ID);
		userDisplay.start(true);
	}


	public static void main(String[] args) {

		User1 user1 = new User1();
		user1.setSystemProperties();
		user1.initNetwork();

		user1.demo();

	}

}
