package lorlelin.communication.server.manage;

import static org.junit.Assert.assertEquals;

import lorlelin.beans.MessageBean;
import lorlelin.communication.client.p;
import lorlelin.communication.databasecentral.server.CentralServer;
import lorlelin.communication.messaging.SocketBuilder;
import lorlelin.communication.messaging.SocketHandler;
import lorlelin.communication.messaging.SocketHandlerManager;
import lorlelin.communication.messaging.SocketMessage;
import lorlelin.communication.server.Server;
import lorlelin.communication.server.ServerDeliveryTest;
import lorlelin.util.Base64;
import lorlelin.webTop.server.WebSite;

import org.junit.After;
import org.junit.Test;
import org.resilientefforts.beans.GenericObjectBean;

import com.priritia.util.ResourceUtilities;

/**
 * A connection server started by Server.main runs its diagnostics agent (managediag.properties
 * TCPPort), which answers the console's request for the server's statistics.
 */
public class ManageDiagAgentTest {

	static class Console implements SocketHandlerManager {
		SocketHandler handler;
		MessageBean reply;

		public synchronized void handleNewSocketHandler(SocketHandler handler) {
			this.handler = handler;
			notifyAll();
		}

		public void handleFinishedSocketHandler(SocketHandler handler) {
		}

		public synchronized void handleReceivedMessage(SocketHandler handler, SocketMessage message) {
			reply = (MessageBean) GenericObjectBean.decodeXML(Base64.decodeAndDecompress(message.getMessage()));
			notifyAll();
		}
	}

	@After
	public void removeCounters() throws Exception {
		// the server's performance counters (perfmon.properties)
		WebSite.execute("delete from pm_connectionservercounters where CONNECTIONSERVERID = ?", 990004);
	}

	@Test
	public void agentAnswersWithTheConnectionServersStatistics() throws Exception {
		new Thread() {
			public void run() {
				CentralServer.main(new String[0]);
			}
		}.start();
		new Thread() {
			public void run() {
				Server.main(new String[] { "990004" });
			}
		}.start();
		// the console's connection tries again every 5 s (failover.properties) while the server starts
		Console console = new Console();
		new SocketBuilder().connectToServer("127.0.0.1",
				Integer.parseInt(ResourceUtilities.getResourceString("managediag", "TCPPort")), console, 12);
		// the lab client of ClientDevice.txt (connection 101 of can 1; its key from the running site) joins
		p client = ServerDeliveryTest.client("ClientDevice.txt", null);
		for (int i = 0; i < 200 && !client.communicationStatus(); i++)
			Thread.sleep(200);
		MessageBean request = new MessageBean();
		request.setSender("test");
		request.setRecipient("127.0.0.1");
		request.setMessageType(ManageDiagConsole.GETCSSTATS);
		request.setMessage(new CsManageDiagBean());
		synchronized (console) {
			console.handler.sendMessage(new SocketMessage(true, 7, Base64.compressAndEncode(request.toXML())));
			long deadline = System.currentTimeMillis() + 20000;
			while (console.reply == null && System.currentTimeMillis() < deadline)
				console.wait(500);
		}

		assertEquals(ManageDiagAgent.RETURNCSSTATS, console.reply.getMessageType());
		CsManageDiagBean stats = (CsManageDiagBean) console.reply.getMessage();
		assertEquals(new Integer(1), stats.getNumOfCansManaged());
		assertEquals(new Integer(1), stats.getTotalNumOfConnections());
		client.terminate();
	}
}
