package lorlelin.communication.server;

import static org.junit.Assert.assertEquals;

import java.net.Socket;

import lorlelin.communication.client.Instruction;
import lorlelin.communication.client.InstructionListener;
import lorlelin.communication.client.p;
import lorlelin.communication.databasecentral.server.CentralServer;

import org.junit.Test;

/**
 * N1 and C7: two lab clients connect to a running connection server on loopback (port 15000, the
 * default of LocalConnectionServerProps.txt for a server without a database row; test resources'
 * CommonConnectionServerProps.txt switch authentication and encryption off) and a value sent by one
 * arrives at the other, marked with the sender's connection id.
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

	@Test
	public void valueSentByOneClientReachesTheOther() throws Exception {
		// the connection server reads its database row through the pools that the database central
		// server (N5) configures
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
		p deviceClient = new p("http://127.0.0.1:8080/", "127.0.0.1", PORT, 101, 1, 1, 0, 0, device);
		p userClient = new p("http://127.0.0.1:8080/", "127.0.0.1", PORT, 102, 1, 1, 0, 0, new Receiver());
		deviceClient.startCommunication();
		userClient.startCommunication();

		long deadline = System.currentTimeMillis() + 30000;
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
}
