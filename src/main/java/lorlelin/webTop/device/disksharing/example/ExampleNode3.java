/*
 * Starts a third demo node that opens two client connections. The first becomes the primary
 * connection; the second is started and then handed to the device registry as a secondary one. It
 * then sets the internal device id, registers ExampleNode1 and ExampleNode2 as remote nodes and
 * starts the cache and tracking store. main runs a file-sharing demo against ExampleNode1's disk.
 */
package lorlelin.webTop.device.disksharing.example;

import com.drabedor.smb.TcpipSMB;

import lorlelin.communication.CommunicationChannel;
import lorlelin.communication.client.p;
import lorlelin.webTop.comm.a.a.RemoteNodeRegistry;
import lorlelin.webTop.comm.CommManager;
import lorlelin.webTop.device.disksharing.cache.CacheManager;
import lorlelin.webTop.device.disksharing.diskClient.DiskDepot;
import lorlelin.webTop.device.disksharing.util.drm.tracking.TrackingManager;

public class ExampleNode3 {




    /**
     * Equals -300001, the value the other two nodes map to disk device 3002.
     */
    public static final long INTERNAL_DEVICE_ID = -1*(300001);
    public static final long USER_DEVICE_ID = 3001;
    public static final long DISK_DEVICE_ID = 3002;
    private static final String cacheSystemLocation = "C:/ALorlelin/DiskDataCache3";
    private static final String cacheDataLocation = "C:/ALorlelin/DiskDataCache3/data";

    public ExampleNode3() {
        super();
    }

	public void init(){

		CommunicationChannel.JAGA = false;
		CommunicationChannel.AMAN = true;
		CommunicationChannel.RAIH = false;
		
		
		
		String ssURL = 
		"https://www.server.example/";
		
		String csAddress = 
		    "127.0.0.1";
		
		
		int    csPort = 1901;
		
		int  connectionID  = 30188;
		int  groupID = -1102222;
		int  canID   = 10000188;
		int  authCode = 122211;
		int  keyID = 1006;

		lorlelin.communication.client.ClientUtilities.setIsApplication( true );

		p labClient = new p( ssURL,
				csAddress, csPort, connectionID , groupID, canID, authCode, keyID);

		CommManager.getCommManager().setPrimaryConnection( labClient );

		// Only connectionID and canID change for the second client; the address, port, group, auth
		// code and key id are reused.
		connectionID = 301;
		canID        = 100001;
			
			labClient =  new p( ssURL,
		    		csAddress, csPort, connectionID , groupID, canID, authCode, keyID);
	    
		    labClient.startCommunication();
       
		    // Assume that this is a secondary connection
		    try {
		      // If registering the secondary connection fails, the exception is swallowed and init
		      // carries on with only the primary.
		      lorlelin.service.device.DeviceRegistry.getDeviceRegistry().addSecondaryConnection( labClient );
		    } catch (Exception ex) {
		    }


		CommManager.getCommManager().setDeviceID(INTERNAL_DEVICE_ID);

		testOnlyInitialization();
		addDevices();
	}

	/**
	 * This is only for our prototype.
	 */

	private void testOnlyInitialization() {
		// Prepare remote node registry
		RemoteNodeRegistry.getRemoteNodeRegistry().add(1002,-100001L);
		// Maps ExampleNode2's disk 2002 to -200001, alongside the mapping of ExampleNode1's 1002
		// to -100001 above.
		RemoteNodeRegistry.getRemoteNodeRegistry().add(2002,-200001L);
	}

	private void addDevices() {
		try {
			CacheManager.start(cacheSystemLocation, cacheDataLocation);

			// Start Tracking Database
			TrackingManager.start(cacheSystemLocation, USER_DEVICE_ID);

		} catch (Exception e) {
			System.out.println("Error in adding devices: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Uses TcpipSMB port 1701 and a DiskDepot for user 2001, ExampleNode2's USER_DEVICE_ID. It
	 * then adds node 1002's disks with ids 100001 to 100005 and calls permissionInactiveInternal
	 * last.
	 */
	private void fileSharingDemo() {
		try {
			Thread.sleep(14000);

			long now = System.currentTimeMillis();
			System.out.println("FileSharingDemo 10");
			TcpipSMB.setPort(1701);
			DiskDepot diskDepot = new DiskDepot(2001L);


			System.out.println("FileSharingDemo 20: " + (System.currentTimeMillis() - now) );

			diskDepot.addRemoteDiskDevice(1002L, "Disk1", 100001L, "", "c:", "DiskDevice 123");
			
			diskDepot.addRemoteDiskDevice(1002L, "ShareDisk1", 100002L, "demoShare1", "C:/ASharedFolder/multishare/Folder1", "DiskDevice 234");
			diskDepot.addRemoteDiskDevice(1002L, "ShareDisk1", 100003L, "demoShare2", "C:/ASharedFolder/multishare/Folder2", "DiskDevice 234");
			diskDepot.addRemoteDiskDevice(1002L, "ShareDisk1", 100004L, "demoShare3", "C:/ASharedFolder/multishare/Folder3", "DiskDevice 234");

			diskDepot.addRemoteDiskDevice(1002L, "ShareDisk1", 100005L, "demoShare4", "C:/localdevcode", "DiskDevice 234");
			
			diskDepot.permissionInactiveInternal();
			
		} catch (Exception e) {
			System.out.println("ERROR: in file sharing demo: " + e);
			e.printStackTrace();
		}
	}

    /**
     * fileSharingDemo runs only after init returns, so both connections exist before its 14-second
     * wait begins.
     */
    public static void main(String[] args) {

        lorlelin.webTop.client.apps.DefaultApp.init();

        ExampleNode3 clientSide = new ExampleNode3();

        clientSide.init();

        clientSide.fileSharingDemo();
    }
}
