/*
 * Declares the single entry point through which a numeric mode command, with database and
 * connection-pool settings, is handed over.
 */
package lorlelin.communication.databasecentral.server;

public abstract interface ActionExecutor
{
  public abstract void actionMode(int mode, lorlelin.communication.databasecentral.a.DatabaseConfig databaseSetting, lorlelin.communication.databasecentral.a.ConnectionPoolSettings[][] poolProperty);
}
