package lorlelin.communication.databasecentral.client.b;

import lorlelin.communication.databasecentral.a.b;
import lorlelin.communication.databasecentral.a.c;

public interface PropertyProcessor
{
	public c getDatabaseSetting();
	/**
	 * Callers should treat the returned array as their own; SwitchingPropertyProcessor hands out a
	 * copy.
	 */
	public b[] getConnectionPoolSetting();
}
