/*
 * Provides JDBC connections from two dynamic pools, A and B, one acting as master and one as
 * slave, as chosen by the database settings a CentralClient supplies through a PropertyProcessor.
 * Setting changes arrive through the listener methods in two steps: getReadyToSwitch raises the
 * busy flag and waits for both pools' workers to stop, then performSwitch (re)configures each pool
 * with its URL and settings, waits again, marks the pool open and clears the flag. Until the flag
 * clears, every connection request sleeps in one-second steps and fails after 60 seconds, and
 * open() polls the open flag the same way. Returned connections go back to whichever pool reports
 * that it supports them.
 */
package lorlelin.db.connection;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.communication.databasecentral.client.CentralClient;
import lorlelin.communication.databasecentral.client.b.PropertyListener;
import lorlelin.communication.databasecentral.client.b.PropertyProcessor;
import lorlelin.communication.databasecentral.a.ConnectionPoolSettings;
import lorlelin.communication.databasecentral.a.DatabaseConfig;
import lorlelin.communication.databasecentral.server.ServerConfigReader;

public class MasterSlaveJDBCConnectionPool implements PropertyListener, ConnectionPool 
{
	private static Log log = LogFactory.getLog(MasterSlaveJDBCConnectionPool.class);
	
	
	/**
	 * Set to true only by performSwitch; open() polls it.
	 */
	private boolean isOpen = false;
	private CentralClient centralClient = null;
	private PropertyProcessor processor = null;
	/**
	 * Both pools are created together in performSwitch; which one is master depends on the current
	 * database setting.
	 */
	private JDBCConnectionPoolDynamic poolA = null;  
	private JDBCConnectionPoolDynamic poolB = null;
	/**
	 * Upper bound in milliseconds for waits in open() and in connection requests.
	 */
	private final static int WAIT_TIMEOUT = 60000*1;	// 60s
    /**
     * Starts true, so connection requests block until the first performSwitch finishes.
     */
    private boolean isChangesBeingImplemented = true;

    private synchronized boolean isChangesBeingImplemented() {
        return isChangesBeingImplemented;
    }
    
    private synchronized void setChangesBeingImplemented(boolean changesBeingImplemented) {
        this.isChangesBeingImplemented = changesBeingImplemented;
    }
    
    public synchronized boolean isOpen()
	{
		return isOpen;
	}
	
	private synchronized void setOpen(boolean isOpen)
	{
		if (this.isOpen==isOpen) return;
		this.isOpen = isOpen;
	}
	
	/**
	 * Returns false if the pool is not open within WAIT_TIMEOUT; any Throwable during client
	 * creation is printed and swallowed, and a second call reuses the existing client.
	 */
	public boolean open(String propertyFileName) throws SQLException
	{
		try{
			// Create client, let the client calls our setPropertyProcessor()
			if (centralClient==null) 
				centralClient = new CentralClient(propertyFileName, this);
			
			// Wait until the pool has been opened or the timeout has passed
			long starttime = System.currentTimeMillis();
			// Polls once a second rather than waiting on a signal, so opening can appear up to a
			// second late.
			while(!isOpen())
			{
				try {
					Thread.sleep(1000);
				} catch (Exception e) {}
				if (System.currentTimeMillis()-starttime>WAIT_TIMEOUT) break;
			}
		}catch(Throwable e){e.printStackTrace();}
		return isOpen();
	}
	
	public void close() throws SQLException
	{
		// Expects open() to have created the client.
		centralClient.terminate();
	}
	
	
	public Connection getConnection() throws SQLException
	{
		return getConnection(true);			// return master connection by default
	}
	
    public Connection getTestedConnection() throws SQLException {
        return getTestedConnection(true);           // return master connection by default
    }
	
	public Connection getConnectionSlave() throws SQLException
	{
		return getConnection(false);
	}
	
    public Connection getTestedConnectionSlave() throws SQLException {
        return getTestedConnection(false);
    }
	
	private Connection getConnection(boolean isMaster) throws SQLException
	{
	    // Blocks while a switch is in progress and throws SQLException after WAIT_TIMEOUT.
	    if (isChangesBeingImplemented()) {
	        long starttime = System.currentTimeMillis();
	        while(isChangesBeingImplemented()){
	            try{
	                Thread.sleep(1000);
	            }catch(Throwable e){}
	            if (System.currentTimeMillis()-starttime>WAIT_TIMEOUT) 
	                throw new SQLException("Time out while getConnection()");
	        }
	    }
	    
		// The processor must have been delivered before connections can be routed.
		if (processor==null) throw new SQLException("PropertyProcessorInterface is Null"); 
		if (isMaster){
			// A master value of "A", in any case, selects pool A; any other value selects pool B,
			// and the slave value is checked the same way.
			if (processor.getDatabaseSetting().getMaster().
											equalsIgnoreCase("A"))
			{	log.debug("Pool A: getConnection() - master");
				return poolA.getConnection();
			}
			else
			{	log.debug("Pool B: getConnection() - master");
				return poolB.getConnection();
			}
		}else{
			if (processor.getDatabaseSetting().getSlave().
											equalsIgnoreCase("A"))
			{	log.debug("Pool A: getConnection() - slave");
				return poolA.getConnection();
			}
			else
			{	log.debug("Pool B: getConnection() - slave");
				return poolB.getConnection();
			}				
		}
	}

