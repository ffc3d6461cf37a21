/*
 * Starts the global connection server from the command line. `main` or `startServer` sets the
 * server ID and stores the static instance, then calls `start`. `start` sets fixed thread-pool
 * limits and SSL settings, then builds a `GlobalConnectionServer`. `loadConfigurationFile` fills
 * in the name, port and limits, reading a local file, database rows keyed by the ID, and a common
 * file. It also copies feature flags into static fields of other classes. Any failed step ends the
 * JVM with exit code 1.
 */
package lorlelin.communication.server;


import java.security.Security;

import lorlelin.communication.client.WriteProcessThreadPool;
import lorlelin.communication.internalserver.InternalServerManager;
import lorlelin.db.util.PreparedStatements;
import lorlelin.util.CurrentTime;
import lorlelin.util.configurationFile.ConfigurationFile;

public class Server {
	private String serverName;
	private int serverID;
	private	String securityServerURL;
	/**
	 * Stays -1 when neither the database row nor the local file gives a usable port; -1 is passed
	 * to `init` as is.
	 */
	private	int serverPort = -1;
	private String defaultASM;
	private	BaseConnectionServer connectionServer;
	
	/**
	 * The local file supplies the security URL and the fallback name and port, and is also handed
	 * to `ServerUpgradeManager`. The common file supplies the limits and flags.
	 */
	private static String localFileName = "LocalConnectionServerProps.txt";
	private static String commonFileName = "CommonConnectionServerProps.txt";
	/**
	 * Set only by `main` and `startServer`; each call replaces the earlier instance.
	 */
	private static Server server;
	
	public Server() {
		super();
	}

	public String getSecurityServerURL() {
		return this.securityServerURL;
	}
 
	public int getPort() {
		return this.serverPort;
	}

	public void start() {
		// These static pool limits are assigned before `GlobalConnectionServer` is constructed
		// below.
		WriteProcessThreadPool.MAX = 100;
		
		lorlelin.service.internal.ServiceConstants.THREAD_POOL_MAX = 300;
		BaseConnectionServer.THERAD_POOL_PACKET_DISPENSER_MAX = 400;
		GlobalConnectionServer.THERAD_POOL_SERVER_NIO_MAX = 400;
		lorlelin.communication.server.nio.ConnectionMonitor.THERAD_POOL_NIO_MONITOR_MAX = 50;
		
		// The protocol handler property and the JSSE provider are registered before any connection
		// server exists.
		System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
		Security.addProvider(Security.getProvider("SunJSSE"));

		CurrentTime.displayTime(true);
		
		lorlelin.communication.client.ThreadPoolSettings.setPool("GENERAL_SERVICE_THREAD_POOL_M100");
		
		connectionServer = new GlobalConnectionServer();
		System.out.println("Load Configuration File...");
		// Every failure branch below calls `System.exit(1)`, so a failed start never returns to
		// the caller.
		if (loadConfigurationFile()) {
			System.out.println("");
			InternalServerManager internalServerManager = InternalServerManager
					.getInternalServerManager();
			if (internalServerManager != null) {
				// `init` receives the values that `loadConfigurationFile` just set, so `serverID`
				// must already be assigned.
				if (connectionServer.init(serverName, serverID, serverPort)) {
					try {
						connectionServer.startServer();
					} catch (Throwable t) {
						System.out
								.println("Error in starting Connection Server: "
										+ t);
						System.exit(1);
					}
				} else {
					System.exit(1);
				}
			} else {
				System.out
						.println("Error in loading InternalServerManager");
				System.exit(1);
			}
		} else {
			System.exit(1);
		}
		
	}

