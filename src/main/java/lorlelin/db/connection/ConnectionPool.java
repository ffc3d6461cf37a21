/*
 * Contract for the connection sources that ConnectionPools hands out: open takes a configuration
 * file name, getConnection and closeConnection lend and return connections, and pauseReap and
 * resumeReap suspend and resume reaping.
 */
package lorlelin.db.connection;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionPool
{
    public boolean isOpen();
    public boolean open(String filename) throws SQLException ;
    public void close() throws SQLException;
    public Connection getConnection() throws SQLException; 
    public void closeConnection(Connection con) throws SQLException;
    public void closeAllConnections() throws SQLException;
    public void pauseReap() throws SQLException;
    public void resumeReap() throws SQLException;
    public int getActiveConnectionCount();
    public int getMaxConnectionCount();
}
