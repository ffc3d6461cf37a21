package lorlelin.communication.databasecentral.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.Date;

import lorlelin.communication.databasecentral.a.ConnectionPoolSettings;
import lorlelin.communication.databasecentral.a.DatabaseConfig;
import lorlelin.communication.databasecentral.a.a.CommandPacket;
import lorlelin.communication.databasecentral.a.a.CommandProtocol;
import lorlelin.communication.databasecentral.a.a.RunningFlag;
import lorlelin.communication.databasecentral.client.b.PropertyListener;
import lorlelin.communication.databasecentral.client.b.PropertyProcessor;
import lorlelin.communication.databasecentral.client.b.SwitchingPropertyProcessor;
import lorlelin.communication.databasecentral.server.CentralServer;

import org.junit.Test;

/**
 * A client of the database switch-over server gets the database setting and the connection
 * pools of its application type (CentralDatabaseSetting.txt, CentralDatabasePool.txt,
 * CentralDatabaseClient.txt) and switches to the master database.
 */
public class CentralServerTest {

	static class RecordingListener implements PropertyListener {
		PropertyProcessor processor;
		DatabaseConfig switchedTo;
		ConnectionPoolSettings[] pools;

		public void setPropertyProcessor(PropertyProcessor processor) {
			this.processor = processor;
		}

		public void terminate() {
		}

		public void modifyDatabaseSetting() {
		}

		public void modifyConnectionPoolSetting() {
		}

		public void getReadyToSwitch(int maximumTime) {
		}

		public synchronized void performSwitch(int maximumTime) {
			switchedTo = processor.getDatabaseSetting();
			pools = processor.getConnectionPoolSetting();
			notifyAll();
		}
	}

	@Test
	public void clientSwitchesToTheConfiguredMaster() throws Exception {
		new Thread() {
			public void run() {
				CentralServer.main(new String[0]);
			}
		}.start();

		RecordingListener listener = new RecordingListener();
		CentralClient client = null;
		long deadline = System.currentTimeMillis() + 20000;
		synchronized (listener) {
			while (listener.switchedTo == null && System.currentTimeMillis() < deadline) {
				if (client == null) {
					try {
						client = new CentralClient(CentralClient.ClientConfigurationFilename, listener);
					} catch (Exception e) {
						// the server is still starting
					}
				}
				listener.wait(500);
			}
		}
		assertNotNull("no setting reached the client", listener.switchedTo);
		assertEquals("A", listener.switchedTo.getMaster());
		assertTrue(listener.switchedTo.getDatabaseURL_A().startsWith("jdbc:mysql://127.0.0.1"));
		assertEquals(2, listener.pools.length);
		assertTrue(listener.pools[0].isOperationTypeMaster());
		assertEquals("com.mysql.jdbc.Driver", listener.pools[1].getDriver());
		client.terminate();
	}

	@Test
	public void aSettingWithFewerPoolsReplacesTheStoredPools() throws Exception {
		DatabaseConfig database = new DatabaseConfig("A", "priritia4", "jdbc:mysql://127.0.0.1:3306/priritia4",
				"jdbc:mysql://127.0.0.1:3306/", "priritia4", "jdbc:mysql://127.0.0.1:3306/priritia4",
				"jdbc:mysql://127.0.0.1:3306/", "priritia4", "priritia4", "priritia4", "priritia4");
		ConnectionPoolSettings pool = new ConnectionPoolSettings(ConnectionPoolSettings.CONNECTION_POOL_OPERATION_TYPE_MASTER,
				"com.mysql.jdbc.Driver", 1, 10, 60000, 60000, 60000, 60000, 1000, 60000, false, null);
		SwitchingPropertyProcessor processor = new SwitchingPropertyProcessor(new RecordingListener());
		processor.initSetting(database, new ConnectionPoolSettings[] { pool, pool });
		// the server now lists one pool for this application type
		processor.initSetting(database, new ConnectionPoolSettings[] { pool });
		assertEquals(1, processor.getConnectionPoolSetting().length);
	}

	/** One command as a peer writes it, read back by the protocol. */
	private static CommandPacket readSent(int commandID, Object payload) throws Exception {
		ByteArrayOutputStream object = new ByteArrayOutputStream();
		ObjectOutputStream oout = new ObjectOutputStream(object);
		oout.writeObject(payload);
		oout.close();
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(message);
		dout.writeShort(CommandProtocol.VERSION);
		dout.writeShort(CommandProtocol.SEND);
		dout.writeInt(1);
		dout.writeInt(commandID);
		dout.writeInt(object.size());
		dout.write(object.toByteArray());
		return CommandProtocol.readCommand(new DataInputStream(new ByteArrayInputStream(message.toByteArray())),
				new DataOutputStream(new ByteArrayOutputStream()), new RunningFlag() {
					public boolean isKeepRunning() {
						return true;
					}
				});
	}

	@Test
	public void aCommandReadsOnlyThePayloadsThePeersSend() throws Exception {
		ConnectionPoolSettings pool = new ConnectionPoolSettings(ConnectionPoolSettings.CONNECTION_POOL_OPERATION_TYPE_MASTER,
				"com.mysql.jdbc.Driver", 1, 10, 60000, 60000, 60000, 60000, 1000, 60000, false, null);
		assertEquals(Integer.valueOf(1), readSent(CommandProtocol.COMMAND_ID_INIT, Integer.valueOf(1)).getPayload());
		ConnectionPoolSettings[] pools = (ConnectionPoolSettings[]) readSent(
				CommandProtocol.COMMAND_ID_MODIFY_CONNECTION_POOL_SETTING, new ConnectionPoolSettings[] { pool }).getPayload();
		assertEquals("com.mysql.jdbc.Driver", pools[0].getDriver());
		try {
			readSent(CommandProtocol.COMMAND_ID_MODIFY_DATABASE_SETTING, new Date());
			fail("a payload of a class the protocol never sends was read");
		} catch (InvalidClassException e) {
		}
	}
}
