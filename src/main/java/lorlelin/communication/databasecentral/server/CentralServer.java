/*
 * Runs the central database-settings server. The constructor logs a start banner and reads the
 * shutdown flag and port from the configuration file, refusing to start on either.
 * acceptingConnection wires the action, connection and property managers, waits until the action
 * manager holds a database setting, and then hands each accepted socket to the connection manager.
 * The keepRunning flag, read and written through synchronized accessors, is what terminate clears
 * to end both wait loops from another thread.
 */
package lorlelin.communication.databasecentral.server;

import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.communication.databasecentral.server.a.ConnectionManager;
import lorlelin.util.configurationFile.ConfigurationFile;

public class CentralServer
{
	private static final String CENTRAL_CONFIGURATION_FILE = "CentralDatabaseSetting.txt";
	private static Log log = LogFactory.getLog(CentralServer.class);
	
	private PropertyManager propertyManager = null;
	private ActionManager actionManager = null;
	private ConnectionManager connectionManager = null;
	private int port = -1;
	
	private boolean keepRunning = true;

	public CentralServer()
		throws Exception 
	{
		CentralLog.get().addMessageWithTimeStamp("---------------------------------------");
		CentralLog.get().addMessageWithTimeStamp("DatabaseCentralServer Start Start Start");
		CentralLog.get().addMessageWithTimeStamp("---------------------------------------");

		if (readShutdownRequest(CENTRAL_CONFIGURATION_FILE)) {
			throw new Exception("Server Shutdown Requested");
		}
		
		port = readPortNumber(CENTRAL_CONFIGURATION_FILE); 
		if (port == -1) {
			throw new Exception("Invalid or Missing Communication Port.");
		}
	}
	
	private void acceptingConnection()
		throws Exception
	{
		actionManager = new ActionManager();
		connectionManager = new ConnectionManager(actionManager);
		// The two managers refer to each other, so the second link is set once both exist.
		actionManager.setConnectionManager(connectionManager);
		
		propertyManager = new PropertyManager(this, actionManager, CENTRAL_CONFIGURATION_FILE);
		
		while (isKeepRunning() && actionManager.getDatabaseSetting() == null) {
			try {
				Thread.currentThread().sleep(1000);
			} catch (Throwable t) {
				//NOP;
			}
		}
		
		if (isKeepRunning() == false) return;
		
		log.info("Accepting connection on port: " + port);
		ServerSocket server = new ServerSocket(port);
		// The 2000 ms timeout makes accept return regularly so the loop rechecks keepRunning; the
		// resulting timeout exception is swallowed along with any other accept failure.
		server.setSoTimeout(2000);
		
		Socket socket = null;
		while (isKeepRunning()) {
			try {
				socket = server.accept();
				connectionManager.addConnection(socket);				
			} catch (Exception t) {
				//NOP;
			}
		}
		
		server.close();
	}
	
	private synchronized boolean isKeepRunning()
	{
		return keepRunning;
	}
	
	private synchronized void setKeepRunning(boolean keepRunning)
	{
		this.keepRunning = keepRunning;
	}
	
	private boolean readShutdownRequest(String filename) 
		throws Exception
	{
		ConfigurationFile configFile = new ConfigurationFile(filename);
		
		int req = -1;
		Exception error = null;

		try {		
			req = configFile.getIntValue("SERVER_SHUTDOWN_REQUEST", -1);
		} catch (Exception e) {
			error = e;
		}

		// The file is closed before a read error is rethrown, so it is closed on both paths.
		configFile.close();
		
		if (error != null) {
			throw error;
		}
		
		// A missing key yields the default -1, so only a positive value such as 1 requests
		// shutdown.
		return req > 0;
	}
	
	private int readPortNumber(String filename)
		throws Exception
	{
		ConfigurationFile configFile = new ConfigurationFile(filename);
		
		int port = -1;
		Exception error = null;

		try {
			port = configFile.getIntValue("PORT", -1);
		} catch (Exception e) {
			error = e;
		}
		
		configFile.close();

		if (error != null) {
			throw error;
		}
		
		return port;
	}
	
	public void terminate()
	{
		setKeepRunning(false);
		
		// Each manager is stopped in its own try block so that a failure in one does not skip the
		// rest.
		try {
			if (propertyManager != null) {
				propertyManager.terminate();
			}
		} catch (Throwable t) { }
		
		try {
			if (connectionManager != null) {
				connectionManager.terminate();
			}
		} catch (Throwable t) { }
		
		try {
			if (actionManager != null) {
				actionManager.terminate();
			}
		} catch (Throwable t) { }
		
		CentralLog.terminate();
	}
	
	public static void main(String[] args)
	{
		CentralServer centralServer = null;
		try {
			centralServer = new CentralServer();
			centralServer.acceptingConnection();
		} catch (Exception e) {
			log.info(e);
			// If the constructor threw, centralServer is still null and terminate is skipped.
			if (centralServer != null) {
				centralServer.terminate();
			}
		}
	}
	
}
