package lorlelin.db.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import lorlelin.util.configurationFile.ConfigurationFile;

/* OracleConnectionPool: hands out a new Oracle JDBC <code>Connection</code>
 * on every request, without pooling.
 */
public class OracleConnectionPool implements ConnectionPool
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

    public OracleConnectionPool()
    {
    }

    /**
     * Always true, even when open failed to read the file.
     */
    public boolean isOpen()
    {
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
        } catch( Exception e ) {
            System.out.println("Error in opening parameters for Oracle Connection Pool in file " + propertiesFileName + e );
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
            // Failures are logged and null is returned. Callers must check the result.
            con = DriverManager.getConnection(dbIdentifier, username, password);
            con.setAutoCommit(false);
        }
        catch(Exception e)
        {
            System.out.println("Error in getting connection for Oracle Connection Pool " + e );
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
        // Closes the physical connection. Nothing is returned to a pool.
        conn.close();
    }

    /**
     * Load the class driver for *oracle.jdbc.driver.OracleDriver
     * if it is not already loaded
     */
    public static boolean loadDriverClassIfNeeded()
    {
        boolean result = true;

        // This flag is separate from JDBCNonConnectionPool's. It is set only on success, so a
        // failed load is retried.
        if (!isDriverLoaded) {
            result = loadDriverClass();
            isDriverLoaded = result;
        }
        return result;
    }

    /**
     * Load the class driver for *oracle.jdbc.driver.OracleDriver
     */
    public static boolean loadDriverClass()
                    {
        try
                    {
            // Only loads the class, so ClassNotFoundException is the only checked exception to
            // handle.
            Class.forName("oracle.jdbc.driver.OracleDriver");
                               return true;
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
