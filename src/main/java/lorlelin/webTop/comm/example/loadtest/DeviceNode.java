package lorlelin.webTop.comm.example.loadtest;

import lorlelin.communication.client.p;
import lorlelin.service.internal.ServiceConstants;

/**
 * DeviceNode.java
 * 
 * The DeviceNode class is used to simulate a "device" for performance testing
 * and profiling. Multiple instances of the DeviceNode class can be started independently
 * to simulate multiple devices and each DeviceNode instance can have multiple
 * devices as set by the configuration property files.
 * 
 */
public class DeviceNode extends LoadTestNode
{
    private static final String USAGE_MESSAGE =
        "\nUsage:\n    java DeviceNode <device node id>\n\nExample:\n    java DeviceNode 1\n\n    Start device node #1.\n\n";
    
    private int messageCount = DEFAULT_INT_ID;
    private boolean messageConfirmation = false;
    private int messageSize = DEFAULT_INT_ID;
    private int messageFrequency = DEFAULT_INT_ID;
    private int numberOfSubscribers = DEFAULT_INT_ID;
    
    private long[] deviceIDs = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    
    public DeviceNode(int id)
    {
        super(id);
    }
    
    /**
     * Initializes the system by loading all the configuration properties
     * and only then tries to connect to the comm server.
     */
    private boolean init()
    {
        if(!loadConfiguration())
        {
            return false;
        }

        try
        {
            // Per-node keys take the form "deviceNode.<id>.<name>", e.g.
            // "deviceNode.1.messageCount".
            messageCount = configFile.getIntValue(DEVICE_NODE + "." + nodeID + "." + MESSAGE_COUNT);
            // Confirmation is on only when the configured value is exactly 1; any other number
            // turns it off.
            messageConfirmation =
                (configFile.getIntValue(DEVICE_NODE + "." + nodeID + "." + MESSAGE_CONFIRMATION) == 1);
            messageSize = configFile.getIntValue(DEVICE_NODE + "." + nodeID + "." + MESSAGE_SIZE);
            messageFrequency = configFile.getIntValue(DEVICE_NODE + "." + nodeID + "." + MESSAGE_FREQUENCY);
            numberOfSubscribers = configFile.getIntValue(DEVICE_NODE + "." + nodeID + "." + NUMBER_OF_SUBSCRIBERS);
            communicationMode = configFile.getIntValue(DEVICE_NODE + "." + nodeID + "." + COMMUNICATION_MODE);
            connectionID = configFile.getIntValue(DEVICE_NODE + "." + nodeID + "." + CONNECTION_ID_KEY);
            // Read with getIntValue and widened to long, whereas ClientNode reads its internalID
            // with getLongValue.
            internalID = configFile.getIntValue(DEVICE_NODE + "." + nodeID + "." + INTERNAL_ID);
            userID = configFile.getIntValue(DEVICE_NODE + "." + nodeID + "." + USER_ID);
            for (int i=0; i<deviceIDs.length; i++)
            {
                // A missing key yields -1, which ends the registration loop in addDevices at that
                // slot.
                deviceIDs[i] = configFile.getLongValue(DEVICE_NODE + "." + nodeID + "." + DEVICE_ID + "." + i, (long)DEFAULT_INT_ID);
            }
        }
        catch (Exception e)
        {
            System.out.println("Unable to load DeviceNode properties from: " + LOADTEST_PROPS_FILE);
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

        // Set the primary connection to the device communication
        lorlelin.webTop.comm.CommManager.getCommManager().setPrimaryConnection(labClient);
        
        // Set the device ID in the comm manager class.
        lorlelin.webTop.comm.CommManager.getCommManager().setDeviceID(internalID);
        
        return true;
    }
    
    /**
     * Register all the configured devices.
     */
    private void addDevices()
    {
        // Add all devices to the system.
        try
        {
            // Prints all ten slots, unused -1 entries included, even though registration below
            // stops at the first -1.
            for (int i=0; i<deviceIDs.length; i++)
            {
                System.out.println(">>>>> deviceIDs[" + i + "] = " + deviceIDs[i]);
            }
            // Registration stops at the first -1 slot, so devices configured after a gap are
            // skipped.
            for (int i=0; (i < deviceIDs.length) && (deviceIDs[i] != DEFAULT_LONG_ID); i++)
            {
                // Each device gets its own b instance with identical settings and the parameter
                // string "ParamString0" + i, e.g. "ParamString03" for i = 3.
                lorlelin.webTop.comm.CommManager.getDeviceCommManager().registerDevice(
                    new ClientMessageGenerator(
                        messageCount, 
                        messageConfirmation, 
                        messageSize, 
                        messageFrequency, 
                        numberOfSubscribers), 
                    deviceIDs[i], 
                    "ParamString0" + i);
            }
        }
        catch (Exception e)
        {
        	System.out.println("");
            e.printStackTrace();
        }
    }
    
    public static void main(String[] args)
    {
        int deviceNodeID = DEFAULT_INT_ID;
        
        // Parse the command line arguments.
        if (args.length != 1)
        {
            System.err.println(USAGE_MESSAGE);
            System.exit( -1);
        }
        else
        {
            System.out.println(">>> DeviceNode #" + args[0]);
            try
            {
                deviceNodeID = Integer.parseInt(args[0]);
            }
            catch (NumberFormatException ne)
            {
                ne.printStackTrace();
                System.err.println(USAGE_MESSAGE);
                System.exit( -1);
            }
        }
        
        DeviceNode deviceNode = new DeviceNode(deviceNodeID);
        
        if(deviceNode.init())
        {
            deviceNode.addDevices();
        }
    }
}
