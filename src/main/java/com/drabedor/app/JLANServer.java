package com.drabedor.app;

import com.drabedor.debug.Debug;
import com.drabedor.netbios.server.NetBIOSNameServer;
import com.drabedor.netbios.win32.Win32NetBIOS;
import com.drabedor.server.NetworkServer;
import com.drabedor.server.config.ServerConfiguration;
import com.drabedor.smb.server.SMBServer;
import com.drabedor.util.ConsoleIO;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;

public class JLANServer
{
	// Main loop checkpoints

	public static final int CheckPointStarting          = 0;
	public static final int CheckPointConfigLoading     = 1;
	public static final int CheckPointConfigLoaded      = 2;
	public static final int CheckPointCheckIPAddress    = 3;
	public static final int CheckPointCreateSMBServer   = 4;
	public static final int CheckPointCreateFTPServer   = 5;
	public static final int CheckPointCreateNFSServer   = 6;
	public static final int CheckPointServersStart      = 7;
	public static final int CheckPointServersStarted    = 8;
	public static final int CheckPointRunning           = 9;
	public static final int CheckPointServersStop       = 10;
	public static final int CheckPointServersStopped    = 11;
	public static final int CheckPointFinished          = 12;

	// Default configuration file name
	private static final String DEFAULT_CONFIGFILENAME = "jlanserver.xml";

	// Just check the local IP address
	private static final boolean CheckLocalIPAddress = false;

	// Shutdown status
	protected static boolean m_shutdown = false;
	protected static boolean m_restart = false;
	protected static boolean m_allowShutViaConsole = true;

	// Stack dump on error at top level
	protected static boolean m_dumpStackOnError = true;

	/**
	 * Each pass of start sets m_shutdown to true before anything else. A failed start therefore
	 * ends this loop instead of retrying. A restart leaves m_shutdown false, so start runs again
	 * with the same args.
	 */
	public static void main(String[] args)
	{

		// Create an instance of the JLANServer class
		JLANServer server = new JLANServer();

		while (!m_shutdown) {
		  // With this false, the wait loop in start sleeps instead of reading the console. The run
		  // then ends only when a flag is set elsewhere, such as by shutdownServer.
		  setAllowConsoleShutdown(false);

		  server.start(args);

		  if (m_restart) {
		    Debug.println ("Restarting server ...");
		    Debug.println("--------------------------------------------------");
		  }
		}
	}

	protected JLANServer()
	{
	}

	public static final void setAllowConsoleShutdown(boolean consoleShut)
	{
		m_allowShutViaConsole = consoleShut;
	}

	protected final void enableExceptionStackDump(boolean ena)
	{
		m_dumpStackOnError = ena;
	}

