/*
 * Starts a second demo node with its own ids and cache folders, then runs a file-sharing demo
 * against ExampleNode1. init builds a single client connection, makes it primary, sets the
 * internal device id, registers three remote nodes, and starts the cache and tracking store.
 * Unlike ExampleNode1, it registers no disk device of its own. main then calls fileSharingDemo.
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

public class ExampleNode2 {

    /**
     * Equals -200001, the value that ExampleNode1 and ExampleNode3 map to disk device 2002.
     */
    public static final long INTERNAL_DEVICE_ID = -1*(200001);
    public static final long USER_DEVICE_ID = 2001;
    public static final long DISK_DEVICE_ID = 2002;
    private static final String cacheSystemLocation = "C:/ALorlelin/DiskDataCache2";
    private static final String cacheDataLocation = "C:/ALorlelin/DiskDataCache2/data";

    public static final int STARTING_TRIAL_LISTENING_PORT = 6000;

    public ExampleNode2() {
        super();
    }

        public void init(){
            CommunicationChannel.JAGA = false;
            CommunicationChannel.AMAN = true;
            CommunicationChannel.RAIH = false;


            String ssURL = "https://www.server.example/";
            String csAddress = "192.168.100.88";
            int    csPort = 1901;
            
            int  connectionID  = 201;
            int  groupID = -1102222;
            int  canID   = 100001;
            int  authCode = 122211;
            int  keyID = 1006;

            lorlelin.communication.client.ClientUtilities.setIsApplication( true );
            p labClient = new p( ssURL,csAddress, 
                                               csPort, connectionID , groupID, canID, authCode, keyID);
            
            CommManager.getCommManager().setPrimaryConnection( labClient );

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
            // With the line above, maps ExampleNode1's disk 1002 to -100001 and ExampleNode3's
            // 3002 to -300001; none of these example nodes uses 4002.
            RemoteNodeRegistry.getRemoteNodeRegistry().add(3002,-300001L);
            RemoteNodeRegistry.getRemoteNodeRegistry().add(4002,-400001L);
        }

        /**
         * Tracking starts under 1001, the id ExampleNode1 uses as its USER_DEVICE_ID. Any
         * exception is only printed.
         */
        private void addDevices() {
            try {
                CacheManager.start(cacheSystemLocation, cacheDataLocation);

                // Start Tracking Database
                TrackingManager.start(cacheSystemLocation, 1001L);

            } catch (Exception e) {
                System.out.println("Error in adding devices: " + e);
                e.printStackTrace();
            }
        }

        /**
         * Waits 14 seconds, sets the TcpipSMB port to 1700 and builds a DiskDepot for user 1001.
         * permissionInactiveInternal is called here before any remote disk is added, the reverse
         * of ExampleNode1's order. The disks added belong to node 1002, ExampleNode1's disk
         * device, with ids 100001 to 100003.
         */
        private void fileSharingDemo() {
            try {
                Thread.sleep(14000);

                long now = System.currentTimeMillis();
                System.out.println("FileSharingDemo 10");
                TcpipSMB.setPort(1700);
                DiskDepot diskDepot = new DiskDepot(1001L);
                diskDepot.permissionInactiveInternal();


                System.out.println("FileSharingDemo 20: " + (System.currentTimeMillis() - now) );

                diskDepot.addRemoteDiskDevice(1002L, "Disk1", 100001L, "", "c:", "DiskDevice 123");
                
                diskDepot.addRemoteDiskDevice(1002L, "ShareDisk1", 100002L, "folder test1", "C:/folder test1", "DiskDevice 234");
                diskDepot.addRemoteDiskDevice(1002L, "ShareDisk1", 100003L, "folder test11", "C:/folder test11", "DiskDevice 234");

                System.out.println("FileSharingDemo 30: " + (System.currentTimeMillis() - now) );
            } catch (Exception e) {
                System.out.println("ERROR: in file sharing demo: " + e);
                e.printStackTrace();
            }
        }

    /**
     * The demo runs on the main thread right after init, so its 14-second wait blocks main.
     */
    public static void main(String[] args) {

        lorlelin.webTop.client.apps.DefaultApp.init();

        ExampleNode2 clientSide = new ExampleNode2();

        clientSide.init();

        clientSide.fileSharingDemo();
    }
}
