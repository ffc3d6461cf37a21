/*
 * Loads the connection settings shared by the load test nodes from loadtest.properties into
 * protected fields. Subclasses call loadConfiguration first, which opens configFile, and then read
 * their own per-node keys through it. Those keys are built from the constants here as prefix, node
 * number and name, for example "clientNode.2.connectionID". configFile stays null until
 * loadConfiguration has opened it, so no subclass may read node keys before that call.
 */
package lorlelin.webTop.comm.example.loadtest;

import lorlelin.util.configurationFile.ConfigurationFile;

/**
 * Base class of the load test nodes. Loads the shared configuration
 * properties from the load test properties file.
 */
public class LoadTestNode
{
    /**
     * The value -1 marks an unset ID. Subclasses stop scanning their deviceIDs arrays at the first
     * entry equal to DEFAULT_LONG_ID.
     */
    protected static final int DEFAULT_INT_ID = -1;
    protected static final long DEFAULT_LONG_ID = -1;
    
    protected static final String LOADTEST_PROPS_FILE = "loadtest.properties";
    
    protected static final String COMM_AMAN_KEY = "commAMAN";
    protected static final String COMM_JAGA_KEY = "commJAGA";
    protected static final String COMM_RAIH_KEY = "commRAIH";
    
    protected static final String SECURITY_SERVER_URL_KEY = "securityServerURL";
    protected static final String CONNECTION_SERVER_ADDR_KEY = "connectionServerAddr";
    protected static final String CONNECTION_SERVER_PORT_KEY = "connectionServerPort";
    /**
     * CONNECTION_ID_KEY, COMMUNICATION_MODE, INTERNAL_ID and USER_ID are not read by
     * loadConfiguration. Subclasses combine them with a node prefix, since these values differ
     * from node to node.
     */
    protected static final String CONNECTION_ID_KEY = "connectionID";
    protected static final String GROUP_ID_KEY = "groupID";
    protected static final String CAN_ID_KEY = "canID";
    protected static final String AUTH_CODE_KEY = "authCode";
    protected static final String KEY_ID_KEY = "keyID";
    protected static final String COMMUNICATION_MODE = "communicationMode";

    protected static final String INTERNAL_ID = "internalID";
    protected static final String USER_ID = "userID";

    protected static final String MESSAGE_COUNT = "messageCount";
    protected static final String MESSAGE_CONFIRMATION = "messageConfirmation";
    protected static final String MESSAGE_SIZE = "messageSize";
    protected static final String MESSAGE_FREQUENCY = "messageFrequency";
    protected static final String NUMBER_OF_SUBSCRIBERS = "numberOfSubscribers";

    /**
     * These are the prefixes of per-node keys. For example, "deviceNode.1.deviceID.0" names the
     * first device of device node 1.
     */
    protected static final String DEVICE_NODE = "deviceNode";
    protected static final String DEVICE_ID = "deviceID";
    protected static final String CLIENT_NODE = "clientNode";

    protected boolean commAMAN = false;
    protected boolean commJAGA = false;
    protected boolean commRAIH = false;
    
    protected String securityServerURL = null;
    protected String connectionServerAddr = null;
    protected int connectionServerPort = -1;
    protected int connectionID = DEFAULT_INT_ID;
    protected int groupID = DEFAULT_INT_ID;
    protected int canID = DEFAULT_INT_ID;
    protected int authCode = DEFAULT_INT_ID;
    protected int keyID = DEFAULT_INT_ID;
    protected int communicationMode = DEFAULT_INT_ID;
    
    protected int nodeID = DEFAULT_INT_ID;
    protected long internalID = DEFAULT_LONG_ID;
    protected long userID = DEFAULT_LONG_ID;
    
    /**
     * This is created by loadConfiguration and then reused by the subclass init methods.
     */
    protected ConfigurationFile configFile = null;
    
    public long getInternalID()
    {
        return internalID;
    }
    
    public long getUserID()
    {
        return userID;
    }
    
    public LoadTestNode(int id)
    {
        this.nodeID = id;
    }
    
    /**
     * Any exception, from opening the file or from reading any key, ends loading and returns
     * false. Fields set before the failing key keep their new values, and later ones keep their
     * defaults.
     */
    protected boolean loadConfiguration()
    {
        try
        {
            configFile = new ConfigurationFile(LOADTEST_PROPS_FILE);
            // Each comm flag is stored as an int, and only the value 1 makes it true. For example,
            // 0 or 2 both give false.
            commAMAN = (configFile.getIntValue(COMM_AMAN_KEY) == 1);
            commJAGA = (configFile.getIntValue(COMM_JAGA_KEY) == 1);
            commRAIH = (configFile.getIntValue(COMM_RAIH_KEY) == 1);
            securityServerURL = configFile.getStringValue(SECURITY_SERVER_URL_KEY);
            connectionServerAddr = configFile.getStringValue(CONNECTION_SERVER_ADDR_KEY);
            connectionServerPort = configFile.getIntValue(CONNECTION_SERVER_PORT_KEY);
            groupID = configFile.getIntValue(GROUP_ID_KEY);
            canID = configFile.getIntValue(CAN_ID_KEY);
            authCode = configFile.getIntValue(AUTH_CODE_KEY);
            keyID = configFile.getIntValue(KEY_ID_KEY);
        }
        catch (Exception e)
        {
            System.out.println("Unable to load properties file: " + LOADTEST_PROPS_FILE);
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