	public void start(String[] args)
	{
		// Create the console output stream
		PrintStream console = createOutputStream();

		// Reset the shutdown/restart flags
		m_shutdown = true;
		// m_shutdown is set to true first, so any return or exception before the running phase
		// stops main's loop.
		m_restart = false;

		// Indicate that the server is starting
		checkPoint(console, CheckPointStarting);

		// Load the configuration data
		ServerConfiguration config = null;

		try {

			// Load the server configuration file
			checkPoint(console, CheckPointConfigLoading);
			config = loadConfiguration(console, args);
			checkPoint(console, CheckPointConfigLoaded);

		} catch (Exception ex) {

			// Notify the user, display a stack trace if enabled
			checkPointError(console, CheckPointConfigLoading, ex);
			// config is null and no server exists yet. The return happens before the try whose
			// finally walks the server list.
			return;
		}

		// Enumerate the Lana numbers
		if ( config.hasWin32NetBIOS())
		  Win32NetBIOS.LanaEnumerate();

		try {

			// Check if the SMB server is enabled
			if ( config.isSMBServerEnabled()) {

				// Create the SMB servers
				checkPoint(console, CheckPointCreateSMBServer);

				// NetBIOS setup

				if ( config.hasNetBIOSSMB())
					config.addServer(createNetBIOSServer(config));

				// Add the SMB server

				config.addServer(createSMBServer(config));
			}

			// Check if the FTP server is enabled
			if ( config.isFTPServerEnabled()) {

				// FTP server setup

				checkPoint(console, CheckPointCreateFTPServer);
				config.addServer(createFTPServer(config));
			}

			// Check if the NFS server is enabled
			if ( config.isNFSServerEnabled()) {

				// NFS server setup

				checkPoint(console, CheckPointCreateNFSServer);

				if ( config.hasNFSPortMapper())
					config.addServer(createNFSPortMapper(config));

				config.addServer(createNFSMountServer(config));
				config.addServer(createNFSServer(config));
			}

			// Start the servers
			checkPoint(console, CheckPointServersStart);

			// Servers start in the order they were added: NetBIOS before SMB, and the port mapper
			// before the mount and NFS servers.
			for ( int i = 0; i < config.numberOfServers(); i++) {

				// Get the server details
				NetworkServer server = (NetworkServer) config.getServer(i);

				// Debug
				if (config.hasDebug())
				  Debug.println ("Starting server " + server.getProtocolName() + " ...");

				// Start the server
				config.getServer(i).startServer();
			}

      // Indicate that the servers have been started

			checkPoint(console, CheckPointServersStarted);

      // Check if we are running as a service

      boolean service = false;
      // Without a valid console, the loop below only polls the flags every 500 ms.
      if ( ConsoleIO.isValid() == false)
        service = true;

			// Wait for the shutdown signal, if console input is allowed

			checkPoint(console, CheckPointRunning);

			// Cleared only once every server has started. From here on, main loops again unless
			// shutdown is requested.
			m_shutdown = false;

			while (m_shutdown == false && m_restart == false) {

        // Check if we are running as a service, if so then we do not
        // try to read from the console

        if ( service == false && m_allowShutViaConsole) {

          // Read a character from the console

  				int ch = ConsoleIO.readCharacter();

  				// Check if the user has asked for shutdown

  				if ( ch == 'x' || ch == 'X') {

  					// Shutdown the JLANServer application

  					m_shutdown = true;

  				} else if ( ch == 'r' || ch == 'R') {

  					// Restart the JLANServer application

  					m_restart = true;
					}
				} else {

					// Sleep for a while, waiting for the server to shutdown

					try {
						Thread.sleep( 500);
					} catch (InterruptedException ex) {
					}
				}
			}

			// Stop the servers

			checkPoint(console, CheckPointServersStop);

			// Servers stop in the reverse of their start order.
			for ( int i = config.numberOfServers() - 1; i >= 0; i--) {

				// Get the server details
				NetworkServer server = (NetworkServer) config.getServer(i);

				// Debug
				if (config.hasDebug())
				  Debug.println ("Shutting server " + server.getProtocolName() + " ...");

				// Shutdown the server
				server.shutdownServer(false);
			}

      // Indicate that the servers have been stopped

			checkPoint(console, CheckPointServersStopped);

		} catch (Exception ex) {

			// Notify the user, display a stack trace if enabled
			checkPointError(console, CheckPointServersStarted, ex);

		} finally {

			// Make sure all servers are stopped

			for ( int i = config.numberOfServers() - 1; i >= 0; i--) {

				// Get the current server
				NetworkServer server = (NetworkServer) config.getServer(i);
				// The finally block also runs after a normal stop or a failed creation. Only
				// servers that are still active get the forced shutdownServer(true).
				if ( server.isActive())
					server.shutdownServer(true);
			}
		}

		// Indicate that the server has finished
		checkPoint(console, CheckPointFinished);
	}

	/**
	 * Sets only the flag. The wait loop in start acts on it at its next check.
	 */
	public static final void shutdownServer(String[] args)
	{
		m_shutdown = true;
		return;
	}

	/**
	 * Create an instance of the SMB server.
	 *
	 * @param config com.drabedor.server.config.ServerConfiguration
	 * @return NetworkServer
	 * @exception Exception
	 */
	protected final NetworkServer createSMBServer(ServerConfiguration config)
		throws Exception
	{
		return new SMBServer(config);
	}

	/**
	 * Create an instance of the NetBIOS name server.
	 *
	 * @param config com.drabedor.server.config.ServerConfiguration
	 * @return NetworkServer
	 * @exception Exception
	 */
	protected final NetworkServer createNetBIOSServer(ServerConfiguration config)
		throws Exception
	{
		return new NetBIOSNameServer(config);
	}

	/**
	 * Create an instance of the FTP server.
	 *
	 * @param config com.drabedor.server.config.ServerConfiguration
	 * @return NetworkServer
	 * @exception Exception
	 */
	protected final NetworkServer createFTPServer(ServerConfiguration config)
		throws Exception
	{

    // Check if the FTP server classes are available

    String ftpServerClass = config.getServerPackage( 3) + ".FTPServer";

    // Turns a missing FTP class into a readable error before createServer reflects on it.
    try {
      Class.forName(ftpServerClass);
    }
    catch (ClassNotFoundException ex) {
      throw new Exception ("FTP server classes not available on classpath");
    }

		return createServer(ftpServerClass, config);
	}

