/*
 * Manages internal servers, loaded by class name as devices, and opens one client per CAN id
 * against the local connection server. init reads the security URL and port from the server
 * singleton and the auth code from a properties file. It then tears down any earlier state, starts
 * the DeviceRegistry, and builds an InternalServerRegister and an InternalServerMonitor, which
 * listens to the registry. Each CAN client carries this manager's fixed credentials, and the
 * monitor calls removeCanConnection for CANs that stay inactive.
 */
package lorlelin.communication.internalserver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InternalServerManager
{
	private static Log logger = LogFactory.getLog(InternalServerManager.class);

	private InternalServerRegister internalServerRegister_M = null;
	private InternalServerMonitor  internalServerMonitor_M  = null;

	private String securityServerURL;
	private int    csPort_M;

	private String csAddress_M = "127.0.0.1";

	/**
	 * Every CAN client is created with this id, and removeCanConnection uses the same id as a key,
	 * so a connection opened here is removed under it.
	 */
	public static final int connectionID_M = 2147481674;
	private int groupID_M = -2147481674;
	/**
	 * This is only the starting value: init replaces it with the InternalServerAuthCode entry from
	 * the properties file, passing this number as the default.
	 */
	private int authCode_M = -81002005;

	private static InternalServerManager internalServerManager_M = null;
	
	/**
	 * Returns true only when all three values equal this manager's credentials. Any single
	 * mismatch gives false.
	 */
	public boolean checkAuth(int connectionID, int groupID, int authCode)
	{
		if (connectionID == connectionID_M)
		{
			if (groupID == groupID_M)
			{
				if (authCode == authCode_M)
				{
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Creates and initialises the instance on the first call. If init throws, the half-built
	 * instance is terminated and the field reset to null, so this call returns null and the next
	 * call tries again.
	 */
	public static InternalServerManager getInternalServerManager()
	{
		if (internalServerManager_M == null)
		{
			try
			{
				internalServerManager_M = new InternalServerManager();
				internalServerManager_M.init();
			}
			catch(Exception e)
			{
				System.out.println("Error in getInternalServerManager: " + e);
				e.printStackTrace();
				if (internalServerManager_M != null)
				{
					internalServerManager_M.terminate();
					internalServerManager_M = null;
				}
			}
		}

		return internalServerManager_M;
	}

	public void init()
		throws Exception
	{
		// These values are read before anything is torn down, so a failure here aborts init with
		// the earlier state untouched.
		securityServerURL = lorlelin.communication.server.Server.getSingleton().getSecurityServerURL();
		csPort_M = lorlelin.communication.server.Server.getSingleton().getPort();
		authCode_M = new lorlelin.util.configurationFile.ConfigurationFile("LocalConnectionServerProps.txt").getIntValue("InternalServerAuthCode", authCode_M);

		terminate();

		lorlelin.communication.client.p.communicationMode = 1;

		lorlelin.service.device.DeviceRegistry.start();
		lorlelin.service.device.DeviceRegistry.getDeviceRegistry().setDelayedRemoteDeviceConnectionInfoDistribution(2000);

		internalServerRegister_M = new InternalServerRegister();
		internalServerRegister_M.init();

		internalServerMonitor_M  = new InternalServerMonitor();
		internalServerMonitor_M.init();

		// The monitor is registered last, after its init has built its vectors and checker, so the
		// first info batch from the registry finds them in place.
		lorlelin.service.device.DeviceRegistry.getDeviceRegistry().addRemoteDeviceConnectionListener(internalServerMonitor_M);
	}

	/**
	 * Can be called more than once: each part is stopped only when present and then nulled, so a
	 * later init builds fresh ones.
	 */
	public void terminate()
	{
		lorlelin.service.device.DeviceRegistry deviceRegistry = lorlelin.service.device.DeviceRegistry.getDeviceRegistry();
		if (deviceRegistry != null)
		{
			lorlelin.service.device.DeviceRegistry.stop();
		}

		if (internalServerRegister_M != null)
		{
			internalServerRegister_M.terminate();
			internalServerRegister_M = null;
		}
		if (internalServerMonitor_M != null)
		{
			internalServerMonitor_M.terminate();
			internalServerMonitor_M = null;
		}
	}

	/**
	 * Every name is tried even after a failure. The result is false for a null array and otherwise
	 * true only if each add succeeded, so an empty array gives true.
	 */
	public synchronized boolean addInternalServers(String[] internalServerClassNames)
	{
		boolean status = false;

		if (internalServerClassNames == null) return status;

		status = true;
		for (int i = 0; i < internalServerClassNames.length; i++)
		{
			String internalServerClassName = internalServerClassNames[i];
			if (!addInternalServer(internalServerClassName)) status = false;
		}

		return status;
	}

	public synchronized boolean addInternalServer(String internalServerClassName)
	{
		try
		{
			// A name already in the register counts as success, and no second instance is loaded.
			if (internalServerRegister_M.isInternalServerExist(internalServerClassName))
			{
				return true;
			}

			lorlelin.service.device.Device device = null;
			// The class must be loadable, have a public no-argument constructor and implement
			// Device; otherwise the exception is caught below and false is returned.
			Class classToLoad = Class.forName(internalServerClassName);
			device = (lorlelin.service.device.Device)classToLoad.newInstance();
			if (device != null)
			{
				internalServerRegister_M.add(internalServerClassName, device);
				lorlelin.service.device.DeviceRegistry.getDeviceRegistry().addDevice(device);
				System.out.println("   ==> Internal Server is successfully added: " + internalServerClassName);
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(Exception e)
		{
			System.out.println("Error in adding an InternalServer: " + e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Drops only the register entry, so a later addInternalServer with the same name loads and
	 * adds a new instance.
	 */
	public synchronized void removeInternalServer(String internalServerClassName)
	{
		internalServerRegister_M.remove(internalServerClassName);
	}

	/**
	 * The monitor calls this once a CAN has stayed inactive past its count-down; the registry
	 * entry is found by this manager's fixed connection id and the CAN id.
	 */
	public void removeCanConnection(int canID)
	{
		System.out.println("RemoveInternalServerCanConnection ###%%%^^^: " + canID);
		lorlelin.service.device.DeviceRegistry.getDeviceRegistry().removeSecondaryConnection(connectionID_M, canID);
	}

	public synchronized boolean addCanConnection(int canID)
	{
		try
		{
			// Zero and negative CAN ids are rejected, and a CAN that already has a connection
			// counts as success without a second client.
			if (canID <=0) return false;

			if (lorlelin.service.device.DeviceRegistry.getDeviceRegistry().isCanConnectionExist(canID))
			{
				return true;
			}

			// Worked cases: with AMAN false, keyID stays 0. With AMAN true and JAGA false, as main
			// sets up, it is 1006. With both true, the per-CAN lookup decides, and a result of -1
			// refuses the connection.
			int keyID = 0;

			// Key lookup per CAN only when both flags are set, otherwise a fixed key
			if (lorlelin.communication.CommunicationChannel.AMAN)
			{
				if (lorlelin.communication.CommunicationChannel.JAGA)
				{
					keyID = lorlelin.appLogic.server.Connections.getKeyID(canID);
				}
				else
				{
					keyID = 1006;
				}
			}

			if (keyID != -1)
			{
				// Each CAN gets its own client that uses the manager's credentials and
				// reports to the monitor.
				lorlelin.communication.client.p labClient = new lorlelin.communication.client.p(
												securityServerURL,
												csAddress_M,
												csPort_M,
												connectionID_M,
												groupID_M,
												canID,
												authCode_M,
												keyID,
												internalServerMonitor_M);
				// Communication starts before the client joins the registry; if either call
				// throws, the catch below returns false.
				labClient.startCommunication();
				lorlelin.service.device.DeviceRegistry.getDeviceRegistry().addSecondaryConnection(labClient);

				return true;
			}
			{
				if (logger.isDebugEnabled()) logger.debug("keyID is -1 !!! canID=" + canID + ", keyID=" + keyID);
				return false;
			}
		}
		catch(Exception e)
		{
			System.out.println("Error in adding an CanConnection: " + e);
			if (logger.isDebugEnabled()) logger.debug("Error in adding an CanConnection: " + e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Manual run: sets the flags so keyID is fixed, then on each pass adds the same example server
	 * (loaded on the first pass, found as present afterwards) and opens CANs 100001 to 100003.
	 */
	public static void main(String[] args)
	{
		boolean status = false;

		lorlelin.communication.CommunicationChannel.JAGA = false;
		lorlelin.communication.CommunicationChannel.AMAN = true;
		lorlelin.communication.CommunicationChannel.RAIH = false;

		lorlelin.communication.internalserver.InternalServerManager.getInternalServerManager();

		for (int i = 1; i < 4; i++)
		{
			try
			{
				System.out.println("Main *** 10: " + i);
				status = lorlelin.communication.internalserver.InternalServerManager.getInternalServerManager().addInternalServer("lorlelin.service.examples.ExampleInternalServer1");
				System.out.println("Main *** 20: " + status);

				status = lorlelin.communication.internalserver.InternalServerManager.getInternalServerManager().addCanConnection(i + 100000);
				System.out.println("Main *** 30: " + status);
			} catch (Exception e) {
				System.out.println("Error Hello: " + e);
			}

			try
			{
				Thread.currentThread().sleep(0);
			}
			catch(Exception e)
			{
			}
		}
	}
}
