/*
 * Keeps one client's current database and connection pool settings and turns each incoming pair
 * into listener callbacks. initSetting sorts the change: a first setting or a new master runs the
 * two-step switch, other database changes go through modifyDatabaseSetting, and pool changes go
 * through modifyConnectionPoolSetting. A switch runs getReadyToSwitch then performSwitch, and the
 * isSwitchingProcess flag links the two so that performSwitch reaches the listener only after a
 * prepared switch.
 */
package lorlelin.communication.databasecentral.client.b;

import lorlelin.communication.databasecentral.a.ConnectionPoolSettings;
import lorlelin.communication.databasecentral.a.DatabaseConfig;
import lorlelin.communication.databasecentral.server.PropertyManager;

public class SwitchingPropertyProcessor implements PropertyProcessor 
{
	private DatabaseConfig		databaseSetting = null;
	private ConnectionPoolSettings[]	poolSetting = null;

	private PropertyListener	listener = null;
	private boolean isSwitchingProcess = false;

	public SwitchingPropertyProcessor(PropertyListener listener)
	{
		this.listener = listener;
		// Hands this processor to the listener at once so its callbacks can read settings back.
		listener.setPropertyProcessor(this);
	}
	
	public void terminate()
	{
		listener.terminate();
	}

	public DatabaseConfig getDatabaseSetting()
	{
		return databaseSetting;
	}

	public ConnectionPoolSettings[] getConnectionPoolSetting()
	{
		if (poolSetting == null) {
			return null;
		}

		// Returns a new array holding the same setting objects, so callers can replace entries
		// without changing the stored array.
		ConnectionPoolSettings[] result = new ConnectionPoolSettings[poolSetting.length];
		for (int i=0; i<result.length; i++) {
			result[i] = poolSetting[i];
		}
		return result;
	}
	
	public void initSetting(DatabaseConfig databaseSetting, ConnectionPoolSettings[] poolSetting)
	{
		if (this.databaseSetting == null) {
			//INITIAL PROCESS
			this.poolSetting = poolSetting;
			getReadyToSwitch(databaseSetting, 0);
			performSwitch(0);			
			return;
		} 
		
		if (PropertyManager.isMasterSwitched(this.databaseSetting,  databaseSetting)) {
			//SWITCH REQUIRED
			this.poolSetting = poolSetting;
			getReadyToSwitch(databaseSetting, 0);
			performSwitch(0);			
			return;
		}
		
		// Reached only when the master is unchanged, so this compares the URLs, user and password
		// alone.
		if (false == PropertyManager.isDatabaseSettingEqual(this.databaseSetting, databaseSetting)) {
			this.poolSetting = poolSetting;
			modifyDatabaseSetting(databaseSetting);
			return;
		} 
		
		// Compares by index; a missing or shorter new array counts as a change, and extra
		// trailing pools go unnoticed.
		if (this.poolSetting != null) {
			if (poolSetting == null || poolSetting.length < this.poolSetting.length) {
				modifyConnectionPoolSetting(poolSetting);
				return;
			}
			for (int i=0; i<this.poolSetting.length; i++) {
				if (false == PropertyManager.isConnectionPoolSettingEqual(this.poolSetting[i], poolSetting[i])) {
					modifyConnectionPoolSetting(poolSetting);
					return;
				}
			}
		} 
		
		//NO CHANGES 
		System.out.println(" *** NO CHANGES IN DATABASE CONFIG ***");
	}
	
	public void modifyDatabaseSetting(DatabaseConfig databaseSetting)
	{
		if (PropertyManager.isMasterSwitched(this.databaseSetting, databaseSetting)) {
			getReadyToSwitch(databaseSetting, 0);
			performSwitch(0);			
			return;
		}

		this.databaseSetting = databaseSetting;
		listener.modifyDatabaseSetting();
	}
	
	public void modifyConnectionPoolSetting(ConnectionPoolSettings[] poolSetting)
	{
		this.poolSetting = poolSetting;
		listener.modifyConnectionPoolSetting();
	}
	
	public void getReadyToSwitch(DatabaseConfig databaseSetting)
	{
		// The public variants pass a maximum time of 60 * 1000 to the listener, while initSetting
		// passes 0.
		getReadyToSwitch(databaseSetting, 60 * 1000); 
	}
	
	public void performSwitch()
	{
		performSwitch(60 * 1000);
	}

	private void getReadyToSwitch(DatabaseConfig databaseSetting, int maximumTime)
	{
		// Only a first setting or a changed master arms the switch; otherwise the flag is cleared
		// so a following performSwitch does nothing.
		if (this.databaseSetting == null || PropertyManager.isMasterSwitched(this.databaseSetting, databaseSetting)) {		
			isSwitchingProcess = true;
			this.databaseSetting = databaseSetting;
			listener.getReadyToSwitch(maximumTime);
		} else {
			isSwitchingProcess = false;
		}
	}
	
	private void performSwitch(int maximumTime)
	{
		if (isSwitchingProcess) {
			isSwitchingProcess = false;
			listener.performSwitch(maximumTime);
		}
	}
}
