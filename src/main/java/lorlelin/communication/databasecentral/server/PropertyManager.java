/*
 * Polls the central configuration file on its own thread and reports changes to an ActionExecutor
 * as numbered action modes. The constructor starts the thread. run calls runProcess about every
 * ten seconds and otherwise waits on the signaler, which terminate wakes. runProcess compares the
 * freshly read settings with the stored ones, adopts the new ones only when something changed, and
 * makes one informListener call per change. The client-side processor also uses the static
 * comparison methods.
 */
package lorlelin.communication.databasecentral.server;

import java.util.Vector;

import lorlelin.communication.databasecentral.a.ConnectionPoolSettings;
import lorlelin.communication.databasecentral.a.DatabaseConfig;
import lorlelin.util.Signaler;

public class PropertyManager implements Runnable
{
	public static final int ACTION_MODE_NONE = 0;
	public static final int ACTION_MODE_INIT = 1;
	public static final int ACTION_MODE_MASTER_SWITCH = 2;
	public static final int ACTION_MODE_DATABASE_SETTING_MODIFIED = 3;
	/**
	 * Pool changes are reported as this base plus the pool group's index, so a change in group 2
	 * arrives as 100002.
	 */
	public static final int ACTION_MODE_CONNECTION_POOL_SETTING_MODIFIED = 100000;
	
	private static final int RUN_PERIOD = 10 * 1000;
		
	private Signaler 		signaler = null;
	private boolean 			keepRunning = false;
	
	private DatabaseConfig		databaseSetting = null;
	private ConnectionPoolSettings[][]	poolProperty = null;

	private lorlelin.communication.databasecentral.server.ServerConfigReader loader = null;
	private CentralServer centralServer = null;
	private ActionExecutor listener = null;

	public PropertyManager(CentralServer centralServer, ActionExecutor listener, String centralPropertyFilename)
	{
		loader = new lorlelin.communication.databasecentral.server.ServerConfigReader(centralPropertyFilename);
		
		this.centralServer = centralServer;
		this.listener = listener;
				
		signaler = new Signaler();
	   	keepRunning = true;
		new Thread(this, "PropertyManager").start();
	}
	
	public void terminate()
	{
		keepRunning = false;
		
		//Terminate Option: signal multiple times for sure.
		if (signaler != null) {
			// Wakes the run loop from its wait so it rechecks keepRunning.
			signaler.signal();
			signaler.signal();
			signaler.signal();
		}
	}
	
