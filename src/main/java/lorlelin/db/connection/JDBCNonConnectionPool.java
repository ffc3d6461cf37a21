package lorlelin.db.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import lorlelin.util.configurationFile.ConfigurationFile;

/**
 * Opens a new physical connection on every request. Nothing is pooled, so the reap and count
 * methods do nothing.
 */
public class JDBCNonConnectionPool implements ConnectionPool
{
    /**
     * Standard database connection string.
     */
    private String dbIdentifier;

    /**
     * username used for login to database.
     */
    private String username;

    /**
     * password used for login to database.
     */
    private String password;

    /**
     * Have we loaded the driver class yet?
     * TODO Make this a per instance field instead of a static (not thread safe)
     */
    private static boolean isDriverLoaded = false;

    public JDBCNonConnectionPool()
    {
    }

    public boolean isOpen()
    {
        // Always true, even when open failed to read the file.
        return true;
    }

    /**
     * Read the connection string, username and password
     * from the given configuration file.
     *
     * @return true if the parameters were read, false otherwise
     */
    public boolean open(String propertiesFileName) throws SQLException
    {
        try {
            ConfigurationFile configurationFile = new ConfigurationFile(propertiesFileName);
            username     = configurationFile.getStringValue("username");
            password     = configurationFile.getStringValue("password");
            dbIdentifier = configurationFile.getStringValue("connection"); 
            return true;
        } catch( Exception e1 ) {
            System.out.println("Error in opening parameters for JDBC Non Connection Pool in file " + propertiesFileName + e1 );
            return false;
        }
    }

    public void close() throws SQLException
    {
    }

    /**
     * Create and return a new Connection with auto-commit disabled.
     * @return Connection a new connection, or null if it could not be made.
     */
    public Connection getConnection() throws SQLException
    {
        loadDriverClassIfNeeded();

        Connection con = null;
        
        try
        {
            // Any failure, including a bad or missing connection string, is logged and null is
            // returned, so callers must check for null.
            con = DriverManager.getConnection(dbIdentifier, username, password);
            con.setAutoCommit(false);
        }
        catch(Exception e1)
        {
            System.out.println("Error in getting connection for JDBC Non Connection Pool " + e1 );
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e2) {
                }
                con = null;
            }
        }
        return con;
    }

    public void closeConnection(Connection conn) throws SQLException
    {
        if (conn == null) return;
        // Closes the physical connection, because nothing is pooled.
        conn.close();
    }

    /**
     * Load the class driver for com.mysql.jdbc.Driver
     * if it is not already loaded
     */
    public static boolean loadDriverClassIfNeeded()
    {
        boolean result = true;

        // The flag is shared by all instances and is set only on success, so a failed load is
        // retried on the next call.
        if (!isDriverLoaded) {
            result = loadDriverClass();
            isDriverLoaded = result;
        }
        return result;
    }

    /**
     * Load the class driver for com.mysql.jdbc.Driver
     */
    public static boolean loadDriverClass()
                    {
        try
                    {
            // Any other exception from newInstance is not caught and reaches the caller.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
                               return true;
                        }
        catch (java.lang.InstantiationException ie)
                          {
            System.err.println("InstantiationException: " + 
                               ie.getMessage());
            return false;
                           }
        catch (java.lang.IllegalAccessException iae)
                            {
            System.err.println("IllegalAccessExcpetion: " +
                               iae.getMessage());
            return false;
                            }
        catch (java.lang.ClassNotFoundException e)
                          {
            System.err.print("ClassNotFoundException: ");
            System.err.println(e.getMessage());
            return false;
                           }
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
