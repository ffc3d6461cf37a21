package lorlelin.communication.server;


import java.security.Security;

import lorlelin.communication.client.p;
import lorlelin.webTop.client.PropertyInterfaceHolder;

public class ServerLocal implements Runnable {
	private String serverName;
	private int serverID;
	private int serverStartPort = -1;
	private	String securityServerURL;
	private String defaultASM;
	/**
	 * Set true only after the server has started, and cleared by `stop`. Both polling loops check
	 * it between sleeps.
	 */
	private boolean keepRunning = false;
	private	BaseConnectionServer connectionServerLocal;
	/**
	 * These defaults are used when the property interface lacks the matching key.
	 */
	public static final int DEFAULT_LOCAL_SERVER_ID = -2147471303;
	public static final String DEFAULT_LOCAL_SERVER_NAME = "LOCAL_CONNECTION_SERVER";
	public static final int DEFAULT_LOCAL_SERVER_PORT = 1901;
	
	public static final int DEFAULT_LOCAL_BACK_LOG_LIMIT = 256;
	public static final int DEFAULT_LOCAL_MAX_CONNECTIONS = 512;
	
	private static ServerLocal serverLocal = null;
	
	public static ServerLocal get() {
		// Creation and start happen on the first call. Later calls return the same instance.
		if (serverLocal == null) {
			try {
				serverLocal = new ServerLocal();
				serverLocal.start();
			} catch (Throwable e) {
				// The static is cleared on failure, so the next `get` call tries a fresh start.
				serverLocal = null;
				System.out.println("Error in starting ServerLocal - get:" + e);
				e.printStackTrace();
			}
		}
		return serverLocal;
	}
	
	public static void stopServer() {
		// The static reference is cleared before stopping, so a later `get` builds a new instance
		// rather than returning the stopped one.
		ServerLocal temp = serverLocal;
		serverLocal = null;
		if (temp != null) {
			temp.stop();
		}
	}
 
	public String getSecurityServerURL() {
		return this.securityServerURL;
	}
 
	private void start() throws Exception {
		// The manager is obtained first; both `loadConfigurationFile` and the background thread
		// call into it.
		LocalCanAuthManager.get();
		try {
			System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
		} catch (Exception ex) {
			System.out.println("Error: ServerLocal unable to set system property of java.protocol.handler.pkgs");
		}
		Security.addProvider(Security.getProvider("SunJSSE"));
		
		connectionServerLocal = new BaseConnectionServer();
		System.out.println("Read Configuration File for Local Connection Server");
		if (loadConfigurationFile()) {
			System.out.println("");
			
			if (connectionServerLocal.init(serverName, serverID, serverStartPort)) {
				connectionServerLocal.startServer();		
				// The port actually bound is read from the server after `startServer` and passed
				// to the manager.
				LocalCanAuthManager.get().setDynamicPort(connectionServerLocal.getServerPortDynamic());
				keepRunning = true;
				// background thread waits for the server to listen, then establishes the local connection
				Thread thread = new Thread(this,"ServerLocal");
				// As a daemon, the polling thread does not keep the JVM alive on its own.
				thread.setDaemon(true);
				thread.start();
			} else {
					throw new Exception("Error in initializing Local Connection Server");
			}
		} else {
			throw new Exception("Error in loadConfigurationFile for Local Connection Server");
		}
	}
		
	private p addInternalLocalConnection() {
		System.out.println(" addInternalLocalConnection 00000000 10");
		p lc = null;
		while (true) {
			// A connection is attempted only once the device registry exists, the local user ID is
			// not -1, and at least one CAN ID is present. Only the first CAN ID is used.
			if (lorlelin.service.device.DeviceRegistry.getDeviceRegistry() != null) {
				 int userid = LocalCanAuthManager.get().getLocalUserID();
				 if (userid != -1) {
				 int[] canids = LocalCanAuthManager.get().getCanIDs();
				  if (canids != null && canids.length > 0) {
					  int canid = canids[0];
					  System.out.println(" addInternalLocalConnection 00000000 20");

							if (!keepRunning) return null;
	
								int authcode = LocalCanAuthManager.get().getAuthCode(canid);
								int shared = LocalCanAuthManager.get().getKeyID(canid);
								try {
									System.out.println(" addInternalLocalConnection 00000000 40: " + userid + " : " + canid + " : " + authcode + " : " + shared);
									lc = new p(LocalCanAuthManager.get().getSecurityServerURL(), "127.0.0.1", connectionServerLocal.getServerPortDynamic(), userid, 12345, canid, authcode, shared);
									lc.setPeerToPeerMode(true);
									System.out.println(" addInternalLocalConnection 00000000 50");
									// A client whose connection the registry already has is not
									// started or registered, but it is still returned.
									if (!lorlelin.service.device.DeviceRegistry.getDeviceRegistry().isConnectionExist(lc)) {
										System.out.println(" addInternalLocalConnection 00000000 60");
										lc.startCommunication();
										lorlelin.service.device.DeviceRegistry.getDeviceRegistry().addSecondaryConnection(lc);
										LocalCanAuthManager.get().setLocalLabClient(lc);
									}
									System.out.println(" addInternalLocalConnection 00000000 70");
									return lc;
								} catch (Throwable ae) {
									System.out.println("Error in establishLocalConnection 456: "+ ae);
									ae.printStackTrace();
									return null;
								}
				  }
				 }
			}
			try {
				Thread.sleep(3000);
			} catch (Throwable t) {
			}
				// After each 3-second wait, the loop ends if `stop` was called.
				if (!keepRunning) return null;
			System.out.println(" addInternalLocalConnection 00000000 30");
		}
	}
	
