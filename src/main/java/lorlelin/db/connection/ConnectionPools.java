package lorlelin.db.connection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** 
 * Description: A class which provides connection pools
 */
public class ConnectionPools
{
    /** 
     * Constant representing the MasterSlaveJDBCConnectionPool pool type.
     * This is the main connection pool used by
     * the Lorlelin application.
     */
    public final static int CONNECTION_POOL_MASTER_SLAVE = 1;

    /**
     * filename of the connection pool configuration details
     * relative to the config directory
     */
    private final static String masterSlavePropertyFile = "CentralDatabaseClient.txt";


    /**
     * Reference to the current MasterSlaveJDBCConnectionPool used 
     * by the Lorlelin application.
     */
    private static ConnectionPool masterSlaveConnectionPool = null;


    /** 
     * Constant representing the device user pool type
     */
    public final static int CONNECTION_POOL_DEVICE_USER = 2;

    /**
     * filename of the connection pool configuration details
     * relative to the config directory
     */
    private final static String deviceUserPropertyFile = "JDBCDeviceUser.txt";

    /**
     * Reference to the current device user connection pool.
     */
    private static ConnectionPool deviceUserConnectionPool = null;

    
    
    /** 
     * Constant representing the device system pool type
     */
    public final static int CONNECTION_POOL_DEVICE_SYSTEM = 3;
    
    /**
     * filename of the connection pool configuration details
     * relative to the config directory
     */
    private final static String deviceSystemPropertyFile = "OracleDeviceSystem.txt";

    /**
     * Types 3 and 5 use separate instances of the same class, each opened with its own file.
     */
    private static ConnectionPool deviceSystemConnectionPool = null;
    

    /** 
     * Constant representing the summit user pool type
     */
    public final static int CONNECTION_POOL_SUMMIT_USER = 4;
    
    /**
     * filename of the connection pool configuration details
     * relative to the config directory
     */
    private final static String summitUserPropertyFile = "AccessSummitUser.txt";

    private static ConnectionPool summitUserConnectionPool = null;
    
    /** 
     * Constant representing the Oracle summit user pool type
     */
    public final static int CONNECTION_POOL_ORACLE_SUMMIT_USER = 5;
    
    /**
     * filename of the connection pool configuration details
     * relative to the config directory
     */
    private final static String oracleSummitUserPropertyFile = "OracleSummitUser.txt";

    private static ConnectionPool oracleSummitUserConnectionPool = null;

    /** 
     * Constant representing the JDBCNonConnectionPool used for 
     * the HTTP Session Manager
     */
    public final static int CONNECTION_POOL_HTTP_SESSION_MANAGER = 6;

    /**
     * filename of the connection pool configuration details
     * relative to the config directory
     */
    private final static String httpSessionManagerPropertyFile = "JDBCHttpSessionManager.txt";

    /**
     * Reference to the current JDBCNonConnectionPool used 
     * by the HTTP Session Manager.
     */
    private static ConnectionPool httpSessionManagerConnectionPool = null;
	
	
    /** 
     * Default connection pool used. By default this is set to
     * the master/slave JDBCConnectionPool.
     */
    private static int defaultConnectionPoolType = CONNECTION_POOL_MASTER_SLAVE;

    /**
     * Get the connection pool used when no connection pool
     * is specified.
     */
    private static int getDefaultConnectionPoolType()
    {
        return defaultConnectionPoolType;
    }

    /**
     * Set the connection pool used when no connection pool
     * is specified.
     */
    private static void setDefaultConnectionPoolType(int defaultConnectionPoolTypeL)
    {
        defaultConnectionPoolType = defaultConnectionPoolTypeL;
    }