	private void runProcess() 
	{
		try {
			System.out.println("");
			ServerConfig readProperties = loader.readConfigFile();
			
			if (readProperties.isShutdownRequested()) {
				System.out.println("Process Properties...Shutdown Requested");
				// A shutdown request stops the whole server, including this manager, and skips the
				// comparison.
				centralServer.terminate();
				return;
			}
			
			if (databaseSetting == null) {
				//INITIAL PROCESS
				databaseSetting = readProperties.getDatabaseSetting();
				poolProperty = readProperties.getConnectionPoolProperty();
				
				informListener(ACTION_MODE_INIT, databaseSetting, poolProperty);
			} else {
				Vector actions = null;
				
				// A master switch takes precedence: once it is detected, other database-setting
				// differences are not reported separately in this cycle.
				if (isMasterSwitched(databaseSetting, readProperties.getDatabaseSetting())) {
					if (actions == null) actions = new Vector();
					actions.addElement(new Integer(ACTION_MODE_MASTER_SWITCH));
				} else if (false == isDatabaseSettingEqual(databaseSetting, readProperties.getDatabaseSetting())) {
					if (actions == null) actions = new Vector();
					actions.addElement(new Integer(ACTION_MODE_DATABASE_SETTING_MODIFIED));
				}

				// Iterates over the stored pool groups and looks up the same index in the new
				// data.
				for (int i=0; i<poolProperty.length; i++) {
					if (false == isConnectionPoolSettingEqual(poolProperty, readProperties.getConnectionPoolProperty(), i)) {
						if (actions == null) actions = new Vector();
						actions.addElement(new Integer(ACTION_MODE_CONNECTION_POOL_SETTING_MODIFIED + i));
					}
				}
				
				// With no action the stored settings stay as they are, and the listener gets mode
				// NONE with null arguments.
				if (actions == null) {
					informListener(ACTION_MODE_NONE, null, null);
				} else {
					// New settings are adopted before any callback, and actions go out in
					// detection order: the database action first, then pool groups by ascending
					// index.
					databaseSetting = readProperties.getDatabaseSetting();
					poolProperty = readProperties.getConnectionPoolProperty();
					
					for (int i=0; i<actions.size(); i++) {
						int actionMode = ((Integer) actions.elementAt(i)).intValue();
						informListener(actionMode, databaseSetting, poolProperty);
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends this cycle; if it arose during comparison, the stored settings
			// are unchanged and the next cycle retries.
			System.out.println("Error in Property Manager: " + e);
		}
	}
	
	private void informListener(int actionmode, DatabaseConfig databaseSetting, ConnectionPoolSettings[][] poolSettings)
	{
		if (databaseSetting == null && poolSettings == null) {
			listener.actionMode(actionmode, null, null);
			return;
		}
		
		// Copies the outer and inner arrays but shares the setting objects, so changes the
		// listener makes to the arrays do not reach poolProperty.
		ConnectionPoolSettings[][] clone = null;
		for (int i=0; i<poolSettings.length; i++) {
			ConnectionPoolSettings[] setting = poolSettings[i];
			
			for (int j=0; j<setting.length; j++) {
				// The copy is allocated at the first element found; if every group is empty, clone
				// stays null and the listener receives null pool settings.
				if (clone == null) {
					clone = new ConnectionPoolSettings[poolSettings.length][];
					for (int k=0; k<poolSettings.length; k++) {
						clone[k] = new ConnectionPoolSettings[poolSettings[k].length];
					}
				}
				
				clone[i][j] = setting[j];
			}
		}
		
		listener.actionMode(actionmode, databaseSetting, clone);
	}
	
	/**
	 * Compares the pool group at index apptype; differing lengths count as a change before any
	 * element is checked.
	 */
	private boolean isConnectionPoolSettingEqual(ConnectionPoolSettings[][] s1, ConnectionPoolSettings[][] s2, int apptype)
	{
		ConnectionPoolSettings[] p1 = s1[apptype];
		ConnectionPoolSettings[] p2 = s2[apptype];
		
		if (p1.length != p2.length) {
			return false;
		}
		
		for (int i=0; i<p1.length; i++) {
			if (false == isConnectionPoolSettingEqual(p1[i], p2[i])) {
				return false;
			}
		}
		
		return true;
	}

	public static boolean isConnectionPoolSettingEqual(ConnectionPoolSettings c1, ConnectionPoolSettings c2)
	{
		// All twelve fields must match; the driver and trace file name are compared with equals,
		// the others by value.
		if (c1.getOperationType() != c2.getOperationType()) return false;
		if (false == c1.getDriver().equals(c2.getDriver())) return false;
		if (c1.getConnectionCountMax() != c2.getConnectionCountMax()) return false;
		if (c1.getConnectionCountMin() != c2.getConnectionCountMin()) return false;
		if (c1.getConnectionTimeMax() != c2.getConnectionTimeMax()) return false;
		if (c1.getLogInterval() != c2.getLogInterval()) return false;
		if (c1.getMaximumUnusedTime() != c2.getMaximumUnusedTime()) return false;
		if (c1.getMaxUsagesBeforeRenewal() != c2.getMaxUsagesBeforeRenewal()) return false;
		if (c1.getReaperInterval() != c2.getReaperInterval()) return false;
		if (c1.getVerificationInterval() != c2.getVerificationInterval()) return false;
		if (c1.isTraceEnable() != c2.isTraceEnable()) return false;
		if (false == c1.getTraceOutputFile().equals(c2.getTraceOutputFile())) return false;

		return true;
	}
	
	public static boolean isDatabaseSettingEqual(DatabaseConfig databaseSetting1, DatabaseConfig databaseSetting2)
	{
		// The master is not part of this comparison; isMasterSwitched checks it separately,
		// ignoring case.
		if (false == databaseSetting1.getDatabaseURL_A().equals(databaseSetting2.getDatabaseURL_A())) return false;
		if (false == databaseSetting1.getDatabaseURL_B().equals(databaseSetting2.getDatabaseURL_B())) return false;
		if (false == databaseSetting1.getDbUser().equals(databaseSetting2.getDbUser())) return false;
		if (false == databaseSetting1.getDbPasswd().equals(databaseSetting2.getDbPasswd())) return false;
		
		return true;
	}
	
	public static boolean isMasterSwitched(DatabaseConfig databaseSetting1, DatabaseConfig databaseSetting2)
	{
		return (false == databaseSetting1.getMaster().equalsIgnoreCase(databaseSetting2.getMaster()));
	}
	
	public void run() 
	{
		long lastReadTime = 0;
		long waitTime = 0;
		
		System.out.println("Property Manager Thread Start");
    	while (keepRunning == true) {
    		try {
				// lastReadTime starts at 0, so the first pass reads at once; after that, a pass
				// 4000 ms after the last read waits the remaining 6000 ms.
				if (System.currentTimeMillis() - lastReadTime > RUN_PERIOD) {
		    		runProcess();
		    		lastReadTime = System.currentTimeMillis();
				} else {
					waitTime = lastReadTime + RUN_PERIOD - System.currentTimeMillis();
					if (waitTime > 0) {
						signaler.waitForSignal(waitTime);
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		System.out.println("Property Manager Thread Done");
	}
}
