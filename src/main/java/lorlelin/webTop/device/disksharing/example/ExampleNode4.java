/*
 * Starts a standalone disk-sharing node, and main runs init and then runDemo. init sets the
 * CommunicationChannel flags JAGA, AMAN and RAIH and builds a p object from fixed server settings.
 * It installs that object as the CommManager primary connection under INTERNAL_DEVICE_ID, then
 * records two remote node pairs. Last it starts the cache and registers a DiskDevice under
 * DISK_DEVICE_ID. runDemo only prints three progress lines.
 */
package lorlelin.webTop.device.disksharing.example;

import lorlelin.communication.CommunicationChannel;
import lorlelin.communication.client.p;
import lorlelin.webTop.comm.a.a.RemoteNodeRegistry;
import lorlelin.webTop.comm.CommManager;
import lorlelin.webTop.device.disksharing.cache.CacheManager;
import lorlelin.webTop.device.disksharing.diskDevice.DiskDevice;

public class ExampleNode4 {
	/**
	 * setDeviceID receives this negative ID, while DISK_DEVICE_ID is the separate ID the disk
	 * device is registered under.
	 */
	public static final long INTERNAL_DEVICE_ID = -400001;
	public static final long DISK_DEVICE_ID = 4002;
	
	private static final String cacheSystemLocation = "C:/ALorlelin/DiskDataCache4";
	private static final String cacheDataLocation = "C:/ALorlelin/DiskDataCache4/data";

	public ExampleNode4()
	{
	}

	public void init()
	{
		CommunicationChannel.JAGA = false;
		CommunicationChannel.AMAN = true;
		CommunicationChannel.RAIH = false;

		String ssURL = "http://webserver1.node.example/";
		
        String csAddress = "127.0.0.1";
		
		int csPort = 1901;
		int connectionID = 401;
		int groupID = -1_102_222;
		int canID = 100_001;
		int authCode = 122_211;
		int keyID = 1006;

		lorlelin.communication.client.ClientUtilities.setIsApplication(true);
		p labClient =
				new p(ssURL, csAddress, csPort, connectionID, groupID, canID, authCode, keyID);

		CommManager.getCommManager().setPrimaryConnection(labClient);
		CommManager.getCommManager().setDeviceID(INTERNAL_DEVICE_ID);
		
		// Runs only after the primary connection and device ID are set on CommManager.
		testOnlyInitialization();
		
		addDevices();
	}
	
	private void testOnlyInitialization()
	{
		// Each pair follows the pattern of this class's own constants (4002 with -400001), here
		// for nodes 2002 and 3002.
		RemoteNodeRegistry.getRemoteNodeRegistry().add(2002, -200001);
		RemoteNodeRegistry.getRemoteNodeRegistry().add(3002, -300001);
	}

	private void addDevices()
	{
		try
		{
			// If the cache fails to start, the exception skips device registration, is printed,
			// and init still returns normally.
			CacheManager.start(cacheSystemLocation, cacheDataLocation);
			
			DiskDevice diskDevice = new DiskDevice();
			// This node passes status 0, while RDETest passes 2 for its device.
			diskDevice.setLocalDetectionInitializationStatus(0);
			CommManager.getDeviceCommManager().registerDevice(diskDevice, DISK_DEVICE_ID, "ParamString1001");
		}
		catch (Exception e)
		{
			System.out.println("Error in adding devices: " + e);
			e.printStackTrace();
		}
	}

	private void runDemo()
	{
		try
		{
			System.out.println("Example Node 1 Run Demo Demo Demo 10");

			System.out.println("Example Node 1 Run Demo Demo Demo 20");

			System.out.println("Example Node 1 Run Demo Demo Demo 30");
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}

	public static void main(String[] args)
	{
		ExampleNode4 exampleNode4 = new ExampleNode4();
		exampleNode4.init();
		exampleNode4.runDemo();
	}
}
