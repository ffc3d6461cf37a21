/*
 * Sets up a node the same way as the other example, then opens many extra connections for testing.
 * main first installs the WebtopProperties instance as the property interface and configures
 * TargetScheduler logging and the thread pool, then calls init. init sets p.communicationMode
 * before building any p object. It installs the primary connection and internal device ID,
 * registers the remote node pairs, and starts the cache, tracking and disk device. Finally it
 * creates, starts and registers 600 secondary p objects with distinct connection and can IDs.
 */
package lorlelin.webTop.device.disksharing.example;

import lorlelin.communication.CommunicationChannel;
import lorlelin.communication.client.ThreadPoolSettings;
import lorlelin.communication.client.p;
import lorlelin.util.threadpool.TargetScheduler;
import lorlelin.webTop.client.PropertyInterfaceHolder;
import lorlelin.webTop.client.WebtopProperties;
import lorlelin.webTop.comm.a.a.RemoteNodeRegistry;
import lorlelin.webTop.comm.CommManager;
import lorlelin.webTop.device.disksharing.cache.CacheManager;
import lorlelin.webTop.device.disksharing.diskDevice.DiskDevice;
import lorlelin.webTop.device.disksharing.util.drm.tracking.TrackingManager;

public class RDETest {
	public static final long INTERNAL_DEVICE_ID = -100001;
	public static final long USER_DEVICE_ID = 1001;
	public static final long DISK_DEVICE_ID = 1002;
	
	private static final String cacheSystemLocation = "C:/ALorlelin/DiskDataCache1";
	private static final String cacheDataLocation = "C:/ALorlelin/DiskDataCache1/data";
	public static final int STARTING_TRIAL_LISTENING_PORT = 5000;
	
	public void init()
	{
		CommunicationChannel.JAGA = false;
		CommunicationChannel.AMAN = true;
		CommunicationChannel.RAIH = false;

		// Set before any p object in this class is constructed.
		p.communicationMode = 1;
		
		String ssURL = "https://www.portal.example/";
		String csAddress = "192.168.100.70";
		
		int csPort = 1901;
		int connectionID = 101;
		int groupID = -1_102_222;
		int canID = 100_001;
		int authCode = 122_211;
		int keyID = 1006;

		lorlelin.communication.client.ClientUtilities.setIsApplication(true);
		p labClient = null;

		labClient = new p(ssURL, csAddress, csPort, connectionID, groupID, canID, authCode, keyID);

		CommManager.getCommManager().setPrimaryConnection(labClient);
		CommManager.getCommManager().setDeviceID(INTERNAL_DEVICE_ID);
		
		testOnlyInitialization();
		
		addDevices();

		// IDs are offset by num, which counts from 1: the first extra object gets connectionID 102
		// and canID 100002, and the last (num 600) gets 701 and 100601. Neither overlaps the
		// primary's 101 and 100001.
		int connNum = 600;
		
		int num = 0;
		for(int i = 0; i < connNum; i++)
		{
			// A failure in one iteration is printed and the loop goes on with the next num.
			// labClient is overwritten each time, while the primary set on CommManager stays
			// unchanged.
			try
			{
				num++;
				labClient =
						new p(ssURL, csAddress, csPort, connectionID + num, groupID, canID + num, authCode, keyID);
				labClient.startCommunication();

				lorlelin.service.device.DeviceRegistry.getDeviceRegistry().addSecondaryConnection(labClient);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void testOnlyInitialization()
	{
		RemoteNodeRegistry.getRemoteNodeRegistry().add(2002, -200001);
		RemoteNodeRegistry.getRemoteNodeRegistry().add(3002, -300001);
	}

	private void addDevices()
	{
		try
		{
			CacheManager.start(cacheSystemLocation, cacheDataLocation);
			// The tracking data shares the cache system directory, and 1001 equals
			// USER_DEVICE_ID's value.
			TrackingManager.start(cacheSystemLocation, 1001);
			
			DiskDevice diskDevice = new DiskDevice();
			diskDevice.setLocalDetectionInitializationStatus(2);
			CommManager.getDeviceCommManager().registerDevice(diskDevice, DISK_DEVICE_ID, "ParamString1001");
		}
		catch (Exception e)
		{
			System.out.println("Error in adding devices: " + e);
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args)
	{
		// Properties and thread-pool settings are in place before init builds any connection.
		WebtopProperties properties = WebtopProperties.getWebtopProperties();
		PropertyInterfaceHolder.setPropertyInterface(properties);
		TargetScheduler.logName = "threadPoolRDETest";
		TargetScheduler.logPeriod = 60_000;
		ThreadPoolSettings.setPool("GENERAL_SERVICE_THREAD_POOL_M100");
		
		RDETest test = new RDETest();
		test.init();
	}
}
