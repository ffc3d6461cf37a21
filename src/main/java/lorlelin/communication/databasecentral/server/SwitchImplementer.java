/*
 * Manages a MySQL master/slave pair whose servers are called A and B. It keeps open connections to
 * the current master and slave for heartbeat checks, and it can swap the two servers' roles on
 * request. The constructor and databaseSettingUpdate run init, which opens both connections and
 * prepares a query against the HeartBeat table on each; the two check methods run those queries.
 * switchMasterDatabase first waits for the future master to finish replicating, then reconfigures
 * both servers over separate root connections, then reconnects with the new setting. The
 * connections and statements are static, so every instance shares them.
 */
package lorlelin.communication.databasecentral.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.communication.databasecentral.a.DatabaseConfig;

public class SwitchImplementer {

	// The statements used for heart beat checks and for switching master and slave
	private static final String SQL_CHANGEMASTER = "CHANGE MASTER TO MASTER_HOST = ?, MASTER_USER = ?, MASTER_PASSWORD = ?";
	private static final String SQL_RESETMASTER = "RESET MASTER";
	private static final String SQL_SETREADONLY = "SET GLOBAL read_only = 1";
	private static final String SQL_SETREADWRITE = "SET GLOBAL read_only = 0";
	
	private static final String SQL_SHOWMASTERSTATUS = "SHOW MASTER STATUS";
	private static final String SQL_SHOWPROCESSLIST = "SHOW PROCESSLIST";
	private static final String SQL_SHOWSLAVESTATUS = "SHOW SLAVE STATUS";
	private static final String SQL_SHOWSTATUS = "SHOW STATUS";
	private static final String SQL_STATUS = "SELECT NAME FROM HeartBeat";	
	private static final String SQL_STARTSLAVE = "START SLAVE";	
	private static final String SQL_STOPSLAVE = "STOP SLAVE";	
	private static final String SQL_STOPSLAVEIOTHR = "STOP SLAVE IO_THREAD";	
	private static final String SQL_STOPSLAVESQLTHR = "STOP SLAVE SQL_THREAD";	
		
	/**
	 * Exact, case-sensitive texts for replication thread states. The first is compared with the
	 * first column of SHOW SLAVE STATUS, the second with the State column of SHOW PROCESSLIST;
	 * both mean the thread has caught up and is waiting.
	 */
	private static final String SLAVE_IOTHRIDLE = "Waiting for master to send event";
	private static final String SLAVE_SQLTHRIDLE = "Has read all relay log; waiting for the slave I/O thread to update it";

	private static Log log = LogFactory.getLog(SwitchImplementer.class);

	/**
	 * Static, so shared by every instance: a later init replaces them and any instance's terminate
	 * closes them. They stay null when init fails, which is how the check methods detect no
	 * connection.
	 */
	private static Connection connMaster = null;
	private static Connection connSlave = null;
	private static PreparedStatement psMaster_status = null;
	private static PreparedStatement psSlave_status = null;

	/**
	 * Per-instance setting: init uses it to decide which URL is the master, and
	 * waitToBeToSynchronized takes its password.
	 */
	private DatabaseConfig databaseSetting = null;
	
	
	public SwitchImplementer(DatabaseConfig dbSetting)
	{
		databaseSetting = dbSetting;

		init();
	}
	
	private void init()
	{
		log.info("SwitchImplementer init");

		// If the driver or either connection fails, init returns early and leaves the statements
		// null. Without a successful init the check methods report not connected.
		try {
			// Loading the class makes the driver register with DriverManager, so getConnection
			// below can resolve the URLs.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (InstantiationException ie) {
			ie.printStackTrace();
			return;
		} catch (IllegalAccessException iae) {
			iae.printStackTrace();
			return;
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			return;
		}

		try {
			Properties info = new Properties();
			info.setProperty("user", databaseSetting.getDbUser());
			info.setProperty("password", databaseSetting.getDbPasswd());
			// Passed to the driver for these long-lived connections; the short-lived root
			// connections used during a switch set it to false instead.
			info.setProperty("autoReconnect", "true");

			// Only a master value of A, in any case, makes A the master; any other value makes B
			// the master and A the slave.
			if(databaseSetting.getMaster().equalsIgnoreCase("A")){
				connMaster = DriverManager.getConnection(databaseSetting.getDatabaseURL_A(), info);
				connSlave = DriverManager.getConnection(databaseSetting.getDatabaseURL_B(), info);
			}else{
				connMaster = DriverManager.getConnection(databaseSetting.getDatabaseURL_B(), info);
				connSlave = DriverManager.getConnection(databaseSetting.getDatabaseURL_A(), info);
			}			
	        // Prepared once here and reused by every heartbeat check until terminate closes them.
	        psMaster_status = connMaster.prepareStatement(SQL_STATUS);
	        psSlave_status = connSlave.prepareStatement(SQL_STATUS);
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			return;
		}
	}

