/*
 * Wraps Oracle's connection cache so callers can borrow pooled connections configured from a file.
 * open reads the credentials, the URL and the pool limits, then builds the pool data source and
 * the cache on top of it. A non-null data source marks the pool as open, so repeated open calls
 * return true without rebuilding. getConnection and close both need a successful open first. The
 * reap methods do nothing and both count methods return 0.
 */
package lorlelin.db.connection;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleConnectionCacheImpl;
import oracle.jdbc.pool.OracleConnectionPoolDataSource;

import lorlelin.util.configurationFile.ConfigurationFile;

public class OracleCachePool implements ConnectionPool {

	private OracleConnectionPoolDataSource ocpds= null;
	private OracleConnectionCacheImpl occ= null;

	private String dbIdentifier;
	private String username;
	private String password;
	
	/**
	 * Starting values only; open overwrites both from the configuration file.
	 */
	int maxConnections = 100;
	int minConnections = 5;
   
	
	public boolean isOpen()
	{
		return (this.ocpds!=null);	
	}
   
	public synchronized boolean open(String fileName) throws SQLException
	{
		if(ocpds!=null)
		return true;

		try{

			ConfigurationFile configurationFile = new ConfigurationFile(fileName);

			username = configurationFile.getStringValue("username");
			password = configurationFile.getStringValue("password");
			dbIdentifier = configurationFile.getStringValue("connection");

			minConnections = configurationFile.getIntValue("minConnections", 3);
			maxConnections = configurationFile.getIntValue("maxConnections", 10);

			initializePooledConnection();

		}catch(Exception x){
			// Resetting the data source lets a later open retry after a failure part way through
			// initializePooledConnection.
			this.ocpds = null;
			System.out.println("Error in creating oracle connection pool. "+x);
			return false;
		}

		return true;
	}

	private synchronized void initializePooledConnection() throws SQLException
	{
   
		if(this.ocpds!=null)
			return;

		this.ocpds = new OracleConnectionPoolDataSource();
		this.ocpds.setURL(this.dbIdentifier);
		this.ocpds.setUser(this.username);
		this.ocpds.setPassword(this.password);
   
		// Create a new OracleConnectionCacheImpl object that
	 // receives physical connections from this cache's data source
		this.occ = new OracleConnectionCacheImpl(ocpds);
   
		occ.setMaxLimit(this.maxConnections);
		occ.setMinLimit(this.minConnections);
		occ.setCacheScheme(1);

		doReport();
	}
   
   
	public void doReport()
	{
		System.out.println("Pool may contain from   " + occ.getMinLimit() + " to " + occ.getMaxLimit()  + " connections");
		System.out.println("Pool is currently using " + occ.getActiveSize() + " of " + occ.getCacheSize() + " connections");
	}
   
   
	public void close() throws SQLException
	{
		this.occ.close();
	}
   
	public synchronized Connection getConnection() throws SQLException
	{
		Connection con= this.occ.getConnection();
		// Every connection is handed out with auto-commit off, so callers must commit their own
		// work.
		con.setAutoCommit(false);
		return con;
	}
   
	public void closeConnection(Connection conn) throws SQLException
	{
		// A null argument is ignored; otherwise closing the logical connection hands it back to
		// the cache.
		if(conn==null)
			return;

		conn.close();
	}
	
	public void closeAllConnections() throws SQLException
	{
   }
	
	
	public void pauseReap() throws SQLException
	{
	}
	
	
	public void resumeReap() throws SQLException
	{
	}
	
	
	public int getActiveConnectionCount()
	{
		return 0;
	}
	
	
	public int getMaxConnectionCount()
	{
		return 0;
	}

}