    /**
     * Gets a connection pool of particular type given an id.
     * If the connection pool is not already open, the open 
     * technique will be called with the filename that is 
     * specific to the connection pool type specified.
     */
    private static synchronized ConnectionPool getConnectionPool(int poolTypeID) throws SQLException
    {
        // Synchronized, so each pool is created and opened at most once. The pool is stored before
        // open, and open's result is ignored; the two Oracle pools are stored only once open, so
        // their failed open is tried again on the next call. An unknown type returns null.
        ConnectionPool pool = null;
        switch (poolTypeID)
        {
            case CONNECTION_POOL_MASTER_SLAVE:
            {
                if (masterSlaveConnectionPool == null)
                {
                    masterSlaveConnectionPool = new MasterSlaveJDBCConnectionPool();
                    // open the pool
                    masterSlaveConnectionPool.open(masterSlavePropertyFile);
                }
                pool = masterSlaveConnectionPool;
                break;
            }
            case CONNECTION_POOL_DEVICE_USER:
            {
                if (deviceUserConnectionPool == null)
                {
                    deviceUserConnectionPool = new BasicConnectionPool();
                    // open the pool
                    deviceUserConnectionPool.open(deviceUserPropertyFile);
                }
                pool = deviceUserConnectionPool;
                break;
            }
            case CONNECTION_POOL_DEVICE_SYSTEM:
            {
                if (deviceSystemConnectionPool == null)
                {
                    pool = new OracleCachePool();
                    // open the pool
                    pool.open(deviceSystemPropertyFile);
                    if (!pool.isOpen()) break;
                    deviceSystemConnectionPool = pool;
                }
                pool = deviceSystemConnectionPool;
                break;
            }
            case CONNECTION_POOL_SUMMIT_USER:
            {
                if (summitUserConnectionPool == null)
                {
                    summitUserConnectionPool = new OdbcConnectionSource();
                    // open the pool
                    summitUserConnectionPool.open(summitUserPropertyFile);
                }
                pool = summitUserConnectionPool;
                break;
            }
            case CONNECTION_POOL_ORACLE_SUMMIT_USER:
            {
                if (oracleSummitUserConnectionPool == null)
                {
                    pool = new OracleCachePool();
                    // open the pool
                    pool.open(oracleSummitUserPropertyFile);
                    if (!pool.isOpen()) break;
                    oracleSummitUserConnectionPool = pool;
                }
                pool = oracleSummitUserConnectionPool;
                break;
            }
            case CONNECTION_POOL_HTTP_SESSION_MANAGER:
            {
                if (httpSessionManagerConnectionPool == null)
                {
                    httpSessionManagerConnectionPool = new JDBCNonConnectionPool();
                    // open the pool
                    httpSessionManagerConnectionPool.open(httpSessionManagerPropertyFile);
                }
                pool = httpSessionManagerConnectionPool;
                break;
            }
        }
        return pool;
    }

	
    /**
     * Returns a Connection from the default connection pool.
     */ 
    public static Connection getConnection() throws SQLException
    {
       // Connections taken here must be closed with closeConnection(Connection), which uses the
       // same default type.
       return getConnection(defaultConnectionPoolType);
    }
    
    /**
     * returns a connection to MasterSlaveJDBCConnectionPool slave
     */
    public static Connection getConnectionSlave() throws SQLException
    {
        ConnectionPool pool = getConnectionPool(CONNECTION_POOL_MASTER_SLAVE);
        if( (pool != null) && (pool.isOpen()) )
        {
            // Throws rather than falling back, so callers are never given a master connection when
            // they asked for a slave.
            if( pool instanceof MasterSlaveJDBCConnectionPool )
                return ((MasterSlaveJDBCConnectionPool)pool).getConnectionSlave();
            else
                throw new SQLException("Cannot get a slave JDBC connection from non-MasterSlaveJDBCConnectionPool");
        }
        else
        {
            return null;
        }
    }

    /**
     * Get a connection from a connection pool of a particular type.
     */
    public static Connection getConnection(int poolTypeID) throws SQLException
    {
        ConnectionPool pool = getConnectionPool(poolTypeID);
        if ( (pool != null) && (pool.isOpen()) )
            return pool.getConnection();
        else
            return null;
    }

