/*
 * Exposes the database settings and the two-dimensional connection pool settings of a server.
 */
package lorlelin.communication.databasecentral.server;

public interface ServerSettings 
{

    lorlelin.communication.databasecentral.a.DatabaseConfig getDatabaseSetting();

    lorlelin.communication.databasecentral.a.ConnectionPoolSettings[][] getConnectionPoolSetting();

}