	private void stop() {
		// This only clears the flag. A polling thread notices it after its current sleep, within
		// about 3 seconds.
		keepRunning = false;
	}

	private boolean loadConfigurationFile() {
		try {
			lorlelin.webTop.client.PropertyInterface confProps = PropertyInterfaceHolder.getPropertyInterface();
			
			// Server ID (if not specified, default id is used)
			serverID = confProps.getIntValue("LocalConnectionServerID", DEFAULT_LOCAL_SERVER_ID);
			System.out.println("Server ID                         : " + serverID);
			
			securityServerURL = confProps.getSecurityServerURL();

			System.out.println("Security Server URL               : "
					+ securityServerURL);

			// An empty URL makes loading fail, and `start` then throws. A null URL throws here,
			// and the catch turns that into false.
			if (securityServerURL.equalsIgnoreCase("")) {
				return false;
			}
			LocalCanAuthManager.get().setSecurityServerURL(securityServerURL);
			
			// server name
			serverName = confProps.getStringValue("LocalConnectionServerName", DEFAULT_LOCAL_SERVER_NAME);
			System.out.println("Server Name                       : "
					+ serverName);
			
				
			// This is only the start port handed to `init`. The bound port is read later through
			// `getServerPortDynamic`.
			serverStartPort = confProps.getIntValue("localCSPort", DEFAULT_LOCAL_SERVER_PORT);
			System.out.println("Server Start Port                       : "
					+ serverStartPort);
										 
			connectionServerLocal.BACK_LOG_LIMIT = confProps.getIntValue("BackLogLimit", DEFAULT_LOCAL_BACK_LOG_LIMIT);
			System.out.println("Back Log Limit                    : "
					+ connectionServerLocal.BACK_LOG_LIMIT);
								
			connectionServerLocal.MAX_CONNECTIONS = confProps.getIntValue("NumberOfConnectionHandlers", DEFAULT_LOCAL_MAX_CONNECTIONS);
		
			System.out.println("Number of Connection Handlers     : "
					+ connectionServerLocal.MAX_CONNECTIONS);			
			
			// The monitor interval is fixed at 30000 here instead of being read from
			// configuration.
			connectionServerLocal.intervalBetweenConnectionMonitor = 30000;
	
			System.out.println("IntervalBetweenConnectionMonitor  : "
					+ connectionServerLocal.intervalBetweenConnectionMonitor);


			defaultASM = confProps.getStringValue("DefaultApplicationServiceName", "none");
			SecureConnectionServer.defaultApplicationServiceName = defaultASM;

			System.out.println("Default ASM                       : "
					+ SecureConnectionServer.defaultApplicationServiceName);
  
			boolean boolTemp;

			// These flags default to 1, so they are true unless set to 0 or below. `DEBUG`
			// defaults to 0 and so is off.
			boolTemp = convertBoolean(confProps.getIntValue("JAGA", 1));
			lorlelin.communication.CommunicationChannel.JAGA = boolTemp;
			System.out
					.println("Authentication                    : " + lorlelin.communication.CommunicationChannel.JAGA);
	      
			boolTemp = convertBoolean(confProps.getIntValue("AMAN", 1));
			lorlelin.communication.CommunicationChannel.AMAN = boolTemp;
			System.out.println("Security                          : " + lorlelin.communication.CommunicationChannel.AMAN);
			
			boolTemp = convertBoolean(confProps.getIntValue("RAIH", 1));
			lorlelin.communication.CommunicationChannel.RAIH = boolTemp;
			System.out
					.println("Custom ASM                        : " + lorlelin.communication.CommunicationChannel.RAIH);

			boolTemp = convertBoolean(confProps.getIntValue("AMBIL", 1));
			lorlelin.communication.CommunicationChannel.AMBIL = boolTemp;
			System.out.println("Internal Server                   : " + lorlelin.communication.CommunicationChannel.AMBIL);
			
			boolTemp = convertBoolean(confProps.getIntValue("DEBUG", 0));
			lorlelin.communication.CommunicationChannel.IS_DEBUG_STATUS_DISPLAYED = boolTemp;
			System.out.println("Debug                             : " + lorlelin.communication.CommunicationChannel.IS_DEBUG_STATUS_DISPLAYED );

			boolTemp = convertBoolean(confProps.getIntValue("P2P", 1));
			lorlelin.communication.server.localdiscovery.LocalDiscoveryManager.isEnabled = boolTemp;
			System.out.println("P2P                               : " + lorlelin.communication.server.localdiscovery.LocalDiscoveryManager.isEnabled);
			
			boolTemp = convertBoolean(confProps.getIntValue("P2PoLAN", 1));
			lorlelin.communication.server.localdiscovery.ProbeWorker.enableProberLAN = boolTemp;
			System.out.println("P2PoLAN                           : " + lorlelin.communication.server.localdiscovery.ProbeWorker.enableProberLAN);

			boolTemp = convertBoolean(confProps.getIntValue("P2PoWAN", 1));
			lorlelin.communication.server.localdiscovery.ProbeWorker.enableProberWAN = boolTemp;
			System.out.println("P2PoWAN                           : " + lorlelin.communication.server.localdiscovery.ProbeWorker.enableProberWAN);

			
			int param = confProps.getIntValue("P2P_PerfRatio", -1);
			// The ratio is overridden only when the key is present with a value other than -1;
			// otherwise the static's own value is kept.
			if (param != -1) {
				lorlelin.communication.server.localdiscovery.WanProber.P2P_VS_GLOBAL_CS_PERFORMANCE_RATIO_MIN_LIMIT = param;
			}

			param = confProps.getIntValue("OasisPort", 3478);
			lorlelin.communication.server.localdiscovery.WanProber.OASIS_PORT = param;
			System.out.println("OASIS Pt                          : " + lorlelin.communication.server.localdiscovery.WanProber.OASIS_PORT);
			
			// A default of -1 gives false unless `ComDebug` is set to 1 or more.
			boolTemp = convertBoolean(confProps.getIntValue("ComDebug", -1));
			lorlelin.communication.CommunicationChannel.debug = boolTemp;
			System.out.println("ComDebug                          : " + lorlelin.communication.CommunicationChannel.debug );
			
		} catch (Exception e) {
			System.out.println("Error in reading configuration file: " + e);
			return false;
		}
		return true;
	}
 
