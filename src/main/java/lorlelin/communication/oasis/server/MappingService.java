package lorlelin.communication.oasis.server;

import java.util.List;

/**
 * Lookup is keyed by node id alone, so the server address and port passed to setMapping play no
 * part in retrieving a mapping.
 */
public interface MappingService
{
	/**
	 * This method sets the network information for a particular node on the OASIS
	 * network.
	 *
	 * @param serverAddress the address of the associated discovery server.
	 * @param serverPort the port on which the associated discovery server is listening.
	 * @param nodeID is the unique identifier for the node on the OASIS network.
	 * @param wanInfos the network information for the node that is being updated.  
	 */
	
    public abstract void setMapping(String serverAddress,int serverPort,long nodeID,List wanInfos);

    /**
     * This method returns the network information for a particular node on the OASIS
     * network.
     *
     * @param nodeID is the unique identifier for the node on the OASIS network.
     * @return the network information for the node that is being queried.
     */
    public abstract lorlelin.communication.oasis.util.NetworkInfo getMappedNetworkInfo(long nodeID);

}
