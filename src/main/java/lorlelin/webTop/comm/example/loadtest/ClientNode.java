package lorlelin.webTop.comm.example.loadtest;

import lorlelin.communication.client.p;
import lorlelin.service.internal.ServiceConstants;
import lorlelin.webTop.comm.ClientCommManager;

/**
 * ClientNode.java
 * 
 * The ClientNode class is used to simulate a "client" application.
 * The ClientNode class, together with the DeviceNode class, are used for performance testing
 * and profiling. Multiple instances of the ClientNode class can be started independently to
 * simulate multiple "client" applications and each ClientNode instance
 * can have multiple subscriptions too.
 *  
 */
public class ClientNode extends LoadTestNode
{
    private static final String USAGE_MESSAGE =
        "\nUsage:\n    java ClientNode <client node id> <device node id>\n\nExample:\n    java ClientNode 2 1\n\n    Start client node #2, and subscribe to all the devices of device node #1.\n\n";

    private long deviceInternalID = -1;
    private long[] deviceIDs = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    public ClientNode(int id)
    {
        super(id);
    }
    
    /**
     * Initializes the system by loading all the configuration properties
     * and only then tries to connect to the comm server.
     */
    private boolean init()
    {
        // Shared properties must be loaded first: the connection below uses securityServerURL,
        // connectionServerAddr, connectionServerPort, groupID, canID, authCode and keyID from
        // them.
        if(!loadConfiguration())
        {
            return false;
        }

        try
        {
            // Per-node keys take the form "clientNode.<id>.<name>", e.g.
            // "clientNode.2.communicationMode" for node 2.
            communicationMode = configFile.getIntValue(CLIENT_NODE + "." + nodeID + "." + COMMUNICATION_MODE);
            connectionID = configFile.getIntValue(CLIENT_NODE + "." + nodeID + "." + CONNECTION_ID_KEY);
            internalID = configFile.getLongValue(CLIENT_NODE + "." + nodeID + "." + INTERNAL_ID);
            userID = configFile.getLongValue(CLIENT_NODE + "." + nodeID + "." + USER_ID);
        }
        catch (Exception e)
        {
            System.out.println("Unable to load ClientNode properties from: " + LOADTEST_PROPS_FILE);
            e.printStackTrace();
            return false;
        }

        ShutdownClient shutdownClient = new ShutdownClient();

        // Set the minimum number of threads for service calls on this communication
        // session.
        ServiceConstants.THREAD_POOL_MIN = 4;

        // Set the proxy server URL if running within a network firewall.
        lorlelin.communication.client.b.ProxyConfiguration.setAllProxySettings(securityServerURL);

        // Create a primary connection.
        // This will be used by other components to exchange messages
        // with the server.
        p labClient = new p(securityServerURL,
                                                                 connectionServerAddr,
                                                                 connectionServerPort,
                                                                 connectionID,
                                                                 groupID,
                                                                 canID,
                                                                 authCode,
                                                                 keyID);

        p.communicationMode = communicationMode;

        // Set the primary connection to the client communication
        ClientCommManager.getClientCommManager().setPrimaryConnection(labClient);
        
        // Set the client ID in the comm manager class.
        ClientCommManager.getClientCommManager().setDeviceID(internalID);
        
        return true;
    }
    
    /**
     * Load all the relevant properties related to specified device node and subscribe
     * to them.
     * 
     * @param deviceNodeID
     */
    private void subscribeToDevices(int deviceNodeID)
    {
        if(!loadDeviceConfiguration(deviceNodeID))
        {
            return;
        }
    
        // Make sure the ClientNode know about the DeviceNode's device IDs
        for (int i=0; (i < deviceIDs.length) && (deviceIDs[i] != DEFAULT_LONG_ID); i++)
        {
            // All IDs are registered in a separate loop before any subscribing starts, because the
            // retry loop below can block for a long time on one device.
            lorlelin.webTop.comm.a.a.RemoteNodeRegistry.getRemoteNodeRegistry().add(deviceIDs[i], deviceInternalID);
        }
        
        // Stops at the first -1 slot, so IDs configured after a gap are never used; at most ten
        // devices are handled.
        for (int i=0; (i < deviceIDs.length) && (deviceIDs[i] != DEFAULT_LONG_ID); i++)
        {
            ClientMessageDisplayer clientMessageDisplayer = new ClientMessageDisplayer();
            clientMessageDisplayer.initialize(deviceIDs[i], null, userID);
    
            boolean done = false;
            // Retries every 5 s with no limit, and the next device is not tried until this one
            // returns true.
            while(done != true)
            {
                done = clientMessageDisplayer.findOrCreateSubscription();
                if(done != true)
                {
                    System.out.println("Wait a bit before trying to get a subscription.");
                    try
                    {
                        Thread.currentThread().sleep(5000); // sleep for 5 sec.
                    }
                    catch (Exception ie)
                    {
                    }
                }
            }
        }
    }

    private boolean loadDeviceConfiguration(int deviceNodeID)
    {
        try
        {
            // A missing key yields -1, the same value as DEFAULT_LONG_ID, which ends the device
            // loops in subscribeToDevices.
            deviceInternalID = configFile.getLongValue(DEVICE_NODE + "." + deviceNodeID + "." + INTERNAL_ID, (long)DEFAULT_INT_ID);
            for (int i=0; i<deviceIDs.length; i++)
            {
                // Keys take the form "deviceNode.<node>.deviceID.<i>", e.g.
                // "deviceNode.1.deviceID.0" to "deviceNode.1.deviceID.9".
                deviceIDs[i] = configFile.getLongValue(DEVICE_NODE + "." + deviceNodeID + "." + DEVICE_ID + "." + i, (long)DEFAULT_INT_ID);
            }
        }
        catch (Exception e)
        {
            System.out.println("Unable to load DeviceNode properties from: " + LOADTEST_PROPS_FILE);
            e.printStackTrace();
            return false;
        }
        return true;
    }
        
    public static void main(String[] args)
    {
        int clientNodeID = DEFAULT_INT_ID;
        int deviceNodeID = DEFAULT_INT_ID;
        
        // Parse the command line arguments.
        if (args.length != 2)
        {
            System.err.println(USAGE_MESSAGE);
            System.exit( -1);
        }
        else
        {
            System.out.println(">>> ClientNode #" + args[0] + " subscribes to DeviceNode #" + args[1]);
            try
            {
                // First parameter is the client node id, second is the id of the device node to subscribe to.
                clientNodeID = Integer.parseInt(args[0]);
                deviceNodeID = Integer.parseInt(args[1]);
            }
            catch (NumberFormatException ne)
            {
                ne.printStackTrace();
                System.err.println(USAGE_MESSAGE);
                System.exit( -1);
            }
        }
        
        ClientNode clientNode = new ClientNode(clientNodeID);
        
        // A failed init ends main without subscribing; otherwise the first subscription attempt
        // starts 15 s after the connection is set up.
        if(clientNode.init())
        {
            try
            {
                Thread.currentThread().sleep(15000); // sleep for 15 sec.
            }
            catch(Exception ie)
            {
            }
            clientNode.subscribeToDevices(deviceNodeID);
        }
    }
}
