/*
 * Starts a client node as a runnable example. main initializes DefaultApp, configures the
 * communication layer and a primary connection, records the client's internal device ID, waits 15
 * seconds, and then runs a subscription demo. During init, remote device IDs 10001, 10002 and
 * 10003 are all mapped in RemoteNodeRegistry to internal ID -10001. That is the internal ID
 * NodeDeviceExample gives its own node when it registers those same three devices.
 */
package lorlelin.webTop.comm.example;

import lorlelin.communication.client.p;
import lorlelin.webTop.comm.ClientCommManager;

public class NodeClientExample {



    public void init(long internalDeviceID) {

        lorlelin.communication.CommunicationChannel.JAGA= false;
        lorlelin.communication.CommunicationChannel.AMAN =true;
        lorlelin.communication.CommunicationChannel.RAIH = false;

        String ssURL =
            "https://www.demo-server.example/";
        String csAddress = "127.0.0.1";

        int csPort = 1901;
        int connectionID =201;
        int groupID = -1102222;
        int canID = 100001;
        int authCode = 122211;

        int keyID = 1006;

        // Proxy settings are set from the server URL before the connection object is built from
        // it.
        lorlelin.communication.client.b.ProxyConfiguration
            .setAllProxySettings(ssURL);
        p labClient =
                new p(
                ssURL,
                csAddress, csPort, connectionID, groupID, canID, authCode,
                keyID);

        // The client uses connection ID 201, while NodeDeviceExample uses 101 with the same
        // server, port, group, authentication code and key.
        lorlelin.webTop.comm.CommManager.getCommManager().setPrimaryConnection(
                labClient);
        ClientCommManager.getClientCommManager().setDeviceID(
                internalDeviceID);

        testOnlyInitialization();

    } //init



    private void testOnlyInitialization()
    {
        // demo
        lorlelin.webTop.comm.a.a.RemoteNodeRegistry.getRemoteNodeRegistry().add(10001, -10001);
        lorlelin.webTop.comm.a.a.RemoteNodeRegistry.getRemoteNodeRegistry().add(10002, -10001);
        lorlelin.webTop.comm.a.a.RemoteNodeRegistry.getRemoteNodeRegistry().add(10003, -10001);
    }



    private void subcriptionDemo(){


        System.out.println("%%%%% SUBSCRTN DEMO 10");
        DemoSubscriber signalDislayer=new DemoSubscriber();
        signalDislayer.initialize(10001, null, 20001);
        signalDislayer.demoFindOrCreateSubscription();

        // Ten thousand pauses of 1000 ms keep the process running for about 10000 seconds, close
        // to 2.8 hours, after the subscription call returns.
        for (int i=0; i<10000; i++){
            snor(1000);
        }
        System.out.println("%%%%% SUBSCRTN DEMO 100");
    }


    private void snor(int sleep){
        // Any Throwable thrown during the sleep, an interrupt included, is swallowed, so it only
        // shortens that one pause.
        try{
            Thread.sleep(sleep);
        }catch(Throwable t){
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
        long internalDeviceID=-20001L;
        NodeClientExample nodeClientExample=new NodeClientExample();
        nodeClientExample.init(internalDeviceID);

        try{
            // Gives the connection set up in init 15 seconds before the subscription demo starts.
            Thread.sleep(15*1000);
        }catch(Exception e){
        }

        nodeClientExample.subcriptionDemo();

   } //main
}