	private boolean loadConfigurationFile() {
		try {
			ConfigurationFile configurationFile = new ConfigurationFile(localFileName);
		
			securityServerURL = configurationFile.getStringValue("SecurityServerURL", null);
			System.out.println("Security Server URL               : "
					+ securityServerURL);
			
			// server name 
			serverName = PreparedStatements.getString("select Name from connectionServer where connectionServerID = ?", serverID, null);
			// The lookup is keyed by `serverID`, so a missing row gives null. The
			// `DefaultServerName` key is then used; if it is absent as well, the name stays null.
			if (serverName == null) {
				String defaultServerName = configurationFile
						.getStringValue("DefaultServerName", null);
			    if (defaultServerName != null) {
				    serverName = defaultServerName;
			    }   		
			}
			System.out.println("Server Name                       : "
					+ serverName);			
			// connection server port
			serverPort = PreparedStatements.getInt("select Port from connectionServer where connectionServerID = ?", serverID, -1);
			// The fallback applies only when the database gives a negative port and the file value
			// is positive. For example, database -1 and file 0 leave the port at -1.
			if (serverPort < 0) {
				int defaultServerPort = configurationFile.getIntValue("DefaultServerPort", -1) ;
				if (defaultServerPort > 0) {
					serverPort = defaultServerPort;
				}   
			}
			System.out.println("Server Port                       : "
					+ serverPort);
			
			configurationFile.close();
			
			// The same variable is reused for the common file once the local file is closed.
			configurationFile = new ConfigurationFile(commonFileName);

			// backlog
			connectionServer.BACK_LOG_LIMIT = configurationFile.getIntValue("BackLogLimit");
			System.out.println("Back Log Limit                    : "
					+ connectionServer.BACK_LOG_LIMIT);
			
			connectionServer.MAX_CONNECTIONS = configurationFile.getIntValue("NumberOfConnectionHandlers");
		
			System.out.println("Number of Connection Handlers     : "
					+ connectionServer.MAX_CONNECTIONS);			
			
			connectionServer.intervalBetweenConnectionMonitor = configurationFile.getIntValue("IntervalBetweenConnectionMonitor");
			// The value is kept only inside 500..45000. For example, 100 or 60000 becomes 2000,
			// while 500 stays 500.
			if (connectionServer.intervalBetweenConnectionMonitor < 500 ||
				connectionServer.intervalBetweenConnectionMonitor > 45000) {				
				connectionServer.intervalBetweenConnectionMonitor = 2000;
			}
			System.out.println("IntervalBetweenConnectionMonitor  : "
					+ connectionServer.intervalBetweenConnectionMonitor);

			defaultASM = configurationFile
					.getStringValue("DefaultApplicationServiceName");
			// The static field on `SecureConnectionServer` is shared by every connection server in
			// the process.
			SecureConnectionServer.defaultApplicationServiceName = defaultASM;
			System.out.println("Default ASM                       : "
					+ SecureConnectionServer.defaultApplicationServiceName);
  
			boolean boolTemp;

			// Each flag is read as an int and turned into a boolean before being stored in a
			// static field of `CommunicationChannel`.
			boolTemp = convertBoolean(configurationFile.getIntValue("JAGA"));
			lorlelin.communication.CommunicationChannel.JAGA = boolTemp;
			System.out
					.println("Authentication                    : " + lorlelin.communication.CommunicationChannel.JAGA);
	      
			boolTemp = convertBoolean(configurationFile.getIntValue("AMAN"));
			lorlelin.communication.CommunicationChannel.AMAN = boolTemp;
			System.out.println("Security                          : " + lorlelin.communication.CommunicationChannel.AMAN);
			
			boolTemp = convertBoolean(configurationFile.getIntValue("RAIH"));
			lorlelin.communication.CommunicationChannel.RAIH = boolTemp;
			System.out
					.println("Custom ASM                        : " + lorlelin.communication.CommunicationChannel.RAIH);

			boolTemp = convertBoolean(configurationFile.getIntValue("AMBIL"));
			lorlelin.communication.CommunicationChannel.AMBIL = boolTemp;
			System.out.println("Internal Server                   : " + lorlelin.communication.CommunicationChannel.AMBIL);
			
			boolTemp = convertBoolean(configurationFile.getIntValue("DEBUG"));
			lorlelin.communication.CommunicationChannel.IS_DEBUG_STATUS_DISPLAYED = boolTemp;
			System.out.println("Debug                             : " + lorlelin.communication.CommunicationChannel.IS_DEBUG_STATUS_DISPLAYED );
			  
			configurationFile.close();
		} catch (Exception e) {
			// Any exception here, including one from the database lookups, makes `start` exit with
			// code 1.
			System.out.println("Error in reading configuration file: " + e);
			return false;
		}
		return true;
	}
 
	private boolean convertBoolean(int value) {
		// For an int, this is `value >= 1`. So 1 or 7 gives true, and 0 or -1 gives false.
		return (value > 0.5) ? true : false;
	}

	public static Server getSingleton() {
		// Returns null until `main` or `startServer` has run.
		return server;
	}
	 
	/**
	 * Main method to start Server.
	 * 
	 * @param args  0-ID
	 */
	public static void main(String[] args) {
		server = new Server();
		ServerUpgradeManager.setConfigurationFile(localFileName);
		// Without a non-empty first argument nothing starts. A non-numeric ID makes `parseInt`
		// throw `NumberFormatException` before `start` runs.
		if (args != null && args.length > 0 && args[0] != null && args[0].length() > 0) {
			server.serverID = Integer.parseInt(args[0]);
			server.start();
		}
		else {
			System.out.println("ERROR: connection server ID argument not specified");
		}      
	}
	  
	public static void startServer(int serverID) {
		// Lets another class start the server with an ID directly, without command-line parsing.
		server = new Server();
		server.serverID = serverID;
		server.start();
	}
}