    /**
     * Returns a tested connection if the pool is a
     * MasterSlaveJDBCConnectionPool.
     * Otherwise will return a untested connection.
     * @return the connection, or null if the pool is not open
     */
    public static Connection getTestedConnection(int poolTypeID) throws SQLException
    {
        ConnectionPool pool = getConnectionPool(poolTypeID);

        if ( (pool != null) && (pool.isOpen()) )
        {
            // Only the master-slave pool tests its connections. Other types return an untested
            // connection.
            if (pool instanceof MasterSlaveJDBCConnectionPool)
            {
                MasterSlaveJDBCConnectionPool jdbcConnectionPool =
                    (MasterSlaveJDBCConnectionPool)pool;
                return jdbcConnectionPool.getTestedConnection();
            }
            else
            {
                return pool.getConnection();
            }
        }
        else
        {
            return null;
        }
    }

    public static void closeConnectionAndCatchExceptions(Connection conn)
    {
        // Returns the connection to the default pool type, and a SQLException is dropped.
        // Connections from other pool types need closeConnection(int, Connection).
        if (conn == null) return;
        try
        {
            closeConnection(conn);
        }
        catch (SQLException sqle)
        {
        }
    }

    public static void closeAndCatch(ResultSet rs, PreparedStatement ps, Connection conn)
    {
        // rs and ps share one try, so a failure closing rs skips ps. The connection has its own
        // try, so it is still returned.
        try
        {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
        catch (Throwable sqle)
        {
        }
        try
        {
            if (conn != null) closeConnection(conn);
        }
        catch (Exception sqle)
        {
        }
    }
    
    public static void closeAndCatch(PreparedStatement ps, Connection conn)
    {
        try
        {
            if (ps != null) ps.close();
        }
        catch (Throwable sqle)
        {
        }
        // Only SQLException is caught here, so a runtime exception from the pool reaches the
        // caller.
        try
        {
            if (conn != null) closeConnection(conn);
        }
        catch (SQLException sqle)
        {
        }
    }

    public static void closeAndCatch(ResultSet rs, PreparedStatement ps)
    {
        try
        {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
        catch (SQLException sqle)
        {
        }
    }
    
    public static void closeAndCatch(PreparedStatement ps)
    {
        try
        {
            if (ps != null) ps.close();
        }
        catch (SQLException sqle)
        {
        }
    }
	
	/**
     * Close a connection by returning it to the default connection pool
     */
    public static void closeConnection(Connection conn) throws SQLException
    {
        // Always goes to the default pool type, whichever pool the connection came from.
        closeConnection(defaultConnectionPoolType, conn);
    }

    /**
     * Close a connection of a particular connection pool type.
     */
    public static void closeConnection(int poolTypeID, Connection conn) throws SQLException
    {
        ConnectionPool pool = getConnectionPool(poolTypeID);
        // When the pool is not open, nothing happens and conn is left as it is.
        if ( (pool != null) && (pool.isOpen()) )
        {
            pool.closeConnection(conn);
        }
    }
	
    /**
     * Close a connection pool type.
     */
    public static void closeConnectionPool(int poolTypeID) throws SQLException
    {
        ConnectionPool pool = getConnectionPool(poolTypeID);
        if ( (pool != null) && (pool.isOpen()) )
        {
            pool.close();
        }
    }

    /**
     * Close all connections of the default connection pool type
     */
    public static void closeAllConnections() throws SQLException
    {
        // No null check. This relies on the default type being one of the cases getConnectionPool
        // handles.
        ConnectionPool pool = getConnectionPool(defaultConnectionPoolType);
        pool.closeAllConnections();
    }

    
    public static int getActiveConnectionCount()
    {
        ConnectionPool pool;
        try
        {
            // Failure to get the pool is reported as 0 rather than thrown.
            pool = getConnectionPool(defaultConnectionPoolType);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }
        return pool.getActiveConnectionCount();
    }

    public static int getMaxConnectionCount()
    {
        ConnectionPool pool;
        try
        {
            pool = getConnectionPool(defaultConnectionPoolType);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }
        return pool.getMaxConnectionCount();
    }

    public static void pauseReap() throws SQLException
    {
        ConnectionPool pool = getConnectionPool(defaultConnectionPoolType);
        pool.pauseReap();
    }

    public static void resumeReap() throws SQLException
    {
        ConnectionPool pool = getConnectionPool(defaultConnectionPoolType);
        pool.resumeReap();
    }
}