    /**
     * Same wait and routing as getConnection, but asks the chosen pool for a tested connection.
     */
    private Connection getTestedConnection(boolean isMaster) throws SQLException {
        if (isChangesBeingImplemented()) {
            long starttime = System.currentTimeMillis();
            while(isChangesBeingImplemented()){
                try{
                    Thread.sleep(1000);
                }catch(Throwable e){}
                if (System.currentTimeMillis()-starttime>WAIT_TIMEOUT) 
                    throw new SQLException("Time out while getConnection()");
            }
        }
        
        if (processor==null) throw new SQLException("PropertyProcessorInterface is Null"); 
        if (isMaster){
            if (processor.getDatabaseSetting().getMaster().
                                            equalsIgnoreCase("A"))
            {    log.debug("Pool A: getConnection() - master");
                return poolA.getTestedConnection();
            }
            else
            {    log.debug("Pool B: getConnection() - master");
                return poolB.getTestedConnection();
            }
        }else{
            if (processor.getDatabaseSetting().getSlave().
                                            equalsIgnoreCase("A"))
            {    log.debug("Pool A: getConnection() - slave");
                return poolA.getTestedConnection();
            }
            else
            {    log.debug("Pool B: getConnection() - slave");
                return poolB.getTestedConnection();
            }                
        }
    }
    
	public void closeConnection(Connection conn) throws SQLException
	{
        // A null connection is ignored.
        if (conn==null) return;
        
	    // Pool A is asked first; any connection A does not claim goes to pool B.
	    if (poolA.isConnectionSupported(conn)){
            log.debug("Pool A: closeConnection()");
	        poolA.closeConnection(conn);
	        return;
	    }else{
            log.debug("Pool B: closeConnection()");
	        poolB.closeConnection(conn);
	        return;
	    }
	}
	
    
    /////////////////////////////////////////////////////
    /////////////////// Interface ///////////////////////
    /////////////////////////////////////////////////////
	
	public void setPropertyProcessor(PropertyProcessor processor)
	{
		log.debug("*** PropertyImplementer: setPropertyProcessor");
		this.processor = processor;
	}
	
	public void terminate()
	{
		log.debug("*** PropertyImplementer: terminate");
		// Each step has its own catch, so a failure closing one pool does not stop the other pool
		// from being closed.
		if (poolA!=null){
			try {poolA.close();}catch(Throwable e){}
			try {poolA.getReadyToSwitch(0);}catch(Throwable e){}
		}
		if (poolB!=null){
			try {poolB.close();}catch(Throwable e){}
			try {poolB.getReadyToSwitch(0);}catch(Throwable e){}
		}
	}

	public void modifyDatabaseSetting() 
	{
		// Step 1 must finish before step 2, so both pools are idle before they are reconfigured.
		log.debug("*** PropertyImplementer: modifyDatabaseSetting");
		ServerConfigReader.printProperties(processor.getDatabaseSetting());
		
		// STEP 1
		getReadyToSwitch(0);

		// STEP 2
		performSwitch(0);
		
		log.debug("*** PropertyImplementer: modifyDatabaseSetting - done");
	}
	
	public void modifyConnectionPoolSetting() 
	{
		log.debug("*** PropertyImplementer: modifyConnectionPoolSetting");
		ServerConfigReader.printProperties(processor.getConnectionPoolSetting());
	    DatabaseConfig dbSetting = processor.getDatabaseSetting();
	    ConnectionPoolSettings[] poolSettins = processor.getConnectionPoolSetting();
	    
	    // Settings index 0 always goes to the master pool and index 1 to the slave pool, whichever
	    // letter holds each role.
	    if (dbSetting.getMaster().equalsIgnoreCase("A")){
	        poolA.modifyConnectonPoolSettings(poolSettins[0]);
	        poolB.modifyConnectonPoolSettings(poolSettins[1]);
	    }else{
            poolB.modifyConnectonPoolSettings(poolSettins[0]);
            poolA.modifyConnectonPoolSettings(poolSettins[1]);
	    }
		log.debug("*** PropertyImplementer: modifyConnectionPoolSetting - done");
	}	
    
    public void getReadyToSwitch(int maximumTime) {
		// Reads the processor, so this must not be called before setPropertyProcessor.
		log.debug("*** PropertyImplementer: getReadyToSwitch (STEP 1): " +
		        processor.getDatabaseSetting().getMaster());
		
        // Raised before checking the pools, so requests block even on the first call, when no
        // pools exist yet.
        setChangesBeingImplemented(true);
		// When either pool is null there are no workers to wait for, so the method returns at once
		// with the flag still raised.
		if (poolA!=null && poolB !=null){
			poolA.getReadyToSwitch(maximumTime);
			poolB.getReadyToSwitch(maximumTime);
			// Polls every 888 ms until neither pool's worker is running, with no time limit.
			do {
				log.debug("*** PropertyImplementer: getReadyToSwitch (STEP 1) - wait");
				try{Thread.sleep(888);}catch(Throwable e){}
			} while(poolA.isWorkerRunning() || poolB.isWorkerRunning());
			log.debug("*** PropertyImplementer: getReadyToSwitch (STEP 1) - done");
			return;
		}
	}	
	
