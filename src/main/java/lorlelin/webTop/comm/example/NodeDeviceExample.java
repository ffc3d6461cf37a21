/*
 * Starts a device node as a runnable example. main initializes DefaultApp, configures the
 * communication layer and a primary connection under internal device ID -10001, and registers
 * three SignalGenerator devices with IDs 10001 to 10003. It then waits 5 seconds and keeps the
 * process running. main calls init before addDevices, so the devices are registered through the
 * CommManager after init has set its connection and device ID.
 */
package lorlelin.webTop.comm.example;

import lorlelin.communication.client.p;

public class NodeDeviceExample {

    public void init(long internalDeviceID) {

		lorlelin.communication.CommunicationChannel.JAGA= false;
		lorlelin.communication.CommunicationChannel.AMAN =true;
		lorlelin.communication.CommunicationChannel.RAIH = false;

		String ssURL =
        "https://www.demo-server.example/";
		String csAddress = "127.0.0.1";

		int csPort = 1901;
		int connectionID =101;
		int groupID = -1102222;
		int canID = 100001;
		int authCode = 122211;

		int keyID = 1006;

		lorlelin.communication.client.b.ProxyConfiguration
			.setAllProxySettings(ssURL);
		p labClient =
				new p(
				ssURL,
				csAddress, csPort, connectionID, groupID, canID, authCode,
				keyID);

		lorlelin.webTop.comm.CommManager.getCommManager().setPrimaryConnection(
				labClient);
		lorlelin.webTop.comm.CommManager.getCommManager().setDeviceID(
				internalDeviceID);
    }

    /**
     * Indexes 0 to 2 are read without a length check. A shorter array throws
     * ArrayIndexOutOfBoundsException, which the catch below prints, and any device registered
     * before the failure stays registered.
     */
    public void addDevices(long[] deviceIDs) {
        try {
            lorlelin.webTop.comm.CommManager.getDeviceCommManager().
                    registerDevice(new SignalGenerator(),
                                   deviceIDs[0], "ParamString1001");
            lorlelin.webTop.comm.CommManager.getDeviceCommManager().
                    registerDevice(new SignalGenerator(),
                                   deviceIDs[1], "ParamString1002");
            lorlelin.webTop.comm.CommManager.getDeviceCommManager().
                    registerDevice(new SignalGenerator(),
                                   deviceIDs[2], "ParamString1003");
        } catch (Exception e) {
            System.out.println("Error in adding devices: " + e);
            e.printStackTrace();
        }
    }

	private void demoLocalCall() {
    	// Maps device 10001 to this node's own internal ID -10001 in the local registry. The
    	// 1,000,000 one-second pauses that follow keep the process running for about 11.6 days.
    	lorlelin.webTop.comm.a.a.RemoteNodeRegistry.getRemoteNodeRegistry().add(10001, -10001);

    	for( int i=0; i < 1000000; i++ ){
    		try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
    	}
	}

    public static void main(String[] args) {
        p.
        doServerThreadOptimization =false;

        if (p.
            doServerThreadOptimization) {
            lorlelin.communication.client.ThreadPoolSettings.setPool(
                    "GENERAL_SERVICE_THREAD_POOL_M100");
        }

        lorlelin.webTop.client.apps.DefaultApp.init();

        // These are the same three IDs that NodeClientExample maps to internal ID -10001.
        long[] deviceIDs = {10001, 10002, 10003};
        NodeDeviceExample nodeDeviceExample=new NodeDeviceExample();
        nodeDeviceExample.init(-10001);
        nodeDeviceExample.addDevices(deviceIDs);

        try{
        Thread.sleep(5*1000);
        }catch(Exception e){
        }

        // call local
        nodeDeviceExample.demoLocalCall();


    } //main
}
