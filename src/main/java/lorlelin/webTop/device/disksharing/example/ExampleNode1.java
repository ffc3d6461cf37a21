/*
 * Starts a demo node. It sets static communication flags, builds a client connection and makes it
 * primary under a negative internal device id. It then records two other nodes and starts the
 * cache, the tracking store and a disk device. main runs init and then runDemo, which only prints.
 * The node ids match ExampleNode2 and ExampleNode3, whose internal ids are the values registered
 * here.
 */
package lorlelin.webTop.device.disksharing.example;

import com.drabedor.smb.TcpipSMB;

import lorlelin.communication.CommunicationChannel;
import lorlelin.communication.client.p;
import lorlelin.webTop.comm.a.a.RemoteNodeRegistry;
import lorlelin.webTop.comm.CommManager;
import lorlelin.webTop.device.disksharing.cache.CacheManager;
import lorlelin.webTop.device.disksharing.diskClient.DiskDepot;
import lorlelin.webTop.device.disksharing.diskDevice.DiskDevice;
import lorlelin.webTop.device.disksharing.util.drm.tracking.TrackingManager;

public class ExampleNode1 {

    /**
     * Equals -100001; ExampleNode2 and ExampleNode3 map this node's DISK_DEVICE_ID 1002 to it in
     * their registries.
     */
    public static final long INTERNAL_DEVICE_ID = -1*(100001);
    public static final long USER_DEVICE_ID = 1001;
    public static final long DISK_DEVICE_ID = 1002;
    private static final String cacheSystemLocation = "C:/ALorlelin/DiskDataCache1";
    private static final String cacheDataLocation = "C:/ALorlelin/DiskDataCache1/data";

    public static final int STARTING_TRIAL_LISTENING_PORT = 5000;

    public ExampleNode1() {
        super();
    }

        public void init(){
            CommunicationChannel.JAGA = false;
            CommunicationChannel.AMAN = true;
            CommunicationChannel.RAIH = false;

            p.communicationMode = 1;
            
            String ssURL = "https://www.server.example/";
            
            String csAddress = "192.168.100.88";
            int    csPort = 1901;
            
            int  connectionID  = 101;
            int  groupID = -1102222;
            int  canID   = 100001;
            int  authCode = 122211;
            int  keyID = 1006;

            lorlelin.communication.client.ClientUtilities.setIsApplication( true );
            
            boolean oasisTest = false;
            
            p labClient = null;
            
            
            // With the flag false, the direct address-and-port client is always built. The other
            // branch builds the client over a separate channel object, and if that fails labClient
            // is left null.
            if( oasisTest ) {
            	try {
            		lorlelin.communication.oasis.client.a.OasisChannel outlet = new lorlelin.communication.oasis.client.a.OasisChannel( 200L, 
                            8881, "OasisServer", 1999, 60000 );
            	
            	    labClient = new p( ssURL, outlet, connectionID, groupID, canID, authCode, keyID );
            	
                } catch(Exception e) {
            	  e.printStackTrace();
                }	
            } else {
            	labClient = new p( ssURL,csAddress, 
                        csPort, connectionID , groupID, canID, authCode, keyID);
            }
            
            CommManager.getCommManager().setPrimaryConnection( labClient );

            CommManager.getCommManager().setDeviceID(INTERNAL_DEVICE_ID);
            
            testOnlyInitialization();
            addDevices();
        }

        /**
         * Maps ExampleNode2's disk device 2002 to its internal id -200001, and ExampleNode3's 3002
         * to -300001.
         */
        private void testOnlyInitialization(){
            // Prepare remote node registry
            RemoteNodeRegistry.getRemoteNodeRegistry().add(2002,-200001L);
            RemoteNodeRegistry.getRemoteNodeRegistry().add(3002,-300001L);
        }

        /**
         * Starts the cache on fixed local paths, then the tracking store under USER_DEVICE_ID,
         * then registers a DiskDevice as DISK_DEVICE_ID. An exception stops the remaining steps
         * and is only printed.
         */
        private void addDevices() {
            try {

                CacheManager.start(cacheSystemLocation, cacheDataLocation);

                // Start Tracking Database
                TrackingManager.start(cacheSystemLocation, USER_DEVICE_ID);

                DiskDevice diskDevice = new DiskDevice();

                diskDevice.setLocalDetectionInitializationStatus(2);
                CommManager.getDeviceCommManager().registerDevice(diskDevice, DISK_DEVICE_ID, "ParamString1001");

            } catch (Exception e) {
                System.out.println("Error in adding devices: " + e);
                e.printStackTrace();
            }
        }


        /**
         * Only prints progress lines; any throwable is printed, not rethrown.
         */
        private void runDemo() {
            try{
                System.out.println("Example Node 1 Run Demo Demo Demo 10");
                
                System.out.println("Example Node 1 Run Demo Demo Demo 20");
                System.out.println("Example Node 1 Run Demo Demo Demo 30");

            } catch(Throwable t) {
            	t.printStackTrace();
            }
        }

        /**
         * Waits 14 seconds, sets the TcpipSMB port to 1701 and builds a DiskDepot for
         * USER_DEVICE_ID. It adds remote disks served by node 2002, which is ExampleNode2's
         * DISK_DEVICE_ID, each under its own id from 100001 to 100005. permissionInactiveInternal
         * runs after all of them are added.
         */
        private void fileSharingDemo() {
            try {
                Thread.sleep(14000);

                long now = System.currentTimeMillis();
                System.out.println("FileSharingDemo 10");
                TcpipSMB.setPort(1701);
                DiskDepot diskDepot = new DiskDepot(USER_DEVICE_ID);


                System.out.println("FileSharingDemo 20: " + (System.currentTimeMillis() - now) );

                diskDepot.addRemoteDiskDevice(2002L, "Disk1", 100001L, "", "c:", "DiskDevice 123");
                
                diskDepot.addRemoteDiskDevice(2002L, "ShareDisk1", 100002L, "demoShare1", "C:/ASharedFolder/multishare/Folder1", "DiskDevice 234");
                diskDepot.addRemoteDiskDevice(2002L, "ShareDisk1", 100003L, "demoShare2", "C:/ASharedFolder/multishare/Folder2", "DiskDevice 234");
                diskDepot.addRemoteDiskDevice(2002L, "ShareDisk1", 100004L, "demoShare3", "C:/ASharedFolder/multishare/Folder3", "DiskDevice 234");

                diskDepot.addRemoteDiskDevice(2002L, "ShareDisk1", 100005L, "demoShare4", "C:/localdevcode", "DiskDevice 234");

                diskDepot.permissionInactiveInternal();
            } catch (Exception e) {
                System.out.println("ERROR: in file sharing demo: " + e);
                e.printStackTrace();
            }
        }

    /**
     * DefaultApp.init runs before init, so application setup comes before any connection work.
     */
    public static void main(String[] args) {

        lorlelin.webTop.client.apps.DefaultApp.init();

        ExampleNode1 clientSide = new ExampleNode1();

        clientSide.init();

        clientSide.runDemo();
    }
}