	public void performSwitch(int maximumTime) {
		log.debug("*** PropertyImplementer: performSwitch (STEP 2)");
	    DatabaseConfig dbSetting = processor.getDatabaseSetting();
	    ConnectionPoolSettings[] poolSettins = processor.getConnectionPoolSetting();
	    
	    // If either pool is missing, both are created anew.
	    if (poolA==null||poolB==null){
			poolA = new JDBCConnectionPoolDynamic("A");
			poolB = new JDBCConnectionPoolDynamic("B");
	    }
		
	    // Both pools share one user and password; each gets the URL for its own letter.
	    if (dbSetting.getMaster().equalsIgnoreCase("A")){
	        poolA.performSwitch(dbSetting.getDatabaseURL_A(), 
	        		dbSetting.getDbUser(), dbSetting.getDbPasswd(), poolSettins[0], maximumTime);
	        poolB.performSwitch(dbSetting.getDatabaseURL_B(), 
	        		dbSetting.getDbUser(), dbSetting.getDbPasswd(), poolSettins[1], maximumTime);
	    }else{
            poolB.performSwitch(dbSetting.getDatabaseURL_B(), 
            		dbSetting.getDbUser(), dbSetting.getDbPasswd(), poolSettins[0], maximumTime);
            poolA.performSwitch(dbSetting.getDatabaseURL_A(), 
            		dbSetting.getDbUser(), dbSetting.getDbPasswd(), poolSettins[1], maximumTime);
	    }
	    
        // Waits, with no time limit, for both workers to finish applying the new settings.
        do {
            log.debug("*** PropertyImplementer: performSwitch (STEP 2) - wait");
            try{Thread.sleep(888);}catch(Throwable e){}
        } while(poolA.isWorkerRunning() || poolB.isWorkerRunning());
        // The pool is marked open before the flag clears, so open() and waiting requests are
        // released only after the new settings are in place.
        setOpen(true);
        setChangesBeingImplemented(false);
        log.debug("*** PropertyImplementer: performSwitch (STEP 2) - done");
	}	
	
	public static void main(String[] args) 
	{	
		// Runs a manual load loop: after opening, it takes and returns a master and a slave
		// connection every 500 ms, up to 100,000 times.
		MasterSlaveJDBCConnectionPool pool = new MasterSlaveJDBCConnectionPool();
		try {
			pool.open(CentralClient.ClientConfigurationFilename);
			log.debug("isOpen: "+pool.isOpen());				
		} catch (Throwable e1) {
			log.error("Error in Main 10: " + e1);
			e1.printStackTrace();
		}
				
		// test around
		for (int i=0;i<100000;i++)
		{
			Connection conn1 = null;
			Connection conn2 = null;
			try {
				log.debug("  ==> Test 10: get connection - master");
				conn1 = pool.getConnection();
				log.debug("  ==> Test 20: get connection - slave");
	    		conn2 = pool.getConnectionSlave();
			} catch (Throwable e) {
				log.error("Error in Main 20: " + e);
				e.printStackTrace();
			}

			try{
				log.debug("  ==> Test 80: close connections");
				pool.closeConnection(conn1);
				pool.closeConnection(conn2);
				log.debug("  ==> Test 90: done");
			}catch(Throwable e){
				log.error("Error in Main 30: " + e);
				e.printStackTrace();
			}

			try {
			    Thread.sleep(500);
			} catch (Exception ee) {
			}			
		}
	}
	
	
    /**
     * Applies to both pools, whichever role each holds.
     */
    public void closeAllConnections( ) throws SQLException {
        log.info("---> MasterSlaveJDBCConnectionPool.java::closeAllConnections()");
        poolA.closeAllConnections( );
        poolB.closeAllConnections( );
  }

    /**
     * Pausing and resuming reaping always apply to both pools together.
     */
    public void pauseReap( ) throws SQLException {
	    poolA.pauseReap();
        poolB.pauseReap();
    }
	
	public void resumeReap( ) throws SQLException {
	    poolA.resumeReap();
	    poolB.resumeReap();
  }

	public int getActiveConnectionCount( ) {
	    // Reports only the current master pool and gives 0 before the pools exist; the processor
	    // must already be set.
	    if ( processor.getDatabaseSetting().getMaster().equalsIgnoreCase("A") )
	    	return poolA == null ? 0 : poolA.getActiveConnectionCount( );
	    return poolB == null ? 0 : poolB.getActiveConnectionCount( );
	} //end getActiveConnectionCount()

	public int getMaxConnectionCount( ) {
	    if ( processor.getDatabaseSetting().getMaster().equalsIgnoreCase("A") )
	    	return poolA == null ? 0 : poolA.getMaxConnectionCount( );
	    return poolB == null ? 0 : poolB.getMaxConnectionCount( );
	} //end getMaxConnectionCount()

}
