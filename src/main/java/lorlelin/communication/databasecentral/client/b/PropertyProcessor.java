/*
 * Read access to the database setting and connection pool settings that a processor currently
 * holds.
 */
package lorlelin.communication.databasecentral.client.b;

import lorlelin.communication.databasecentral.a.ConnectionPoolSettings;
import lorlelin.communication.databasecentral.a.DatabaseConfig;

public interface PropertyProcessor
{
	public DatabaseConfig getDatabaseSetting();
	public ConnectionPoolSettings[] getConnectionPoolSetting();
}
