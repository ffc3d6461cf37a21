package lorlelin.communication.server.manage;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import lorlelin.communication.databasecentral.server.CentralServer;
import lorlelin.webTop.server.WebSite;

import org.junit.After;
import org.junit.Test;
import org.resilientefforts.beans.ListBean;

/**
 * The diagnostics console (ManageDiagConsole, managediag.properties ConsolePort) lists the
 * connection servers of the database and connects to their agents (ManageDiagAgent, TCPPort); the
 * Swing console's facade asks it for that list.
 */
public class ManageDiagConsoleTest {
	private static final String CS_NAME = "managediag-test-cs";
	private static final String CS_ADDRESS = "127.0.0.9";

	static class Receiver implements ManageDiagReceiver {
		ListBean servers;

		public synchronized void receiveManageDiagUpdate(ManageUpdateEvent event) {
			if (event.getUpdateEventType() == 5) {
				servers = (ListBean) event.getUpdateObject();
				notifyAll();
			}
		}
	}

	@After
	public void removeServer() throws Exception {
		// the site places new accounts on any connection server in the table
		WebSite.execute("delete from connectionserver where NAME = ?", CS_NAME);
	}

	@Test
	public void facadeGetsTheConnectionServersOfTheDatabase() throws Exception {
		Connection con = DriverManager.getConnection(
				System.getProperty("lorlelin.jdbc.url", "jdbc:mysql://127.0.0.1:3306/priritia4?useSSL=false"),
				System.getProperty("lorlelin.jdbc.user", "priritia4"),
				System.getProperty("lorlelin.jdbc.password", "priritia4"));
		PreparedStatement ps = con.prepareStatement("delete from connectionserver where NAME = ? or LOCALIPADDRESS = ?");
		ps.setString(1, CS_NAME);
		ps.setString(2, CS_ADDRESS);
		ps.executeUpdate();
		ps = con.prepareStatement("insert into connectionserver (CONNECTIONSERVERID, NAME, ISOPERATIONAL, IPADDRESS, PORT, MAXPOWERUNITS, LOCALIPADDRESS, UPDATING)"
				+ " values (990003, ?, 1, ?, 15000, 100, ?, 0)");
		ps.setString(1, CS_NAME);
		ps.setString(2, CS_ADDRESS);
		ps.setString(3, CS_ADDRESS);
		ps.executeUpdate();
		con.close();

		// the DAOs' database pools get their settings from the database switch-over server
		new Thread() {
			public void run() {
				CentralServer.main(new String[0]);
			}
		}.start();
		ManageDiagAgent.getInstance();
		ManageDiagConsole.getInstance();

		Receiver receiver = new Receiver();
		ManageDiagFacade facade = new ManageDiagFacade(receiver);
		facade.init();
		facade.retrieveCsManageDiagBeans();
		synchronized (receiver) {
			long deadline = System.currentTimeMillis() + 30000;
			while (receiver.servers == null && System.currentTimeMillis() < deadline)
				receiver.wait(500);
		}

		CsManageDiagBean found = null;
		for (int i = 0; receiver.servers != null && i < receiver.servers.size(); i++) {
			CsManageDiagBean bean = (CsManageDiagBean) receiver.servers.getChild(i);
			if (CS_ADDRESS.equals(bean.getIpAddress()))
				found = bean;
		}
		assertEquals(CS_NAME, found == null ? null : found.getCsName());
	}
}
