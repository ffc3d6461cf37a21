package lorlelin.communication.failover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import lorlelin.beans.ConnectionServerBean;
import lorlelin.beans.MessageBean;
import lorlelin.communication.databasecentral.server.CentralServer;
import lorlelin.communication.messaging.SocketBuilder;
import lorlelin.communication.messaging.SocketHandler;
import lorlelin.communication.messaging.SocketHandlerManager;
import lorlelin.communication.messaging.SocketMessage;

import org.junit.Test;
import org.resilientefforts.beans.GenericObjectBean;

/**
 * The authoritative dispatcher gives a vacant connection server to the strongest worker that
 * has not failed, records it in the database (priritia4 on this machine, lorlelin-schema.sql) and
 * sends the worker the assignment over its socket (failover.properties TCPPort). The database switch-over
 * server runs too, as in production.
 */
public class DispatcherTest {
	private static final String CS_NAME = "failover-test-cs";
	private static final String FAILED_WORKER = "0A-00-00-00-00-01";
	private static final String LIVE_WORKER = "0A-00-00-00-00-02";

	private static Connection database() throws Exception {
		return DriverManager.getConnection(
				System.getProperty("lorlelin.jdbc.url", "jdbc:mysql://127.0.0.1:3306/priritia4?useSSL=false"),
				System.getProperty("lorlelin.jdbc.user", "priritia4"),
				System.getProperty("lorlelin.jdbc.password", "priritia4"));
	}

	private static void execute(Connection con, String sql, Object... params) throws Exception {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		ps.executeUpdate();
		ps.close();
	}

	private static String query(Connection con, String sql, Object... params) throws Exception {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		ResultSet rs = ps.executeQuery();
		String value = rs.next() ? rs.getString(1) : null;
		ps.close();
		return value;
	}

	/** A worker's end of the dispatcher socket: keeps what the dispatcher sends. */
	static class WorkerEnd implements SocketHandlerManager {
		final Vector messages = new Vector();

		public void handleNewSocketHandler(SocketHandler socketHandler) {
		}

		public void handleFinishedSocketHandler(SocketHandler socketHandler) {
		}

		public synchronized void handleReceivedMessage(SocketHandler socketHandler, SocketMessage message) {
			messages.add(GenericObjectBean.decodeXML(message.getMessage()));
			notifyAll();
		}
	}

	@Test
	public void vacantServerGoesToTheStrongestLiveWorker() throws Exception {
		Connection con = database();
		execute(con, "delete from dispatcher");
		execute(con, "delete from worker");
		execute(con, "delete from connectionserver where NAME = ?", CS_NAME);
		execute(con, "insert into connectionserver (CONNECTIONSERVERID, NAME, ISOPERATIONAL, IPADDRESS, PORT, MAXPOWERUNITS, LOCALIPADDRESS, UPDATING)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?)", new Long(990001), CS_NAME, 1, "127.0.0.1", 15000, 1000000, "127.0.0.1", 0);
		execute(con, "insert into worker (MACADDRESS, IPADDRESS, REGISTEREDON, LASTCHECKINON, FAILED, UPDATING, MAXPOWERUNITS)"
				+ " values (?, ?, now() - interval 2 hour, now() - interval 1 hour, ?, ?, ?)", FAILED_WORKER, "127.0.0.2", 1, 0, 1000000);
		execute(con, "insert into worker (MACADDRESS, IPADDRESS, REGISTEREDON, LASTCHECKINON, FAILED, UPDATING, MAXPOWERUNITS)"
				+ " values (?, ?, now() - interval 1 hour, now(), ?, ?, ?)", LIVE_WORKER, "127.0.0.1", 0, 0, 1000000);

		// the DAOs' database pools get their settings from the database switch-over server
		new Thread() {
			public void run() {
				CentralServer.main(new String[0]);
			}
		}.start();
		try {
			Dispatcher dispatcher = new Dispatcher();
			WorkerEnd worker = new WorkerEnd();
			new SocketBuilder().connectToServer("127.0.0.1", 15100, worker, 3);
			dispatcher.start();

			synchronized (worker) {
				long deadline = System.currentTimeMillis() + 30000;
				while (worker.messages.isEmpty() && System.currentTimeMillis() < deadline)
					worker.wait(500);
			}
			assertEquals(1, worker.messages.size());
			MessageBean assignment = (MessageBean) worker.messages.get(0);
			assertEquals(Dispatcher.ASSIGNCONNECTIONSERVER, assignment.getMessageType());
			assertEquals(LIVE_WORKER, assignment.getRecipient());
			assertEquals(CS_NAME, ((ConnectionServerBean) assignment.getMessage()).getName());

			assertEquals(LIVE_WORKER, query(con, "select MACADDRESS from connectionserver where NAME = ?", CS_NAME));
			assertEquals(CS_NAME, query(con, "select CSNAME from worker where MACADDRESS = ?", LIVE_WORKER));
			assertEquals(null, query(con, "select CSNAME from worker where MACADDRESS = ?", FAILED_WORKER));
			assertNotNull(query(con, "select MACADDRESS from dispatcher where AUTHORITY = ?", 1));
		} finally {
			// the site places new accounts on any connection server in the table
			execute(con, "delete from connectionserver where NAME = ?", CS_NAME);
			execute(con, "delete from worker where MACADDRESS in (?, ?)", FAILED_WORKER, LIVE_WORKER);
			execute(con, "delete from dispatcher");
			con.close();
		}
	}
}
