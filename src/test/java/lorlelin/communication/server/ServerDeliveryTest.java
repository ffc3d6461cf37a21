package lorlelin.communication.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.Socket;

import lorlelin.communication.CommunicationChannel;
import lorlelin.communication.client.Instruction;
import lorlelin.communication.client.InstructionListener;
import lorlelin.communication.client.p;
import lorlelin.communication.databasecentral.server.CentralServer;
import lorlelin.communication.security.KeyCipher;
import lorlelin.communication.security.a.FetchedKey;
import lorlelin.communication.security.a.FetchedKeyType;
import lorlelin.util.configurationFile.ConfigurationFile;
import lorlelin.webTop.server.WebSite;

import org.junit.After;
import org.junit.Test;

/**
 * With the shipped settings (authentication and encryption on; the key server named
 * www.lorlelin.test, this machine, in LocalConnectionServerProps.txt, ClientDevice.txt and
 * ClientUser.txt), the lab clients of ClientDevice.txt and ClientUser.txt fetch their can's key from
 * the running web application, join their can on a connection server on loopback (port 15000, the
 * default of LocalConnectionServerProps.txt for a server without a database row) beside the can's
 * internal server, and a value sent by one arrives at the other, marked with the sender's
 * connection id.
 */
public class ServerDeliveryTest {
	private static final int PORT = 15000;

	static class Receiver implements InstructionListener {
		int value = -1;
		int sender = -1;

		public boolean verifyInstruction(Instruction inst) {
			return inst.getComponentID() == 1 && inst.getCommandID() == 0;
		}

		public synchronized boolean executeInstruction(Instruction inst) {
			value = inst.intData;
			sender = inst.getUserID();
			notifyAll();
			return true;
		}

		public void communicationEvent(int id, int a, int b, int c) {
		}
	}

	private static void waitForServer() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", PORT).close();
				return;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
	}

	/** A lab client with the connection a load-test settings file names. */
	public static p client(String settings, InstructionListener receiver) throws Exception {
		ConfigurationFile file = new ConfigurationFile(settings);
		p client = new p(file.getStringValue("ssURL"), file.getStringValue("serverName"), file.getIntValue("serverPort"),
				file.getIntValue("userID"), file.getIntValue("groupID"), file.getIntValue("canID"),
				file.getIntValue("authCode"), file.getIntValue("keyID"), receiver);
		file.close();
		client.startCommunication();
		return client;
	}

	@After
	public void removeCounters() throws Exception {
		// the server's performance counters (perfmon.properties)
		WebSite.execute("delete from pm_connectionservercounters where CONNECTIONSERVERID = ?", 990002);
	}

	@Test
	public void valueSentByOneClientReachesTheOther() throws Exception {
		// the connection server reads its database row through the pools that the database central
		// server configures
		new Thread() {
			public void run() {
				CentralServer.main(new String[0]);
			}
		}.start();
		new Thread() {
			public void run() {
				Server.main(new String[] { "990002" });
			}
		}.start();
		waitForServer();

		Receiver device = new Receiver();
		p deviceClient = client("ClientDevice.txt", device);
		p userClient = client("ClientUser.txt", new Receiver());

		long deadline = System.currentTimeMillis() + 40000;
		synchronized (device) {
			while (device.value != 4242 && System.currentTimeMillis() < deadline) {
				if (userClient.communicationStatus() && deviceClient.communicationStatus())
					userClient.sendInt(101, 1, 0, 4242);
				device.wait(1000);
			}
		}
		assertEquals(4242, device.value);
		assertEquals(102, device.sender);
		deviceClient.terminate();
		userClient.terminate();
	}

	@Test
	public void theKeyServerSendsACansKeyOnlyToAConnectionOfThatCan() throws Exception {
		String keyServer = "servlet/lorlelin.communication.security.server.CryptoServlet?";
		WebSite site = new WebSite();
		// as SecureClient asks with the connection of ClientDevice.txt: its id, auth code and can's key
		site.get(keyServer + "userID=101&authCode=0&keyID=0&ID=0");
		assertFalse(site.body, site.body.startsWith("exception"));
		site.get(keyServer + "ID=0");
		assertTrue(site.body, site.body.startsWith("exception"));
	}

	@Test
	public void aPacketTheKeyCannotEncryptFails() throws Exception {
		// the shipped key type (Blowfish, CBC) with a key of 60 bytes, more than Blowfish takes
		CommunicationChannel.initializeCryptix();
		FetchedKey key = new FetchedKey(0, new FetchedKeyType(1, "Blowfish", "MD5", "PKCS5Padding", "CBC", 16, 60, 8));
		key.setByteData(new byte[60]);
		key.setSpecData(new byte[8]);
		KeyCipher cipher = new KeyCipher();
		cipher.setLorlelinKey(key);
		cipher.generateSecretKey();
		try {
			cipher.encrypt(new byte[10], 0, 10);
			fail("no exception for a key the cipher refuses");
		} catch (Exception expected) {
			assertEquals("KEYSAFE: message cannot be encrypted.", expected.getMessage());
		}
	}

	@Test
	public void aReconnectingConnectionTakesItsPlaceInAFullCan() throws Exception {
		ConnectionTable table = new ConnectionTable();
		table.init(1, 17);
		for (int id = 1; id <= 17; id++) {
			ConnectionHandler handler = new ConnectionHandler();
			handler.userID = id;
			handler.canID = 1;
			table.accessConnectionTable(1, handler);
		}
		// connection 5 connects again: its old entry makes way for the new one
		ConnectionHandler again = new ConnectionHandler();
		again.userID = 5;
		again.canID = 1;
		table.accessConnectionTable(1, again);
		assertTrue(again.isAddToTable);
		assertEquals(17, table.getConnectionNumber());
	}
}