	public void terminate() {

		log.info("SwitchImplementer terminate");

		// Statements are closed before their connections, and each field is set to null. A repeat
		// call then skips it, and the check methods return false until init runs again.
		try {
			if (psMaster_status != null) {
				psMaster_status.close();
				psMaster_status = null;
			}
			if (psSlave_status != null) {
				psSlave_status.close();
				psSlave_status = null;
			}
			if (connMaster != null) {
				connMaster.close();
				connMaster = null;
			}
			if (connSlave != null) {
				connSlave.close();
				connSlave = null;
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}
	}
	
	public void databaseSettingUpdate(final DatabaseConfig newDbSetting) {

		log.info("DatabaseSettingUpdate");

		// The new setting must be stored before init, because init reads databaseSetting to pick
		// the URLs and credentials.
		databaseSetting = newDbSetting;
		
		// Reset all
		terminate();
		
		// Reconnect with the new setting
		init();
	}

	public boolean checkMasterDatabaseConnection() {

		log.info("check MASTER DatabaseConnection, Master: " + databaseSetting.getMaster());
		// Null means init never succeeded or terminate has run.
		if (psMaster_status == null) return false;

	    boolean isConnected = false;

	    ResultSet result = null;
		try {
			// The server counts as reachable only if the query succeeds and returns at least one
			// row; an empty HeartBeat table gives false just like an SQL error.
			result = psMaster_status.executeQuery();
		    if (result.next()) {
		    	isConnected = true;
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			isConnected = false;
		}  finally {
			try {
				if (result != null) {
				      result.close();
				      result = null;
				  }
			} catch (SQLException sqlee) {
			}
		}

		return isConnected;
	}

	public boolean checkSlaveDatabaseConnection() {

		log.info("check SLAVE DatabaseConnection, Slave: " + databaseSetting.getSlave());
		// Same test as for the master, run on the slave connection.
		if (psSlave_status == null) return false;
	    
	    boolean isConnected = false;

	    ResultSet result = null;
		try {
			result = psSlave_status.executeQuery();
		    if (result.next()) {
		    	isConnected = true;
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			isConnected = false;
		}  finally {
			try {
				if (result != null) {
				      result.close();
				      result = null;
				  }
			} catch (SQLException sqlee) {
			}
		}

		return isConnected;
	}
	
	
	public void switchMasterDatabase(final DatabaseConfig newDbSetting, final int timeout) throws Exception {
		
		// If the master is the same in the current and new setting, nothing is done and no
		// exception is thrown.
		if(PropertyManager.isMasterSwitched(databaseSetting, newDbSetting) == false){
			return;
		}else{
			String error = "";
			
			//1. Wait until the new master has applied all replicated changes
		
			if(newDbSetting.getMaster().equalsIgnoreCase("A")){
				if(false == waitToBeToSynchronized(newDbSetting.getDatabaseURLRoot_A(), timeout)){
					error = error + "Error in waitToBeToSynchronized: " + newDbSetting.getDatabaseURLRoot_A() + ".   ";
				}
			}else{
				if(false == waitToBeToSynchronized(newDbSetting.getDatabaseURLRoot_B(), timeout)){
					error = error + "Error in waitToBeToSynchronized: " + newDbSetting.getDatabaseURLRoot_B() + ".   ";
				}
			}
			// Throwing here leaves both servers' replication roles untouched, because the
			// reconfiguration step never runs.
			if(!error.equalsIgnoreCase("")) throw new Exception(error);

			//2. Stop slave on the new master, reset its master state and make it read-write
			//3. Point the old master at the new master, start slave on it and make it read-only
			if(false == implementMasterAndSlaveDatabases(newDbSetting, timeout)){
				error = error + "Error in implementMasterAndSlaveDatabases.";
			}

			// The setting changes only after both phases succeed. databaseSettingUpdate then
			// closes the old connections and reopens them, so the heartbeat master connection
			// points to the new master.
			if(!error.equalsIgnoreCase("")) throw new Exception(error);
			
			//change DB setting
			databaseSettingUpdate(newDbSetting);
		}
	}

	private boolean waitToBeToSynchronized(final String databaseURL, final int timeout) {

		log.info("waitToBeToSynchronized: " + databaseURL);

		boolean isSynchronized = false;

		Connection conn = null;
		PreparedStatement ps_showslavestatus = null;
		PreparedStatement ps_showprocesslist = null;

		ResultSet result = null;
		try {
			long start = System.currentTimeMillis();
			// The budget counts only the one-second sleeps: each failed round adds 1000 to start,
			// so a timeout of 5000 allows five retries however long the queries take. A timeout of
			// zero or less skips the loop and returns false.
			long stop = start + timeout;
			
			Properties info = new Properties();
			// Connects as root with the current setting's password. autoReconnect is off so a
			// dropped connection raises SQLException and ends the wait with false.
			info.setProperty("user", "root");
			info.setProperty("password", databaseSetting.getDbPasswd());
			info.setProperty("autoReconnect", "false");
			
			conn = DriverManager.getConnection(databaseURL, info);

			ps_showslavestatus = conn.prepareStatement(SQL_SHOWSLAVESTATUS);
			ps_showprocesslist = conn.prepareStatement(SQL_SHOWPROCESSLIST);
				
			while((stop - start) > 0){
				
				boolean slave_iothridle = false;
				// Column 1 of SHOW SLAVE STATUS is the I/O thread state; no row, as on a server
				// that is not a slave, counts as not idle and is retried.
				result = ps_showslavestatus.executeQuery();
			    if (result.next()) {
			    	String iostate = result.getString(1);
			    	if(iostate.equals(SLAVE_IOTHRIDLE)) slave_iothridle = true;
				}
			    result.close();
			    result = null;
			    if(!slave_iothridle){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
					start = start + 1000;
					continue;
				 }
			    
			    String sqlstate = null;
				boolean slave_sqlthridle = false;
				// Column 7 of SHOW PROCESSLIST is State; any one thread in the SQL-thread idle
				// state is enough.
				result = ps_showprocesslist.executeQuery();
			    while (result.next()) {
			    	sqlstate = result.getString(7);
				    if(sqlstate != null){
				    	if(sqlstate.equals(SLAVE_SQLTHRIDLE)){
				    		slave_sqlthridle = true;
				    		break;
				    	}				    	
				    }
					
				}
			    result.close();
			    result = null;
				if(!slave_sqlthridle){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
					start = start + 1000;
					continue;
				 }
			    
			    // Both threads idle in the same round means the relay log has been fully applied.
			    isSynchronized = true;
			    break;
			    
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			isSynchronized = false;
		}  finally {
			try {
				if (result != null) {
				      result.close();
				      result = null;
				}
				if (ps_showslavestatus != null) {
					ps_showslavestatus.close();
					ps_showslavestatus = null;
				}
				if (ps_showprocesslist != null) {
					ps_showprocesslist.close();
					ps_showprocesslist = null;
				}
				if (conn != null) {
					conn.close();
					conn = null;
				}
			} catch (SQLException sqlee) {
			}
		}

		return isSynchronized;
	}
	
	// currMaster is the master before the switch and becomes the new slave;
	// currSlave is the slave before the switch and becomes the new master.
	private boolean implementMasterAndSlaveDatabases(final DatabaseConfig newDbSetting, final int timeout) {

		log.info("implementMasterAndSlaveDatabases: " + newDbSetting.getMaster());

		boolean isSwitched = false;
		
		String currMaster = null;
		String currSlave = null;
		Connection currMasterConn = null;
		Connection currSlaveConn = null;
		PreparedStatement currMasterPs = null;
		PreparedStatement currSlavePs = null;
				
		int res = -1;
		try {
			
			long start = System.currentTimeMillis();
			long stop = start + timeout;

			Properties info = new Properties();
			info.setProperty("user", "root");
			info.setProperty("password", newDbSetting.getDbPasswd());
			info.setProperty("autoReconnect", "false");
			
			// Roles are read from the new setting: if A is to be master, B is the current master
			// that will become slave, and vice versa.
			if(newDbSetting.getMaster().equalsIgnoreCase("A")){
				currMaster = newDbSetting.getDatabase_B();
				currMasterConn = DriverManager.getConnection(newDbSetting.getDatabaseURLRoot_B(), info);
				currSlave = newDbSetting.getDatabase_A();
				currSlaveConn = DriverManager.getConnection(newDbSetting.getDatabaseURLRoot_A(), info);
			}else{
				currMaster = newDbSetting.getDatabase_A();
				currMasterConn = DriverManager.getConnection(newDbSetting.getDatabaseURLRoot_A(), info);
				currSlave = newDbSetting.getDatabase_B();
				currSlaveConn = DriverManager.getConnection(newDbSetting.getDatabaseURLRoot_B(), info);
			}			
			
			// Same one-second budget as in waitToBeToSynchronized. A failing step sleeps and
			// restarts the loop from step 1, so earlier steps run again; an SQLException from any
			// step ends the whole switch with false.
			while((stop - start) > 0){
				
				//1. Slave Stop slave
				boolean slave_stopslave = false;
				res = -1;
				currSlavePs = currSlaveConn.prepareStatement(SQL_STOPSLAVE);
				res = currSlavePs.executeUpdate();
				// Success means executeUpdate returned 0, the count JDBC reports for statements
				// that change no rows; every step below uses the same test.
				if(res == 0) slave_stopslave = true;
				currSlavePs.close();
				currSlavePs = null;
				if(!slave_stopslave){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					start = start + 1000;
					continue;
				}
				//2. Slave Reset master
				boolean slave_resetmaster = false;
				res = -1;
				currSlavePs = currSlaveConn.prepareStatement(SQL_RESETMASTER);
				res = currSlavePs.executeUpdate();
				if(res == 0) slave_resetmaster = true;
				currSlavePs.close();
				currSlavePs = null;
				if(!slave_resetmaster){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					start = start + 1000;
					continue;
				}
				//3. Slave Read-Write 
				boolean slave_setreadwrite = false;
				res = -1;
				currSlavePs = currSlaveConn.prepareStatement(SQL_SETREADWRITE);
				res = currSlavePs.executeUpdate();
				if(res == 0) slave_setreadwrite = true;
				currSlavePs.close();
				currSlavePs = null;
				if(!slave_setreadwrite){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					start = start + 1000;
					continue;
				}
				//4. Master Change master
				boolean master_changemaster = false;
				res = -1;
				currMasterPs = currMasterConn.prepareStatement(SQL_CHANGEMASTER);
				// The new master's database name from the setting is sent as MASTER_HOST, with the
				// replication user and password from the new setting.
				currMasterPs.setString(1, currSlave);
				currMasterPs.setString(2, newDbSetting.getReplUser());
				currMasterPs.setString(3, newDbSetting.getReplPasswd());
				res = currMasterPs.executeUpdate();
				if(res == 0) master_changemaster = true;
				currMasterPs.close();
				currMasterPs = null;
				if(!master_changemaster){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					start = start + 1000;
					continue;
				}
				//5. Master Start slave
				boolean master_startslave = false;
				res = -1;
				currMasterPs = currMasterConn.prepareStatement(SQL_STARTSLAVE);
				res = currMasterPs.executeUpdate();
				if(res == 0) master_startslave = true;
				currMasterPs.close();
				currMasterPs = null;
				if(!master_startslave){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					start = start + 1000;
					continue;
				}
				//6. Master Read-Only
				boolean master_setreadonly = false;
				res = -1;
				currMasterPs = currMasterConn.prepareStatement(SQL_SETREADONLY);
				res = currMasterPs.executeUpdate();
				if(res == 0) master_setreadonly = true;
				currMasterPs.close();
				currMasterPs = null;
				// Read-only on the old master is the last step, and only its success sets the
				// result to true.
				if(master_setreadonly){
					isSwitched = true;
					break;
				}else{
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					start = start + 1000;
					continue;
				}
								
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			isSwitched = false;
		}  finally {
			// Closes any statement left open by an exception, then both root connections.
			try {
				if (currMasterPs != null) {
					currMasterPs.close();
					currMasterPs = null;
				}
				if (currSlavePs != null) {
					currSlavePs.close();
					currSlavePs = null;
				}
				if (currMasterConn != null) {
					currMasterConn.close();
					currMasterConn = null;
				}
				if (currSlaveConn != null) {
					currSlaveConn.close();
					currSlaveConn = null;
				}
			} catch (SQLException sqlee) {
			}
		}

		return isSwitched;
	}
	
}
