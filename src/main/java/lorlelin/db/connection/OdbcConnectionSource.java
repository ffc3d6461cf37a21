/*
 * Hands out a new JDBC connection on each request through the JDBC-ODBC bridge driver. The URL,
 * user name and password come from a property file read by open, which must run before
 * getConnection. Nothing is pooled or counted: close and the reap methods do nothing, and both
 * count methods return 0.
 */
package lorlelin.db.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import lorlelin.util.SimplePropertyFile;

public class OdbcConnectionSource implements ConnectionPool {

	private String connectionStr;
	private String usernameStr;
	private String passwordStr;

	/**
	 * Set on the first getConnection call so the driver class is looked up only once per instance.
	 */
	private boolean isDriverLoaded = false;

	public boolean isOpen() {
		return true;
	} 
	public boolean open(String propertyFileName) throws SQLException {
		SimplePropertyFile pfp = new SimplePropertyFile(propertyFileName);
		
		usernameStr = pfp.getStringProperty("username");
		passwordStr = pfp.getStringProperty("password");
		connectionStr = pfp.getStringProperty("Connection");
		return true;
	}
	public void close() throws SQLException {
		return;
	}
	public Connection getConnection() throws SQLException {
		Connection con = null;
		if (!isDriverLoaded) {
			loadDriverClass();
			isDriverLoaded = true;
		}
 		// Any exception from DriverManager leaves con null, so callers must check the result for
 		// null instead of catching SQLException.
 		try {
			con = DriverManager.getConnection(connectionStr, usernameStr, passwordStr);
		}
		catch (Exception e) {
			// A failed connection is reported as null
		}
		
		return con;
	}
	public void closeConnection(Connection conn) throws SQLException {
		// conn must not be null; the connection is closed outright rather than kept for reuse.
		conn.close();
	}
	public void closeAllConnections() throws SQLException {
		// do nothing
	}
	public void pauseReap() throws SQLException {
		// do nothing
	}
	public void resumeReap() throws SQLException {
		// do nothing
	}
	public int getActiveConnectionCount() {
		// do nothing
		return 0;
	}
	public int getMaxConnectionCount() {
		// do nothing
		return 0;
	}

	private static boolean loadDriverClass() {
		try {
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
		} catch (ClassNotFoundException e) {
			System.err.print("ClassNotFoundException: ");
			System.err.println(e.getMessage());    
	    return false;
		}

    return true;
	}

}