	private boolean convertBoolean(int value) {
		return (value > 0.5) ? true : false;
	}

	public void updateLocalConnectionAuthInfo(int localUserID, int keyID,
			int authCode) {
		// The user ID is stored first. The default auth info then uses the first CAN ID, or a
		// random one if there is none, forced to be non-positive.
		LocalCanAuthManager.get().setLocalUserID(localUserID);
		
		int canid = -1;
		int[] canids = LocalCanAuthManager.get().getCanIDs();
		// An empty CAN ID array leads to the random branch.
		if (canids.length > 0) {
			canid = canids[0];
		} else {
			// A random non-negative int below the constant is picked; `makeNegative` then flips it
			// to negative.
			canid = (int)(2.147483547E9 * Math.random()); 
		}
		LocalCanAuthManager.get().updateDefaultAuthInfo(makeNegative(canid), keyID, authCode);
	}
	
	private void waitForServerToListen() {
		while (keepRunning) {
			// A positive dynamic port means the server is bound. Until then the loop sleeps 3
			// seconds per check.
			if (connectionServerLocal != null  && connectionServerLocal.getServerPortDynamic() > 0) {
							break;
			}
			try {
				Thread.sleep(3000);
			} catch (Throwable t) {
			}
		}
	}
	
	private void resolveRedundantConnections(p client, lorlelin.communication.server.localdiscovery.LocalConnectionInfo connLocalInfo) {
		try {
			connLocalInfo.getUserID();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void run() {
		 // The connection is attempted only after the wait ends. If `stop` ended the wait,
		 // `addInternalLocalConnection` sees `keepRunning` false and returns null.
		 waitForServerToListen();
		 addInternalLocalConnection();
	}
	
	public static int makeNegative(int number) {
		// Positive values are negated and the rest are returned unchanged. For example, 42 becomes
		// -42, while -7 and 0 stay as they are.
		if (number > 0) return (-1 * number);
		return number;
	}
	  
	/**
	 * Prints the local IP addresses.
	 * 
	 * @param args args
	 */
	public static void main(String[] args) {
		// Prints each local IP address from `LocalCanAuthManager` on its own line.
		String[] addrs = LocalCanAuthManager.getLocalIPAddresses();
			   for (int v = 0; v < addrs.length; v++) {
				   System.out.println("addrs: " + addrs[v]);
				   
			   }
	}
}
