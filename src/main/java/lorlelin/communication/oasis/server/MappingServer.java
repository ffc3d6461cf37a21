package lorlelin.communication.oasis.server;

import java.util.List;

import lorlelin.communication.oasis.util.NetworkInfo;

/**
 * This service is used to set/get mapping information for nodes on the OASIS network.
 * The mapping information contains a node ID and network address information.
 */
public class MappingServer 
    implements MappingService {

	/**
	 * The singleton that is used for this class.
	 */
    private static MappingServer server = null;

    /**
     * This returns a single instance of the MappingServer.
     * @return the singleton for this class.
     */
    public static MappingServer getSingleton() 
    {
        // Created on first call. The public constructor also allows separate instances alongside
        // this one.
        if (server == null) {
            server = new MappingServer();
        }
        return server;
    }

    public MappingServer() {
    	
    }

    /**
     * The set method for mapping information; mappings are currently not stored.
     *
     * @param serverAddress the address of the associated discovery server.
     * @param serverPort the port on which the associated discovery server is listening.
     * @param nodeID is the unique identifier for the node on the OASIS network.
     * @param wanInfos the network information for the node that is being updated.  
	 *
     */
    public void setMapping(String serverAddress,int serverPort,long nodeID,List wanInfos) {
    }

    /**
     * The get method used to retrieve the mapping information for a few fixed node ids.
     *
     * @param nodeID is the unique identifier for the node on the OASIS network.
     * @return networkInfo the network information for the node that is being queried,
     * or null for an unknown node.
     */
    public NetworkInfo getMappedNetworkInfo(long nodeID) {
    	// Only four fixed ids are answered, all on loopback with ports 3000 to 6000 and server
    	// port 88. Each call builds a new NetworkInfo, so a caller changing its timestamps or
    	// socket id does not affect later lookups.
    	if ( nodeID == 100 )
    	{
    		return new NetworkInfo(nodeID,"127.0.0.1",3000,"serverAddress",88);
    	}
    	else if ( nodeID == 200 )
    	{
    		return new NetworkInfo(nodeID,"127.0.0.1",4000,"serverAddress",88);
    	}
    	else if ( nodeID == -100001 )
    	{
    		return new NetworkInfo(nodeID,"127.0.0.1",5000,"serverAddress",88);
    	}
    	else if ( nodeID == -200001 )
    	{
    		return new NetworkInfo(nodeID,"127.0.0.1",6000,"serverAddress",88);
    	}
    	
    	// Any other id gives null, including ids previously passed to setMapping, since nothing is
    	// stored.
    	return null;
    }

}
