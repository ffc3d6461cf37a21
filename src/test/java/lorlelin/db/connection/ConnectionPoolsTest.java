package lorlelin.db.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

import lorlelin.communication.databasecentral.a.ConnectionPoolSettings;

/**
 * The rules the connection pools rest on, against the site's database (MariaDB on this machine).
 */
public class ConnectionPoolsTest {

	private static final String URL = "jdbc:mysql://127.0.0.1:3306/priritia4?useSSL=false";

	private static String firstValue(Connection connection, String sql, Object... params) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		ResultSet rs = ps.executeQuery();
		rs.next();
		return rs.getString(1);
	}

	@Test
	public void aClosedConnectionIsRolledBackAndHandedOutAgain() throws SQLException {
		int type = ConnectionPools.CONNECTION_POOL_DEVICE_USER;
		Connection first = ConnectionPools.getConnection(type);
		Connection second = ConnectionPools.getConnection(type);
		assertNotSame(first, second);

		PreparedStatement insert = first.prepareStatement("INSERT INTO `release` (releaseType, VERSION) VALUES (?, ?)");
		insert.setString(1, "PoolTest");
		insert.setString(2, "1");
		insert.executeUpdate();
		ConnectionPools.closeConnection(type, first);

		Connection again = ConnectionPools.getConnection(type);
		assertSame(first, again);
		assertEquals("0", firstValue(again, "SELECT COUNT(*) FROM `release` WHERE releaseType = ?", "PoolTest"));
		ConnectionPools.closeConnection(type, again);
		ConnectionPools.closeConnection(type, second);
	}

	@Test
	public void aSwitchMovesTheConnectionsToTheNewDatabase() throws Exception {
		ConnectionPoolSettings settings = new ConnectionPoolSettings(0, "com.mysql.jdbc.Driver", 1, 2, 120000, 5000, 120000,
				300000, 10, 60000, false, System.getProperty("java.io.tmpdir") + "/ConnectionPoolsTest.log");
		JDBCConnectionPoolDynamic pool = new JDBCConnectionPoolDynamic("A");
		pool.performSwitch(URL, "priritia4", "priritia4", settings, 0);
		waitForWorker(pool);
		Connection before = pool.getConnection();
		assertEquals("priritia4", firstValue(before, "SELECT DATABASE()"));
		pool.closeConnection(before);

		pool.getReadyToSwitch(0);
		waitForWorker(pool);
		assertEquals(0, pool.getActiveConnectionCount());
		pool.performSwitch(URL.replace("/priritia4", "/information_schema"), "priritia4", "priritia4", settings, 0);
		waitForWorker(pool);
		Connection after = pool.getConnection();
		assertEquals("information_schema", firstValue(after, "SELECT DATABASE()"));
		assertEquals(false, pool.isConnectionSupported(before));
		pool.closeConnection(after);
		pool.close();
	}

	@Test(timeout = 30000)
	public void aFailedConnectLeavesTheSlotFree() throws Exception {
		File settings = File.createTempFile("ConnectionPoolsTest", ".txt");
		FileWriter out = new FileWriter(settings);
		out.write("username=priritia4\npassword=priritia4\nconnection=jdbc:mysql://127.0.0.1:1/priritia4\n"
				+ "minConnections=0\nmaxConnections=1\n");
		out.close();
		BasicConnectionPool pool = new BasicConnectionPool();
		pool.open(settings.getPath());
		try {
			// With one slot, the second request must try the database again, not wait two minutes
			// for a slot the first failure kept.
			for (int i = 0; i < 2; i++) {
				try {
					pool.getConnection();
					fail("nothing listens on port 1");
				} catch (SQLException expected) {
				}
			}
		} finally {
			pool.close();
			settings.delete();
		}
	}

	private static void waitForWorker(JDBCConnectionPoolDynamic pool) throws InterruptedException {
		for (int i = 0; i < 100 && pool.isWorkerRunning(); i++)
			Thread.sleep(100);
	}
}