	/**
	 * Create an instance of the NFS server.
	 *
	 * @param config com.drabedor.server.config.ServerConfiguration
	 * @return NetworkServer
	 * @exception Exception
	 */
	protected final NetworkServer createNFSServer(ServerConfiguration config)
		throws Exception
	{
		return createServer(config.getServerPackage( 2) + ".NFSServer", config);
	}

	/**
	 * Create an instance of the NFS Mount server.
	 *
	 * @param config com.drabedor.server.config.ServerConfiguration
	 * @return NetworkServer
	 * @exception Exception
	 */
	protected final NetworkServer createNFSMountServer(ServerConfiguration config)
		throws Exception
	{
		return createServer(config.getServerPackage( 2) + ".NFSMountServer", config);
	}

	/**
	 * Create the NFS Portmapper server
	 *
	 * @param config com.drabedor.server.config.ServerConfiguration
	 * @return NetworkServer
	 * @exception Exception
	 */
	protected final NetworkServer createNFSPortMapper(ServerConfiguration config)
		throws Exception
	{
		return createServer(config.getServerPackage( 2) + ".PortMapperServer", config);
	}

	/**
	 * Create a server using the named class.
	 *
	 * @param serverName String
	 * @param config ServerConfiguration
	 * @return NetworkServer
	 * @exception Exception
	 */
	protected final NetworkServer createServer( String serverName, ServerConfiguration config)
		throws Exception
	{
		// Get the constructor that takes the server configuration
		NetworkServer server = null;
		// The named class needs a public constructor taking ServerConfiguration. An exception
		// thrown inside that constructor arrives wrapped in InvocationTargetException.
		Constructor<NetworkServer> srvConstructor = (Constructor<NetworkServer>) Class.forName( serverName).getConstructor( new Class[] { ServerConfiguration.class });

		Object[] args = new Object[1];
		args[0] = config;
		server = srvConstructor.newInstance( args);

		return server;
	}

	/**
	 * Load the configuration file
	 *
	 * @param console PrintStream
	 * @param cmdLineArgs String[]
	 * @return ServerConfiguration
	 * @exception Exception
	 */
	protected ServerConfiguration loadConfiguration(PrintStream console, String[] cmdLineArgs)
		throws Exception
	{

    // Determine the configuration file name

    String fileName = null;

    // With no arguments, jlanserver.xml is read from the user's home directory. Otherwise the
    // first argument is the file path.
    if ( cmdLineArgs.length < 1) {

      // Use the default configuration file
      fileName = System.getProperty("user.home") + File.separator + DEFAULT_CONFIGFILENAME;
    }
    else
      fileName = cmdLineArgs[0];

		// Create the configuration
		ServerConfiguration config = null;
		config = new XMLServerConfiguration();

		// Load the configuration data
		config.loadConfiguration(fileName);

		// Return the server configuration
		return config;
	}

	/**
	 * Create the console output stream
	 *
	 * @return PrintStream
	 */
	protected PrintStream createOutputStream()
	{
		// Subclasses can override this to send checkpoint and error output elsewhere.
		return System.out;
	}

	/**
	 * Checkpoint notification
	 *
	 * @param out PrintStream
	 * @param checkPt int
	 */
	protected void checkPoint(PrintStream out, int checkPt)
	{
	}

  /**
   * Display an error checkpoint message
   *
   * @param out PrintStream
   * @param checkPt int
   * @param ex Exception
   */
  protected void checkPointError(PrintStream out, int checkPt, Exception ex)
  {
    // Display an error message based on the checkpoint id
    String msg = "%% Error occurred";

    // Any checkpoint without a case gets the generic message. Failures in any server phase arrive
    // here as CheckPointServersStarted.
    switch (checkPt) {

      // Check local IP address
      case CheckPointCheckIPAddress:
        msg = "%% Failed to get local IP address details";
        break;

      // Failed to load configuration
      case CheckPointConfigLoading:
        msg = "%% Failed to load server configuration";
        break;

      // Error occurred while servers were running
      case CheckPointServersStarted:
        msg = "%% Server error";
        break;
    }

    // Display the error
    out.println ( msg);

    // Display the stack trace, if enabled
    if ( m_dumpStackOnError == true)
      ex.printStackTrace ( out);
  }

}
