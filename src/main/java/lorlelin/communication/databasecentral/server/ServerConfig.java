/*
 * Holds the result of reading the server configuration: a shutdown flag, the database settings and
 * the connection pool settings. All three are set once by the constructor and only read
 * afterwards.
 */
package lorlelin.communication.databasecentral.server;

public class ServerConfig 
{
    private boolean isShutdownRequested = false;
    
    private lorlelin.communication.databasecentral.a.DatabaseConfig databaseSetting = null;
    /**
     * Indexed first by application type, then by section: ServerConfigReader puts the master
     * section at 0 and the slave section at 1.
     */
    private lorlelin.communication.databasecentral.a.ConnectionPoolSettings connectionPoolProperty[][] = null;
    
    
    public ServerConfig(boolean isShutdownRequested, 
                                            lorlelin.communication.databasecentral.a.DatabaseConfig databaseSetting, lorlelin.communication.databasecentral.a.ConnectionPoolSettings connectionPoolProperty[][])
    {
        // When shutdown is requested, ServerConfigReader passes null for both settings.
        this.isShutdownRequested = isShutdownRequested;
        this.databaseSetting = databaseSetting;
        this.connectionPoolProperty = connectionPoolProperty;
    }
            
    
    public boolean isShutdownRequested()
    {
        return isShutdownRequested;
    }
    
    
    public lorlelin.communication.databasecentral.a.DatabaseConfig getDatabaseSetting()
    {
        return databaseSetting;
    }
    
     
    
    public lorlelin.communication.databasecentral.a.ConnectionPoolSettings[][] getConnectionPoolProperty()
    {
        return connectionPoolProperty;
    }
    
    
}
